/*
 * Wires an activity's toolbar, drawer layout and navigation view into one drawer menu. The
 * constructor links a drawer toggle to the layout and makes the toolbar's navigation button log an
 * analytics event and open the left drawer. It also shows either the purchase item or the donate
 * item, based on the stored purchase state, and installs the item listener. Each item click closes
 * the drawer and logs an event named after the item. It then starts another activity, sends an
 * email intent, opens a web page, or runs one of the callbacks passed in. A null window callback
 * leaves its item doing only the close and the log.
 */
package app.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.PrefActivity;
import ru.obmeto.mocklocations.PurchaseActivity;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.RateActivity;
import ru.obmeto.mocklocations.ui.DonateActivity;
import ru.obmeto.mocklocations.ui.ImportExportActivity;

public final class NavigationDrawerController {
    private final Activity activity;
    private final FirebaseAnalytics analytics;
    private Files files;

    public NavigationDrawerController(Activity act, Toolbar toolbar, ActionBar supportActionBAr, DrawerLayout drawerLayout, NavigationView navView, kotlin.jvm.functions.Function0<kotlin.Unit> openMapWindow, kotlin.jvm.functions.Function0<kotlin.Unit> openJoystickWindow, kotlin.jvm.functions.Function0<kotlin.Unit> openPlaybackWindow) {
        // Passes null for openStartDialog, so on screens built this way the start-dialog item only
        // closes the drawer and logs its event.
        this(act, toolbar, supportActionBAr, drawerLayout, navView, openMapWindow, null, openJoystickWindow, openPlaybackWindow);
    }

    /** RouteWinActivity's drawer: its item "start dialog" runs openStartDialog. */
    public NavigationDrawerController(Activity act, Toolbar toolbar, ActionBar supportActionBAr, DrawerLayout drawerLayout, NavigationView navView, kotlin.jvm.functions.Function0<kotlin.Unit> openMapWindow, kotlin.jvm.functions.Function0<kotlin.Unit> openStartDialog, kotlin.jvm.functions.Function0<kotlin.Unit> openJoystickWindow, kotlin.jvm.functions.Function0<kotlin.Unit> openPlaybackWindow) {
        // Each check throws if its argument is null; the four callbacks are not checked and may be
        // null.
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        Intrinsics.checkNotNullParameter(supportActionBAr, "supportActionBAr");
        Intrinsics.checkNotNullParameter(drawerLayout, "drawerLayout");
        Intrinsics.checkNotNullParameter(navView, "navView");
        this.activity = act;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(act);
        Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "getInstance(act)");
        this.analytics = firebaseAnalytics;
        this.files = new Files(act);
        // syncState, called after the toggle is added as a listener, aligns the toggle's indicator
        // with the drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(act, drawerLayout, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        supportActionBAr.setDisplayHomeAsUpEnabled(true);
        // The toolbar's navigation button gets its own listener, which logs and opens the drawer
        // directly.
        toolbar.setNavigationOnClickListener(view -> { onNavOpenClick(this, drawerLayout, view); });
        Menu menu = navView.getMenu();
        Intrinsics.checkNotNullExpressionValue(menu, "navView.menu");
        // Item visibility is decided once, here, from the purchase state read at construction
        // time.
        updatePurchaseMenu(menu);
        navView.setNavigationItemSelectedListener(it -> { return onNavItemSelected(drawerLayout, this, openMapWindow, openStartDialog, openJoystickWindow, openPlaybackWindow, it); });
    }

    private static final void onNavOpenClick(NavigationDrawerController controller, DrawerLayout drawerLayout, View it) {
        Intrinsics.checkNotNullParameter(controller, "controller");
        Intrinsics.checkNotNullParameter(drawerLayout, "drawerLayout");
        if (controller.analytics != null) {
            controller.analytics.logEvent("nav_open", new Bundle());
        }
        // Open the drawer on the left side
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    private static final boolean onNavItemSelected(DrawerLayout drawerLayout, NavigationDrawerController controller, kotlin.jvm.functions.Function0<kotlin.Unit> openMapWindow, kotlin.jvm.functions.Function0<kotlin.Unit> openStartDialog, kotlin.jvm.functions.Function0<kotlin.Unit> openJoystickWindow, kotlin.jvm.functions.Function0<kotlin.Unit> openPlaybackWindow, MenuItem it) {
        Intrinsics.checkNotNullParameter(drawerLayout, "drawerLayout");
        Intrinsics.checkNotNullParameter(controller, "controller");
        Intrinsics.checkNotNullParameter(it, "it");
        // Close the left drawer
        drawerLayout.closeDrawer(Gravity.LEFT);
        // The drawer closes for every item, including ids not matched below; those fall out of the
        // switch and still return true.
        switch (it.getItemId()) {
            case R.id.nav_to_donate:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_donate", new Bundle());
                }
                controller.activity.startActivity(new Intent(controller.activity, DonateActivity.class));
                break;
            case R.id.nav_to_email_at_developer:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_email_at_developer", new Bundle());
                }
                // The recipient list and the subject are fixed here and handed to sendEmail.
                String[] emails = {"developer@mail.example"};
                controller.sendEmail(emails, "Mock Locations app");
                break;
            case R.id.nav_to_import_export:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_import_export", new Bundle());
                }
                controller.activity.startActivity(new Intent(controller.activity, ImportExportActivity.class));
                break;
            case R.id.nav_to_joystic_win:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_joystic_win", new Bundle());
                }
                // With a null callback, this item only logs the event and closes the drawer.
                if (openJoystickWindow != null) {
                    openJoystickWindow.invoke();
                    break;
                }
                break;
            case R.id.nav_to_map_win:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_map_win", new Bundle());
                }
                if (openMapWindow != null) {
                    openMapWindow.invoke();
                    break;
                }
                break;
            case R.id.nav_to_start_dialog:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_start_dialog", new Bundle());
                }
                // openStartDialog is null when the controller was built through the shorter
                // constructor.
                if (openStartDialog != null) {
                    openStartDialog.invoke();
                }
                break;
            case R.id.nav_to_playback_win:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_playback_win", new Bundle());
                }
                if (openPlaybackWindow != null) {
                    openPlaybackWindow.invoke();
                    break;
                }
                break;
            case R.id.nav_to_privacy_policy:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_privacy_policy", new Bundle());
                }
                // The page address comes from a string resource and is opened with a generic VIEW
                // intent, letting the system choose a handler.
                String url = controller.activity.getString(R.string.privacy_polycy_site);
                Intrinsics.checkNotNullExpressionValue(url, "act.getString(R.string.privacy_polycy_site)");
                Intent browserIntent = new Intent("android.intent.action.VIEW");
                browserIntent.setData(Uri.parse(url));
                controller.activity.startActivity(browserIntent);
                break;
            case R.id.nav_to_purchase_full_version:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_purchase_full_version", new Bundle());
                }
                // Builds the intent from the application context rather than the activity and adds
                // the integer extra nameextra with the value 1.
                controller.activity.startActivity(new Intent(controller.activity.getApplicationContext(), PurchaseActivity.class).putExtra("nameextra", 1));
                break;
            case R.id.nav_to_rate_app:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_rate_app", new Bundle());
                }
                controller.activity.startActivity(new Intent(controller.activity, RateActivity.class));
                break;
            case R.id.nav_to_settings:
                if (controller.analytics != null) {
                    controller.analytics.logEvent("nav_to_settings", new Bundle());
                }
                controller.activity.startActivity(new Intent(controller.activity, PrefActivity.class));
                break;
        }
        // Returning true for every id, matched or not, tells the navigation view to show the
        // clicked item as selected.
        return true;
    }

    /**
     * Builds a SENDTO intent with a bare mailto: URI so that only email handlers match, and puts
     * the recipients and subject in the standard extras. It starts the intent only if
     * resolveActivity finds a handler; otherwise the click does nothing.
     */
    private final void sendEmail(String[] emails, String subject) {
        Intent emailIntent = new Intent("android.intent.action.SENDTO");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra("android.intent.extra.EMAIL", emails);
        emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
        if (emailIntent.resolveActivity(this.activity.getPackageManager()) != null) {
            this.activity.startActivity(emailIntent);
        }
    }

    private final void updatePurchaseMenu(Menu menu) {
        // Only a purchase state of exactly 1 counts as full. Any other value shows the purchase
        // item and hides the donate item, so one of the two is always visible.
        boolean isFull = this.files.getPurchaseState() == 1;
        MenuItem itemPurchase = menu.findItem(R.id.nav_to_purchase_full_version);
        itemPurchase.setVisible(!isFull);
        MenuItem itemDonate = menu.findItem(R.id.nav_to_donate);
        itemDonate.setVisible(isFull);
    }
}
