/*
 * Checks four small screens through their visible effects. The experimental mode flag and its
 * start time are read from Files. The accuracy suggestion is gated by a remote config flag and by
 * the user's answer. The renamed-app and Play services screens each send the user to a store page
 * and then finish. latestDialog and click let each test find the last AlertDialog and press its
 * buttons.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import app.main.GoogleAccuracyDialog;
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper;
import ru.obmeto.mocklocations.ui.RenamedActivity;

/** The experimental mode, the Google accuracy suggestion, the renamed-app screen and the Play services prompt. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    /**
     * Reads the flags that the tests check from the same application the screens write to.
     */
    private final Files files = new Files(RuntimeEnvironment.getApplication());

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A dialog button's click reaches its listener through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theExperimentalModeIsTurnedOnWithItsStartTimeAndOffAgain() {
        ExperementalModeActivity screen = Robolectric.buildActivity(ExperementalModeActivity.class).setup().get();
        screen.findViewById(R.id.buttonEnableExperementalMode).performClick();
        assertTrue(files.isExperementalMode());
        // The start time is saved when the mode is turned on, and the last assertion shows that
        // turning it off leaves the time unchanged.
        long started = files.getExperementalModeStartTime();
        assertTrue(started > 0);
        // Confirming the dialog shown after enabling finishes the screen.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        ExperementalModeActivity again = Robolectric.buildActivity(ExperementalModeActivity.class).setup().get();
        again.findViewById(R.id.buttonDisableExperementalMode).performClick();
        assertFalse(files.isExperementalMode());
        assertEquals(started, files.getExperementalModeStartTime());
    }

    @Test
    public void theAccuracySuggestionNeedsTheRemoteFlagAndStopsOnceTurnedOff() {
        ExperementalModeActivity screen = Robolectric.buildActivity(ExperementalModeActivity.class).setup().get();
        // The remote flag is not set yet, so showIfNeeded should show no dialog.
        GoogleAccuracyDialog suggestion = new GoogleAccuracyDialog(screen);
        suggestion.showIfNeeded();
        assertNull(latestDialog());

        // Makes the flag true for this test only; the finally block puts the app's defaults back.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("show_disable_accuracy_dialog", true));
        try {
            suggestion.showIfNeeded();
            // The positive button opens the location source settings.
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
            suggestion.showIfNeeded();
            // After the negative answer, ShadowAlertDialog.reset clears the latest dialog, so a
            // null afterwards proves that showIfNeeded showed nothing more.
            click(latestDialog(), DialogInterface.BUTTON_NEGATIVE); // "already turned off"
            ShadowAlertDialog.reset();
            suggestion.showIfNeeded();
            assertNull(latestDialog());
        } finally {
            // Later tests rely on this construction to restore the remote config defaults.
            new RemoteConfigHelper(null); // the app's defaults again
        }
    }

    @Test
    public void theRenamedScreenSendsToTheNewPackagesStorePage() {
        RenamedActivity screen = Robolectric.buildActivity(RenamedActivity.class).setup().get();
        Button next = screen.findViewById(R.id.open_ml_button);
        assertEquals(screen.getString(R.string.install_ML), next.getText().toString());
        // The click should open the new package's store page and finish the screen.
        next.performClick();
        assertEquals("market://details?id=org.example.mocklocations", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPlayServicesThePromptOpensTheirStorePage() {
        // The gms extra set to false should make the screen show the download text and point its
        // button at the Play services store page.
        gmsDowload screen = Robolectric.buildActivity(gmsDowload.class, new Intent().putExtra("gms", false)).setup().get();
        assertEquals(screen.getString(R.string.text_download_google_serv),
                ((TextView) screen.findViewById(R.id.noSavedRoutesLabel)).getText().toString());
        screen.findViewById(R.id.start_servise_button).performClick();
        assertEquals("market://details?id=com.google.android.gms", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }
}
