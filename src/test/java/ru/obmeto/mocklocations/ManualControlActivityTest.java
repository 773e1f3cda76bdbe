/*
 * Tests the joystick screen under Robolectric. A long-press on the map starts ServMC at the
 * pressed point and FloatButtonService for the floating joystick, dragging the joystick view moves
 * the mocked GPS position, and the stop button makes both services stop themselves. Further tests
 * cover the purchase screen after the trial, the prompts shown when this app is not the chosen
 * mock location app, and a permission answer or search result that arrives after create but before
 * the map is ready. Every test starts from the grants and mock-location mode set in
 * grantsAndMockApp. Started services are run by building them from their recorded intents.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obmeto.mocklocations.MainLooper.idle;
import static ru.obmeto.mocklocations.MainLooper.waitFor;
import static ru.obmeto.mocklocations.MainLooper.watch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import ru.obmeto.mocklocations.core2016.FloatButtonService;
import ru.obmeto.mocklocations.core2016.SettingsStore;

/** The joystick screen: a long-press starts ServMC and the floating joystick, a drag walks, stop ends both. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class ManualControlActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The point every long-press targets.
     */
    private final GeoPoint start = new GeoPoint(55.75, 37.60);

    @Before
    public void grantsAndMockApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // No active network, so the screen runs with connectivity off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void aLongPressStartsTheJoystickWalkAndStopEndsIt() throws Exception {
        ManualControlActivity screen = Robolectric.buildActivity(ManualControlActivity.class).setup().get();
        idle();

        // the speed dialog: 36 km/h
        screen.findViewById(R.id.btspeed_mc).performClick();
        idle();
        // The speed dialog is found by its fragment tag.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mSetSpeedFragment");
        ((EditText) dialog.requireView().findViewById(R.id.setSpeedEditText)).setText("36");
        dialog.requireView().findViewById(R.id.setSpeedbutton).performClick();
        idle();

        longPress(screen.findViewById(R.id.osm_map), start);
        // Order matters here: started drains the service queue, so ServMC must be queued ahead of
        // FloatButtonService, or this call would discard the joystick's intent.
        Intent walk = started(ServMC.class);
        LatLng at = walk.getParcelableExtra("location");
        // The check allows 50 m because the press goes from point to pixel and back.
        assertTrue(distance(at.latitude, at.longitude, start) < 50);
        // The 36 km/h entered in the dialog reaches ServMC as 10 m/s, since 36 / 3.6 = 10.
        assertEquals(10.0, walk.getDoubleExtra("max_speed_mc", 0), 0.01);
        Intent joystickIntent = started(FloatButtonService.class);

        // Both services are run by hand because Robolectric only records their start.
        ServMC service = Robolectric.buildService(ServMC.class, walk).create().startCommand(0, 1).get();
        FloatButtonService joystick = Robolectric.buildService(FloatButtonService.class, joystickIntent).create().startCommand(0, 1).get();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // ServMC's first fix comes from its own thread, so the test waits for it.
        waitFor(() -> locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null);
        Location first = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // the joystick dragged to the right: east at full speed
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(joystick.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View knob = overlays.get(overlays.size() - 1);
        // A drag from (100, 100) to (900, 100) points purely to the right, which the walk must
        // turn into due east at full speed.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 900, 100, 0));
        // 2.5 s at 10 m/s allows about 25 m, so the 15 m threshold leaves room for the delay of
        // the first update.
        watch(2500);
        Location moved = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Only the east–west part is measured, since both ends share first's latitude and differ
        // only in longitude.
        double east = distance(first.getLatitude(), moved.getLongitude(), new GeoPoint(first.getLatitude(), first.getLongitude()));
        assertTrue("moved east " + east, east > 15 && moved.getLongitude() > first.getLongitude());
        // 0.0001 degree of latitude is about 11 m, so the walk may not drift north or south beyond
        // that.
        assertTrue(Math.abs(moved.getLatitude() - first.getLatitude()) < 0.0001);
        // The label shows the dialog's 36 with one decimal.
        assertEquals("36.0 km/h", ((TextView) screen.findViewById(R.id.speed_view_label)).getText().toString());

        // stop ends the walk and the joystick
        screen.findViewById(R.id.btstop_mc).performClick();
        // Both services must stop themselves after the screen's stop.
        waitFor(() -> shadowOf(service).isStoppedBySelf() && shadowOf(joystick).isStoppedBySelf());
        // 700 ms lets a last fix land; after 1.2 s more the longitude must not have changed at
        // all.
        watch(700);
        Location last = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        watch(1200);
        assertEquals(last.getLongitude(), locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude(), 0);
    }

    @Test
    public void afterTheOneDayTrialALongPressOpensThePurchaseScreen() {
        // The first start is set two days back, 172,800,000 ms, which is beyond the one-day trial.
        new Files(app).setFirstStartTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        ManualControlActivity screen = Robolectric.buildActivity(ManualControlActivity.class).setup().get();
        idle();
        longPress(screen.findViewById(R.id.osm_map), start);
        Intent purchase = null;
        // Drains every started activity and keeps the purchase one. Implicit intents have no
        // component, hence the null check.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (PurchaseActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) purchase = next;
        }
        assertNotNull(purchase);
        // The purchase screen is opened with 3 in nameextra, and no walk starts.
        assertEquals(3, purchase.getIntExtra("nameextra", 0));
        assertNull(find(ServMC.class));
    }

    @Test
    public void withMockLocationsOffALongPressAsksToChooseThisAppInTheDeveloperOptions() {
        // MODE_ERRORED means this app is not the chosen mock location app, so the long-press must
        // prompt instead of starting ServMC.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ManualControlActivity screen = Robolectric.buildActivity(ManualControlActivity.class).setup().get();
        idle();
        longPress(screen.findViewById(R.id.osm_map), start);
        assertNull(find(ServMC.class));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.turn_on_mock_loc_m), message(prompt));

        // developer options off: how to turn them on
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(screen.getString(R.string.text_error_open_developer_options),
                message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent help;
        // Skips any other activities started before the help page's ACTION_VIEW intent.
        do help = shadowOf(screen).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(help.getAction()));
        assertFalse(help.getDataString().isEmpty()); // the help page's address

        // on: their settings open
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        longPress(screen.findViewById(R.id.osm_map), start);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next;
        do next = shadowOf(screen).getNextStartedActivity(); while (!Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS.equals(next.getAction()));
    }

    /** Answered while the screen is only created, so before its map is ready. */
    @Test
    public void aPermissionAnswerBeforeTheMapIsReadyLeavesTheLocationLayerToTheMap() {
        // Denying one permission makes create ask for it, through the platform's permission
        // request sent as an activity for result.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ManualControlActivity> controller = Robolectric.buildActivity(ManualControlActivity.class).create();
        ManualControlActivity screen = controller.get();
        Intent prompt;
        // Skips any other activities started for a result until the permission request appears.
        do prompt = shadowOf(screen).getNextStartedActivityForResult().intent; while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(prompt.getAction()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The answer carries the names and results extras the platform request uses. It arrives
        // before start and resume, so the map is not ready yet when it comes.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        controller.start().resume();
        idle();
        MapView map = screen.findViewById(R.id.osm_map);
        // The location layer must still be added once the map is ready.
        assertTrue(map.getOverlays().stream().anyMatch(overlay -> overlay instanceof MyLocationNewOverlay));
    }

    @Test
    public void aSearchResultBeforeTheMapIsReadyStillStartsTheWalkThere() {
        // With markers after search turned on, a search result should start the walk at the found
        // point.
        new SettingsStore(app).putBoolean("add_marker_after_search", true);
        ActivityController<ManualControlActivity> controller = Robolectric.buildActivity(ManualControlActivity.class).create();
        // The screen is only created here, not started or resumed.
        ManualControlActivity screen = controller.get();
        screen.openSearch();
        Intent search;
        do search = shadowOf(screen).getNextStartedActivityForResult().intent; while (search.getComponent() == null || !SearchActivity.class.getName().equals(search.getComponent().getClassName()));
        // The result arrives before the map is ready, and ServMC must still receive the found
        // latitude.
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("findlocation", new LatLng(55.75, 37.60)));
        LatLng at = started(ServMC.class).getParcelableExtra("location");
        assertEquals(55.75, at.latitude, 1e-6);
    }

    /**
     * Reads the text of the dialog's message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent started(Class<?> service) {
        // Fails with the service's name when no intent for it was queued.
        Intent intent = find(service);
        assertNotNull(service.getSimpleName() + " was not started", intent);
        return intent;
    }

    private Intent find(Class<?> service) {
        // Drains started services until one of the given class appears. Non-matching intents are
        // discarded, and null means the queue ran out.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    /** A long-press at the point's pixel, as the map's event overlay gets it. */
    private static void longPress(MapView map, GeoPoint point) {
        // The map is centred on the point at zoom 15 first, so the point projects into the view.
        map.getController().setZoom(15.0);
        map.getController().setCenter(point);
        Point pixel = map.getProjection().toPixels(point, null);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0);
        for (Overlay overlay : map.getOverlays()) {
            // Called directly on the event overlay, so no gesture timing is needed.
            if (overlay instanceof MapEventsOverlay) overlay.onLongPress(event, map);
        }
    }

    /**
     * Metres from (lat, lng) to the point; Location.distanceBetween writes the distance into d[0].
     */
    private static double distance(double lat, double lng, GeoPoint point) {
        float[] d = new float[1];
        Location.distanceBetween(lat, lng, point.getLatitude(), point.getLongitude(), d);
        return d[0];
    }
}
