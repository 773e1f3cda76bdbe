/*
 * Drives the map screen end to end under Robolectric, with location and mock-location access
 * granted and a local OsrmStubServer answering route requests. Two long-presses build a segment,
 * and the play button leads through SetPathActivity to ServFL, whose fixes reach the listener that
 * fills fixes. The playing route is then saved through SaveActivity, stopped, and picked from the
 * saved list to be drawn again. Robolectric never runs screens launched for a result by itself, so
 * each test builds them from the recorded intent and hands their result back with receiveResult.
 * Two shorter tests cover a step saved before the map is shown and the stop time of a one-point
 * route.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obmeto.mocklocations.MainLooper.idle;
import static ru.obmeto.mocklocations.MainLooper.waitFor;
import static ru.obmeto.mocklocations.MainLooper.watch;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Point;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import osrmstub.OsrmStubServer;

/** The classic map screen: a route by two long-presses, played through SetPathActivity and ServFL, saved and loaded again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class MainActivityRouteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every GPS fix the provider reports, in arrival order. It is filled on the main looper, so it
     * grows only while idle or watch runs that looper.
     */
    private final ArrayList<Location> fixes = new ArrayList<>();

    @Test
    public void aRouteIsBuiltPlayedStoppedSavedAndLoaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the user chose this app as the mock location app
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Zero minimum time and zero distance mean no fix is dropped. The listener runs on the
        // main looper, which is why the test keeps idling it.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes::add, Looper.getMainLooper());
        OsrmStubServer server = new OsrmStubServer(OsrmStubServer.DEFAULT_PORT);
        server.start();
        // The server is stopped in finally, so a failed assertion does not leave its port bound
        // for the next test.
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            // Runs the work the screen posted during setup, so the map and its overlays exist
            // before they are looked up.
            idle();
            MapView map = main.findViewById(R.id.osm_map);
            TextView topLabel = main.findViewById(R.id.TopLabel);

            // two long-presses: the segment comes from the route server and is drawn
            GeoPoint a = new GeoPoint(55.75, 37.60), b = new GeoPoint(55.76, 37.62);
            // A fixed zoom and centre give the projection that longPress uses to turn both points
            // into pixels.
            map.getController().setZoom(15.0);
            map.getController().setCenter(a);
            longPress(map, a);
            longPress(map, b);
            // The route is fetched off the main thread, so the test polls the label instead of
            // idling once.
            waitFor(() -> topLabel.getText().toString().startsWith("Route"));
            // This counts vertices summed over every Polyline overlay; five is what the segment
            // between a and b has with this server's answer.
            assertEquals(5, polylinePoints(map));

            // play opens the route settings; their start saves the step and starts ServFL
            main.findViewById(R.id.btplay).performClick();
            Intent setPathIntent = nextForResult(main, SetPathActivity.class);
            // The main screen is paused while the settings screen is on top, as a real switch of
            // screens would do.
            controller.pause();
            SetPathActivity setPath = Robolectric.buildActivity(SetPathActivity.class, setPathIntent).setup().get();
            ((EditText) setPath.findViewById(R.id.input_name_route_editText)).setText("360");
            ((EditText) setPath.findViewById(R.id.editText2)).setText("0");
            setPath.findViewById(R.id.start_servise_button).performClick();
            assertTrue(setPath.isFinishing());
            // Robolectric only records started services, so the test takes the recorded intent and
            // runs ServFL itself.
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(ServFL.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(ServFL.class, service).create().startCommand(0, 1);
            // Hands SetPathActivity's RESULT_OK back to the main screen before it resumes, in the
            // order a real return takes.
            shadowOf(main).receiveResult(setPathIntent, Activity.RESULT_OK, new Intent());
            controller.resume();
            watch(3500);
            assertTrue(fixes.size() >= 2);
            Location first = fixes.get(0), last = fixes.get(fixes.size() - 1);
            // The first fix is the segment's start, within 10 m of a.
            assertTrue(distanceTo(first, a) < 10);
            // a and b are about 1.7 km apart, much more than a few seconds at 100 m/s cover. The
            // last fix must therefore be at least 100 m nearer b than the first fix, without
            // reaching b.
            assertTrue(distanceTo(last, b) < distanceTo(first, b) - 100);
            assertTrue(topLabel.getText().toString().startsWith("Completed")); // the service's progress

            // the playing route is saved under a name
            main.onClickSave(null);
            Intent saveIntent = nextForResult(main, SaveActivity.class);
            SaveActivity save = Robolectric.buildActivity(SaveActivity.class, saveIntent).setup().get();
            ((EditText) save.findViewById(R.id.input_name_route_editText)).setText("Home");
            save.onSaveButtonClick(null);
            assertTrue(save.isFinishing());

            // stop ends the mocked movement
            main.findViewById(R.id.btstop).performClick();
            // Lets fixes already under way arrive; the next 1.5 s must then add none, proving the
            // movement ended.
            watch(1500);
            int afterStop = fixes.size();
            watch(1500);
            assertEquals(afterStop, fixes.size());
            // Stopping also clears the drawn route.
            assertEquals(0, polylinePoints(map));

            // the saved route is listed, and loading it draws it again
            main.onClickSave(null);
            Intent listIntent = nextForResult(main, SaveActivity.class);
            // The main screen is paused again while the list screen is in front.
            controller.pause();
            save = Robolectric.buildActivity(SaveActivity.class, listIntent).setup().get();
            ListView list = save.findViewById(R.id.SavedRoutesListView);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Home", ((TextView) row.findViewById(R.id.item_name_route)).getText().toString());
            list.performItemClick(row, 0, 0);
            assertTrue(save.isFinishing());
            // The list screen's own result code and intent are passed back, so the main screen
            // loads exactly what the click chose.
            shadowOf(main).receiveResult(listIntent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
            controller.resume();
            // Loading is asynchronous like building, so the test polls until the five vertices are
            // back.
            waitFor(() -> polylinePoints(map) == 5);
            assertTrue(topLabel.getText().toString().startsWith("Route"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRouteLoadedBeforeTheMapIsShownIsTaken() {
        // no location permission yet: the map waits for it
        Files files = new Files(app);
        StepPoints step = new StepPoints();
        step.nameFilePoints = "B1";
        // Both ends share one LatLng, making a step of a single point. It is stored before the
        // screen exists.
        step.beginPoint = step.endPoint = new LatLng(55.75, 37.60);
        files.setFirstStep(step);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A RESULT_OK with an empty intent after onClickSave must be handled although the map is
        // not ready yet, leaving Files at status 3.
        main.onClickSave(null);
        shadowOf(main).receiveResult(nextForResult(main, SaveActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals(3, files.getStatus());
    }

    @Test
    public void aOnePointRouteWithNoSpeedLeftKeepsItsStops() {
        // The screen is opened the way a one-point route opens it, with the same point as begin
        // and end.
        Intent intent = new Intent(app, SetPathActivity.class).putExtra("onepointroute", true).putExtra(MainActivity.routeNameExtra, "B0")
                .putExtra(MainActivity.beginPointExtra, new LatLng(55.75, 37.60)).putExtra(MainActivity.endPointExtra, new LatLng(55.75, 37.60));
        SetPathActivity setPath = Robolectric.buildActivity(SetPathActivity.class, intent).setup().get();
        ((EditText) setPath.findViewById(R.id.input_name_route_editText)).setText("20");
        ((EditText) setPath.findViewById(R.id.editText2)).setText("20"); // speed 20 ± 20: the lowest is 0
        ((EditText) setPath.findViewById(R.id.editText4)).setText("1"); // a one-minute stop
        // Adding the point stores a step in the buffer. Its timeStep must be the one-minute stop,
        // 60000 ms, even though the lowest speed is 0.
        setPath.findViewById(R.id.add_point_button).performClick();
        assertEquals(60000, new Files(app).loadBufferRoutes().get(0).timeStep);
    }

    /**
     * Drains the activities started for a result until one for the given screen appears. Earlier
     * entries are discarded, and an AssertionError means none was queued.
     */
    private static Intent nextForResult(Activity activity, Class<?> screen) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (screen.getName().equals(started.intent.getComponent().getClassName())) return started.intent;
        }
        throw new AssertionError(screen.getSimpleName() + " was not opened");
    }

    /** A long-press at the point's pixel, as the map's event overlay gets it. */
    private static void longPress(MapView map, GeoPoint point) {
        // The pixel where the point falls under the map's current projection.
        Point pixel = map.getProjection().toPixels(point, null);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0);
        for (Overlay overlay : map.getOverlays()) {
            // onLongPress is called directly on the event overlay, so no gesture timing is needed
            // for the press to register.
            if (overlay instanceof MapEventsOverlay) overlay.onLongPress(event, map);
        }
    }

    /**
     * Total vertex count over all Polyline overlays; it is 0 when no route is drawn.
     */
    private static int polylinePoints(MapView map) {
        int n = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) n += ((Polyline) overlay).getPoints().size();
        }
        return n;
    }

    /**
     * Metres between a fix and a point; Location.distanceBetween writes the distance into d[0].
     */
    private static double distanceTo(Location location, GeoPoint point) {
        float[] d = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), point.getLatitude(), point.getLongitude(), d);
        return d[0];
    }
}
