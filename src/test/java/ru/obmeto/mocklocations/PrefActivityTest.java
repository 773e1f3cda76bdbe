/*
 * Checks how PrefActivity reacts to preference writes. Numbers that are out of range or not
 * numeric are corrected, a toast explains why, and the corrected values read back through Files.
 * Choosing the directions provider opens the key screen, and that screen keeps only an acceptable
 * key. Each test writes straight into the default SharedPreferences with commit() and asserts at
 * once, so the activity's reaction must already have happened by then.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.ui.GoogleApiKeyActivity;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    @Test
    public void outOfRangeValuesAreCorrectedAndReadBackThroughFiles() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Files files = new Files(activity);

        // below the minimum: the text is replaced, and ServFL's interval follows
        prefs.edit().putString("TimeSleep", "0.001").commit();
        assertEquals("0.01", prefs.getString("TimeSleep", null));
        assertEquals(0.01, files.getUpdateInterval(), 1e-9);
        assertEquals(activity.getString(R.string.minimum_value_01), ShadowToast.getTextOfLatestToast());

        // above the limit: the limit is stored, as for the other limits
        prefs.edit().putString("InaccuracyOfPositioning", "500").commit();
        assertEquals(100f, files.getPositionInaccuracy(), 1e-6);
        assertEquals(activity.getString(R.string.instability_should_be), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textThatIsNoNumberIsTreatedLikeEmptyText() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // A lone minus sign does not parse as a number, and it is expected to give the same result
        // as empty text: accuracy 10 and the accuracy toast.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("GpsAccuracy", "-").commit();
        assertEquals(10f, new Files(activity).getGpsAccuracy(), 1e-6);
        assertEquals(activity.getString(R.string.accuracy_should_be), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleDirectionsOpensTheKeyScreenWhoseKeyTheRouteRequestsRead() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("RouteProvider", "google_directions_api").commit();
        // Storing this provider should start GoogleApiKeyActivity right away.
        Intent keyScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleApiKeyActivity.class.getName(), keyScreen.getComponent().getClassName());

        ActivityController<GoogleApiKeyActivity> controller = Robolectric.buildActivity(GoogleApiKeyActivity.class, keyScreen).setup();
        EditText key = controller.get().findViewById(R.id.input_google_key_text_edit);
        // After a pause and resume the field is empty, so this short text was not kept.
        key.setText("too short");
        controller.pause().resume();
        assertEquals("", key.getText().toString());
        // This key is kept: pausing stores it where SettingsStore reads GoogleDirectionsKey from.
        key.setText("AIzaSy-a-key-of-twenty-five");
        controller.pause();
        assertEquals("AIzaSy-a-key-of-twenty-five", new SettingsStore(activity).getStringByScope("GoogleDirectionsKey", "", true));
    }
}
