/*
 * Checks RouteWinActivity's navigation and purchase handling. Drawer and toolbar menu items must
 * start the right screens: the joystick item also saves start_activity 2, and the no-ads item adds
 * its dialog fragment. A saved start screen of 3 sends the user straight to playback and finishes
 * this screen. The purchase test reaches into BillingRepository's private listener to feed it the
 * store's answer. It then checks the stored state, the broadcast and the menu after the menu is
 * rebuilt.
 */
package ru.obmeto.mocklocations.core2025.routewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obmeto.mocklocations.core2025.RouteWinKt.openRouteWin;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import ru.obmeto.mocklocations.ExperementalModeActivity;
import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.ManualControlActivity;
import ru.obmeto.mocklocations.PlaybackActivity;
import ru.obmeto.mocklocations.PrefActivity;
import ru.obmeto.mocklocations.PurchaseActivity;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.BillingRepository;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.ui.ImportExportActivity;

@RunWith(RobolectricTestRunner.class)
public class RouteWinActivityTest {

    /** The next screen of the app that the activity opened (the route editor also asks for permissions). */
    private static Intent nextScreen(RouteWinActivity activity) {
        // Intents with no component are skipped until one names an app class.
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started.getComponent() == null) started = shadowOf(activity).getNextStartedActivity();
        return started;
    }

    @Test
    public void theDrawerAndTheMenuOpenTheirScreens() {
        RouteWinActivity activity = openRouteWin();
        NavigationView drawer = activity.findViewById(R.id.nav_view);

        // performIdentifierAction runs the item as a drawer tap would, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.nav_to_joystic_win, 0);
        assertEquals(ManualControlActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        // The joystick choice is stored as start screen 2; the 4 is only the default returned if
        // nothing was saved.
        assertEquals(2, new SettingsStore(activity).getInt("start_activity", 4));

        drawer.getMenu().performIdentifierAction(R.id.nav_to_start_dialog, 0);
        // The start-route item opens a dialog rather than a screen, so the dialog's message is
        // checked instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.route_start_message), message.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.pref);
        assertEquals(PrefActivity.class.getName(), nextScreen(activity).getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.cp_experemental_mode);
        assertEquals(ExperementalModeActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.import_export_db);
        assertEquals(ImportExportActivity.class.getName(), nextScreen(activity).getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.pk_fullverstion);
        Intent purchase = nextScreen(activity);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(1, purchase.getIntExtra("nameextra", 0));

        shadowOf(activity).clickMenuItem(R.id.hide_donation);
        // The dialog fragment is added by a transaction that runs when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NoAdsDialogFragment"));
    }

    @Test
    public void aSavedStartScreenOpensInsteadOfTheRouteScreen() {
        // Saved before the screen opens, so its start-up reads 3 and hands over to playback.
        new SettingsStore(RuntimeEnvironment.getApplication()).putInt("start_activity", 3);
        RouteWinActivity activity = openRouteWin();
        assertEquals(PlaybackActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        // The route screen finishes itself after starting playback, so it is not left behind.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePurchaseResultIsStoredAndSwapsTheMenuGroups() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RouteWinActivity activity = openRouteWin();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Before any purchase the full-version item is visible.
        assertTrue(toolbar.getMenu().findItem(R.id.pk_fullverstion).isVisible());

        // the store's answer, as BillingRepository hands it to the listener that RouteWinActivity set
        Field listener = BillingRepository.class.getDeclaredField("purchaseListener");
        // purchaseListener is private, so reflection fetches the listener RouteWinActivity set on
        // the shared instance.
        listener.setAccessible(true);
        ((BillingRepository.PurchaseListener) listener.get(BillingRepository.Companion.getInstance(app)))
                .onPurchaseResult(true, null);

        // The answer is stored as purchase state 1 and announced by a broadcast with this action,
        // the first one sent in the test.
        assertEquals(1, new Files(app).getPurchaseState());
        assertEquals("ru.obmeto.mocklocations.bayapp", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The menu is rebuilt and the looper idled; after that the full-version item must be
        // hidden.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toolbar.getMenu().findItem(R.id.pk_fullverstion).isVisible());
    }
}
