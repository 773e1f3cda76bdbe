/*
 * Runs MapSwitcher in a Robolectric activity and checks the osmdroid map it falls back to. Nothing
 * here installs Play services, which is the case the first test's name describes. HostActivity
 * puts an empty container on screen and keeps the MapManager that onProviderReady delivers. The
 * tests then drive that manager and count overlays on the MapView by class, to see markers,
 * polylines and the location layer appear, turn off and clear.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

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
import org.robolectric.shadows.ShadowLooper;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.provider.MapManager;
import ru.obmeto.mocklocations.provider.MyMarkerOptions;
import ru.obmeto.mocklocations.provider.MyPolylineOptions;

@RunWith(RobolectricTestRunner.class)
public class MapSwitcherTest {

    /** A bare host for the map, as the map screens use MapSwitcher. */
    public static class HostActivity extends AppCompatActivity implements MapSwitcher.ProviderCallback {
        MapManager manager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // A generated id gives the container a unique view id.
            container.setId(View.generateViewId());
            setContentView(container);
            new MapSwitcher(this).reloadMap(container, this);
        }

        @Override
        public void onProviderReady(MapManager provider) {
            manager = provider;
        }
    }

    @Test
    public void withoutPlayServicesTheOsmdroidMapShowsAndClears() {
        // offline host: osmdroid then asks no tile server
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Runs everything posted to the main thread during setup, so work queued by the switcher
        // has finished before the checks.
        ShadowLooper.idleMainLooper();

        MapView map = activity.findViewById(R.id.osm_map);
        assertNotNull(map);
        // isShown also requires every ancestor to be visible and attached, so this proves the map
        // really sits in the window.
        assertTrue(map.isShown());
        assertNotNull(activity.manager);
        // the forced choice is stored where the setting is read
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("MapSource", "1"));

        for (int i = 0; i < 3; i++) {
            // Three markers about 0.01 degree apart in latitude, at 55.75, 55.76 and 55.77.
            activity.manager.addMarker(new MyMarkerOptions().setPosition(new LatLng(55.75 + i * 0.01, 37.62)));
        }
        activity.manager.addPolyline(new MyPolylineOptions().addPoints(new LatLng(55.75, 37.62), new LatLng(55.77, 37.62)));
        assertEquals(3, count(map, Marker.class));
        assertEquals(1, count(map, Polyline.class));

        activity.manager.clearOverlays();
        assertEquals(0, count(map, Marker.class));
        assertEquals(0, count(map, Polyline.class));
        // Clearing also empties the manager's saved state, not just the overlays on the view.
        assertEquals(0, activity.manager.getMapState().markers.size());
    }

    @Test
    public void theLocationLayerIsOneOverlayThatTurnsOffAndAStateRestoresOntoItsOwnMap() {
        // Fine location is granted so the location overlay can be switched on in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MapView map = activity.findViewById(R.id.osm_map);

        activity.manager.setTrackingEnabled(true);
        // The second enable must not add a second layer; the count below proves exactly one.
        activity.manager.setTrackingEnabled(true);
        assertEquals(1, count(map, MyLocationNewOverlay.class));
        activity.manager.setTrackingEnabled(false);
        // Whether the overlay stays or is removed, none may still have its location turned on.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof MyLocationNewOverlay) assertFalse(((MyLocationNewOverlay) overlay).isMyLocationEnabled());
        }

        activity.manager.addMarker(new MyMarkerOptions().setPosition(new LatLng(55.75, 37.62)));
        activity.manager.restoreMapState(activity.manager.getMapState());
        // Restoring adds the saved marker beside the one already on the map instead of replacing
        // it, so two are counted.
        assertEquals(2, count(map, Marker.class));
    }

    private static int count(MapView map, Class<?> type) {
        int n = 0;
        for (Overlay overlay : map.getOverlays()) {
            // isInstance also counts subclasses of the asked type.
            if (type.isInstance(overlay)) n++;
        }
        return n;
    }
}
