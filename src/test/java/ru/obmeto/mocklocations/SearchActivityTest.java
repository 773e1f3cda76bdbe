/*
 * Tests SearchActivity's search by coordinates and by address text. A shadow Geocoder makes
 * lookups answer at once and knows a single place. The search helper types text, starts the search
 * and pumps the main looper until a toast appears. found then reads the LatLng that the finished
 * activity returns. For the nothing-found case, a one-shot loopback HTTP proxy answers the code's
 * HTTP fallback, and the proxy properties are cleared after every test.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchActivityTest.KnownPlacesGeocoder.class)
public class SearchActivityTest {

    /** Robolectric's Geocoder answers the blocking lookup only after a 15 s timeout; this one knows one place. */
    @Implements(Geocoder.class)
    public static class KnownPlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (locationName.equals("Red Square, Moscow")) {
                Address address = new Address(Locale.ENGLISH);
                address.setAddressLine(0, "Red Square, Moscow");
                address.setLatitude(55.7539);
                address.setLongitude(37.6208);
                found.add(address);
            }
            return found;
        }
    }

    /**
     * Builds a new SearchActivity, types the text and starts the search. The loop alternates 100
     * ms of looper time with 100 ms of real sleep until a toast appears, giving up after 300
     * rounds, about 30 s of real time.
     */
    private static SearchActivity search(String text) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.searchEditText)).setText(text);
        activity.onSearchClick(null);
        // the geocoding task runs in the background and reports on the main looper
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return activity;
    }

    /**
     * Asserts that the activity finished with RESULT_OK and returns the LatLng from its
     * findlocation extra.
     */
    private static LatLng found(SearchActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("findlocation");
    }

    /**
     * Clears the proxy properties that the nothing-found test sets, so later tests in the same JVM
     * connect directly.
     */
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void typedCoordinatesAndAKnownAddressAreReturnedAsFindlocation() {
        // Typed "latitude,longitude" text comes back as that point without any lookup. The toasts
        // are reset before the second search, otherwise the helper's loop would see the old toast
        // and stop at once.
        assertEquals(new LatLng(55.75, 37.62), found(search("55.75,37.62")));
        ShadowToast.reset();
        assertEquals(new LatLng(55.7539, 37.6208), found(search("Red Square, Moscow")));
        assertEquals("Red Square, Moscow.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception {
        // The code's own HTTP fallback asks a fixed geocoding address; a loopback proxy answers it here.
        try (ServerSocket server = new ServerSocket(0)) {
            // Serves a single connection: it reads the request once without looking at it and
            // replies with an empty ZERO_RESULTS body. Any failure is swallowed, so the thread
            // simply ends.
            Thread proxy = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    byte[] body = "{\"results\":[],\"status\":\"ZERO_RESULTS\"}".getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            proxy.start();
            // The JVM's HTTP stack sends plain http URLs through this proxy; https URLs do not use
            // these properties.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));

            SearchActivity activity = search("qwzx");

            // Nothing found: the screen stays open and the nothing_is_found toast is the latest
            // one.
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.nothing_is_found), ShadowToast.getTextOfLatestToast());
        }
    }
}
