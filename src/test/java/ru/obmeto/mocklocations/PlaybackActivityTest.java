/*
 * Drives the GPX playback screen end to end under Robolectric. A track file is written and
 * returned to the screen's document picker, and the drawn route is checked. Start is then pressed,
 * and the ServPB intent it sends is run by hand. Reported locations and label texts are sampled
 * until the end dialog appears. Before every test, location permissions are granted, the
 * mock-location app op is allowed and the active network is removed. A second test feeds a
 * permission answer and a search result before the screen starts, then checks that the map still
 * gets its location overlay once the screen resumes.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obmeto.mocklocations.MainLooper.idle;
import static ru.obmeto.mocklocations.MainLooper.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import ru.obmeto.mocklocations.core2016.ServPB;

/** The GPX screen: a picked track is drawn, Start plays it through ServPB, and the end dialog shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class PlaybackActivityTest {
    /**
     * The one application that both tests and writeGpx use; its shadow takes the grants and
     * records the services that get started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Three points about 111 m apart, two seconds apart. */
    private final double[][] track = {{55.750, 37.600}, {55.751, 37.600}, {55.752, 37.600}};

    /**
     * Runs before each test: it grants fine and coarse location, and allows the mock location app
     * op for this process's uid and package, which Start's mock gate needs.
     */
    @Before
    public void grantsAndMockApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With a null active network, the screen's map has no connection to fetch tiles with.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void anImportedTrackIsDrawnAndPlayedToTheEnd() throws Exception {
        // setup() takes the screen through create, start and resume, and idle() then drains what
        // the screen posted while starting.
        PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        idle();

        // the import dialog opens with the screen; OK asks the document picker for request 345
        DialogFragment importDialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mChooseFileFragment");
        ((androidx.appcompat.app.AlertDialog) importDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The OK click should have started the picker; its request code and action are checked
        // before the picker is answered.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(345, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // RESULT_OK with the FileProvider uri from writeGpx delivers the track as if the user had
        // picked the file.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(writeGpx()));
        TextView label = screen.findViewById(R.id.infoLabel);
        // The label switches to the route text once the track is read. The expected length is
        // 0.222 (two steps of about 0.111 km), and the expected duration is formatted from 4000
        // ms, the time from the first point to the last.
        waitFor(20000, () -> label.getText().toString().startsWith(screen.getString(R.string.route)));
        assertTrue(label.getText().toString(), label.getText().toString().contains("0.222")
                && label.getText().toString().endsWith(new TimeFormatter(screen).formatDuration(4000)));
        MapView map = screen.findViewById(R.id.osm_map);
        List<Marker> markers = new ArrayList<>();
        int polylines = 0;
        // Counts the route lines and collects the markers in overlay order: one polyline and two
        // markers are expected, the first marker on the first track point and the second on the
        // last.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
            if (overlay instanceof Polyline) polylines++;
        }
        assertEquals(1, polylines);
        assertEquals(2, markers.size());
        assertEquals(track[0][0], markers.get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(track[2][0], markers.get(1).getPosition().getLatitude(), 1e-9);

        // Start passes the mock and trial gates and starts ServPB
        screen.findViewById(R.id.btstart_mc).performClick();
        idle();
        // Drains every service start the click caused and keeps the last one aimed at ServPB,
        // since other services may be started too.
        Intent play = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (ServPB.class.getName().equals(next.getComponent().getClassName())) play = next;
        }
        assertNotNull(play);
        // Robolectric does not run a started service by itself, so ServPB is built from the
        // captured intent and handed its start command with flags 0 and start id 1.
        Robolectric.buildService(ServPB.class, play).create().startCommand(0, 1);

        // the reported location passes the points in order, the label shows the progress, the end dialog shows
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // fixes stores a location only when it differs from the previous stored one, so a location
        // seen on several checks is kept once.
        List<Location> fixes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Each time waitFor evaluates this condition, it samples the last GPS location and the
        // label text. It turns true once the latest alert dialog is showing and holds the
        // end-of-route text view.
        waitFor(20000, () -> {
            Location last = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null && (fixes.isEmpty() || fixes.get(fixes.size() - 1).distanceTo(last) > 0)) fixes.add(last);
            labels.add(label.getText().toString());
            AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
            return end != null && end.isShowing() && end.findViewById(R.id.end_route_textView) != null;
        });
        // Checks that the points are passed in order: for each point, the search starts just after
        // the fix that matched the previous point and looks for a fix within 1 m. For example,
        // fixes at 0, 55, 111 and 222 m along the track match point 0 at fix 0, point 1 at fix 2
        // and point 2 at fix 3.
        int seen = -1;
        for (double[] point : track) {
            int at = seen + 1;
            while (at < fixes.size() && distance(fixes.get(at), point) > 1) at++;
            assertTrue("point " + point[0] + " not reached after fix " + seen, at < fixes.size());
            seen = at;
        }
        // Some sampled label must show the completed text with 0.111, the distance at the middle
        // point, which proves progress was shown during playback.
        assertTrue(labels.toString(), labels.stream().anyMatch(text -> text.startsWith(screen.getString(R.string.completed) + " 0.111")));
        TextView endText = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.end_route_textView);
        // The end dialog reports completion with a distance starting 0.22, the length of the whole
        // track.
        assertTrue(endText.getText().toString(), endText.getText().toString().startsWith(screen.getString(R.string.completed) + " 0.22"));
    }

    /** A permission answer and a search result that come while the screen is only created, so before its map is ready. */
    @Test
    public void answersBeforeTheMapIsReadyLeaveTheMapToItsOwnSetup() {
        // Only create() runs, so the screen is neither started nor resumed and its map setup has
        // not happened yet.
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class).create();
        PlaybackActivity screen = controller.get();
        Intent prompt;
        // Skips earlier result requests until the runtime permission prompt, recognised by the
        // platform's permission request action.
        do prompt = shadowOf(screen).getNextStartedActivityForResult().intent; while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(prompt.getAction()));
        // A denied storage permission comes back as that prompt's result while the screen is still
        // only created.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        screen.openSearch();
        Intent search;
        // Skips other started activities until the one aimed at SearchActivity.
        do search = shadowOf(screen).getNextStartedActivityForResult().intent; while (search.getComponent() == null || !SearchActivity.class.getName().equals(search.getComponent().getClassName()));
        // The search answer carries a LatLng under findlocation, the extra that SearchActivity
        // returns.
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("findlocation", new LatLng(55.75, 37.60)));
        // Only now does the screen start and resume; the map must still end up with its
        // MyLocationNewOverlay.
        controller.start().resume();
        idle();
        MapView map = screen.findViewById(R.id.osm_map);
        assertTrue(map.getOverlays().stream().anyMatch(overlay -> overlay instanceof MyLocationNewOverlay));
    }

    /** The track as a file the document picker returns through the app's FileProvider. */
    private Uri writeGpx() throws Exception {
        // The file lives under export/ in the app's external files folder; getUriForFile throws
        // unless the app's provider paths cover that folder.
        File file = new File(app.getExternalFilesDir(null), "export/walk.gpx");
        file.getParentFile().mkdirs();
        // an empty segment before the points, as some recorders write, is skipped
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg></trkseg><trkseg>");
        // Each point gets elevation 150 and a time whose seconds are 2*i, so 0, 2 and 4. The
        // single seconds digit only stays valid while the track has at most five points.
        for (int i = 0; i < track.length; i++) {
            gpx.append("<trkpt lat=\"").append(track[i][0]).append("\" lon=\"").append(track[i][1])
                    .append("\"><ele>150</ele><time>2024-05-01T10:00:0").append(2 * i).append("Z</time></trkpt>");
        }
        try (FileWriter out = new FileWriter(file)) {
            out.write(gpx.append("</trkseg></trk></gpx>").toString());
        }
        // FileProvider keeps the roots it resolved for an earlier test's app folders; this test has its own
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The authority must match the provider that the app declares, or no provider info is
        // found.
        Uri uri = FileProvider.getUriForFile(app, "ru.obmeto.mocklocations.provider", file);
        // the content is handed over as a stream: the provider's file descriptors can't be closed on this JVM
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    /**
     * Returns the distance in metres between a fix and a latitude/longitude pair, read from the
     * one-element array that distanceBetween fills.
     */
    private static double distance(Location fix, double[] point) {
        float[] d = new float[1];
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), point[0], point[1], d);
        return d[0];
    }
}
