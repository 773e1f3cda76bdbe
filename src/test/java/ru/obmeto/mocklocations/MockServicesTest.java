/*
 * Runs the mocking services under Robolectric and checks the fixes LocationManager delivers for
 * the gps provider. ServFL moves along saved steps, ServSE holds one point until a setting is
 * turned off, ServMC is steered by a joystick broadcast, and ServPB replays a GPX track. setUp
 * registers a listener that collects every fix on the main looper, and watch both idles that
 * looper and returns only the fixes that arrived during the call. ServMD is checked for its
 * foreground notification and for running a single loop thread.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import ru.obmeto.mocklocations.core2016.ServPB;
import ru.obmeto.mocklocations.models.Control;

/** The three mocking services move the location that LocationManager reports for the gps test provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class MockServicesTest {
    private Application app;
    /**
     * All fixes since setUp, in arrival order.
     */
    private final ArrayList<Location> fixes = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes::add, Looper.getMainLooper());
    }

    /** Runs the main looper (broadcasts, gps fixes) while the service threads work; returns the new fixes. */
    private ArrayList<Location> watch(long millis) throws InterruptedException {
        int from = fixes.size();
        // The 50 ms sleeps let the service threads run between idles.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new ArrayList<>(fixes.subList(from, fixes.size()));
    }

    private void sendStop() {
        // The stop message is broadcast on ServFL's action, limited to this package, with msg 1;
        // the idle delivers it at once.
        app.sendBroadcast(new Intent("com.example.fakegpsrouteandlocation.ServFL").setPackage(app.getPackageName()).putExtra("msg", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StepPoints step(String file, LatLng from, LatLng to) {
        StepPoints step = new StepPoints();
        step.nameFilePoints = file;
        step.minSpeed = step.maxSpeed = 360; // km/h: 100 m per 1 s update
        step.beginPoint = from;
        step.endPoint = to;
        return step;
    }

    @Test
    public void servFlMovesAlongTheSavedSteps() throws Exception {
        // Three points on one meridian, each 0.01 degree of latitude (about 1.1 km) from the next.
        LatLng a = new LatLng(55.0, 37.0), b = new LatLng(55.01, 37.0), c = new LatLng(55.02, 37.0);
        Files files = new Files(app);
        files.saveRoute("B0", new ArrayList<>(Arrays.asList(a, b)));
        files.saveRoute("B1", new ArrayList<>(Arrays.asList(b, c)));
        // B0 is the first step and B1 follows it; each names the file its points were saved under.
        files.setFirstStep(step("B0", a, b));
        files.addStep(step("B1", b, c));

        Robolectric.buildService(ServFL.class, new Intent(app, ServFL.class)).create().startCommand(0, 1);
        watch(3500);
        sendStop();
        // This watch drains fixes that were sent before the stop arrived.
        watch(1200);

        assertTrue(fixes.size() >= 3);
        assertEquals(a.latitude, fixes.get(0).getLatitude(), 1e-6);
        Location last = fixes.get(fixes.size() - 1);
        // After about 3.5 s at 100 m/s the position is some 350 m north. That is past a + 0.001
        // (about 110 m) but short of b, so it is still inside the first step.
        assertTrue(last.getLatitude() > a.latitude + 0.001 && last.getLatitude() < b.latitude);
        assertEquals(37.0, last.getLongitude(), 1e-6);
        // Stopping leaves Files at status 0.
        assertEquals(0, files.getStatus());
    }

    @Test
    public void servSeHoldsThePointUntilRealLocationIsTurnedOffInTheSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RealLocation", true).commit();
        // The settings screen is running, so the later preference change happens while it is open.
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        Intent hold = new Intent(app, ServSE.class).putExtra("se_location", new LatLng(55.0, 37.0)).putExtra("se_time_sleep", 0.2);
        Robolectric.buildService(ServSE.class, hold).create().startCommand(0, 1);
        // The held point keeps being reported, at least twice in 1.2 s.
        ArrayList<Location> held = watch(1200);
        assertTrue(held.size() >= 2);
        assertEquals(55.0, held.get(0).getLatitude(), 0.001);

        // The setting is turned off through the settings screen's preferences. The next 600 ms
        // drain fixes already sent, and then a whole second must bring none.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("RealLocation", false).commit();
        watch(600);
        assertTrue(watch(1000).isEmpty());
    }

    @Test
    public void servMcMovesInTheJoysticksDirection() throws Exception {
        Intent start = new Intent(app, ServMC.class).putExtra("location", new LatLng(55.0, 37.0)).putExtra("max_speed_mc", 20.0);
        Robolectric.buildService(ServMC.class, start).create().startCommand(0, 1);
        // The walk starts before any joystick input arrives.
        watch(700);
        app.sendBroadcast(new Intent("joystick_broadcast_name").putExtra("joystick_control", new Control(90, 1)));
        ArrayList<Location> moving = watch(1600);
        sendStop();
        watch(700);

        Location first = moving.get(0), last = moving.get(moving.size() - 1);
        assertTrue(last.getLongitude() - first.getLongitude() > 0.0002); // east, about 10 m per step
        assertEquals(first.getLatitude(), last.getLatitude(), 1e-5);
        assertEquals(90.0, last.getBearing(), 1.0); // due east, not the 1.0 of an unchanged position
        // the joystick screen hears the position on the action it listens on
        boolean heard = false;
        // Scans every sent broadcast for the sendbr action carrying a lat extra.
        for (Intent i : shadowOf(app).getBroadcastIntents()) heard |= "ru.obmeto.mocklocations.sendbr".equals(i.getAction()) && i.hasExtra("lat");
        assertTrue(heard);
    }

    @Test
    public void servPbPlaysTheGpxPointsInOrderWithTheirElevations() throws Exception {
        File gpx = new File(app.getFilesDir(), "track.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            // Three track points with times 0, 1 and 3 s apart and elevations 100, 110 and 130.
            w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>t</name><trkseg>"
                    + "<trkpt lat=\"55.0\" lon=\"37.0\"><ele>100</ele><time>2024-01-01T10:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"55.0001\" lon=\"37.0\"><ele>110</ele><time>2024-01-01T10:00:01Z</time></trkpt>"
                    + "<trkpt lat=\"55.0003\" lon=\"37.0\"><ele>130</ele><time>2024-01-01T10:00:03Z</time></trkpt>"
                    + "</trkseg></trk></gpx>");
        }
        Robolectric.buildService(ServPB.class, new Intent(app, ServPB.class).putExtra("imported_file_name", gpx.getPath()))
                .create().startCommand(0, 1);
        // 4.5 s covers the 3 s track with room to spare.
        watch(4500);

        // the points and the one interpolated between the last two (2 s apart), with their elevations
        assertEquals(4, fixes.size());
        // 55.0002 and 120 are the midpoint of the last two points. Those points are 2 s apart, so
        // one point per second fills the gap.
        double[] lat = {55.0, 55.0001, 55.0002, 55.0003}, ele = {100, 110, 120, 130};
        for (int i = 0; i < 4; i++) {
            assertEquals(lat[i], fixes.get(i).getLatitude(), 1e-6);
            assertEquals(ele[i], fixes.get(i).getAltitude(), 1e-3);
        }
    }

    @Test
    public void servMdStartsInTheForeground() {
        ServMD service = Robolectric.buildService(ServMD.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private static long servMdLoops() {
        // Counts live threads whose stack contains ServMD.startLoopThread.
        return Thread.getAllStackTraces().values().stream().filter(st -> Arrays.toString(st).contains("ServMD.startLoopThread")).count();
    }

    @Test
    public void servMdRunsOneLoopThreadUntilItIsDestroyed() throws Exception {
        long before = servMdLoops(); // the other ServMD test leaves its service running
        // Two start commands must still yield a single loop thread.
        ServiceController<ServMD> md = Robolectric.buildService(ServMD.class).create().startCommand(0, 1).startCommand(0, 2);
        // 300 ms lets the thread start here; after destroy, it gives the thread time to end.
        Thread.sleep(300);
        assertEquals(before + 1, servMdLoops());
        md.destroy();
        Thread.sleep(300);
        assertEquals(before, servMdLoops());
    }
}
