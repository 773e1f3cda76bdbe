/*
 * Exercises RouteBuilder, which is constructed on a worker thread and blocks there while its
 * network answers arrive through the main looper. With a local OSRM stub running, the route is the
 * start, three road points and the end, and its length is close to the straight distance. Every
 * dispatcher thread started for the request must also end. With no server, the route is just the
 * two ends, and its length is the straight distance rounded. build() pumps the main looper until
 * the worker's constructor returns.
 */
package ru.obmeto.mocklocations.core2016;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import osrmstub.OsrmStubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteBuilderTest {
    private final LatLng a = new LatLng(55.75, 37.62);
    private final LatLng b = new LatLng(55.76, 37.64);

    @Test
    public void roadRouteComesFromTheOsrmServer() throws Exception {
        OsrmStubServer server = new OsrmStubServer(OsrmStubServer.DEFAULT_PORT);
        server.start();
        try {
            // Counts the dispatcher threads before the request, so threads left over from other
            // tests do not skew the check.
            long dispatchers = volleyThreads();
            RouteBuilder route = build();
            // each request's queue is stopped once its answer came, so its dispatcher threads end
            for (int i = 0; i < 100 && volleyThreads() > dispatchers; i++) Thread.sleep(20);
            // The loop above waits at most 100 × 20 ms = 2 s, so this fails if any dispatcher
            // outlived that.
            assertEquals(dispatchers, volleyThreads());
            ArrayList<LatLng> points = route.getPoints();
            // start, the server's three road points, end
            assertEquals(5, points.size());
            assertEquals(a, points.get(0));
            // The stub's middle road point is the midpoint of a and b, checked to within 1e-6
            // degrees.
            assertEquals((a.latitude + b.latitude) / 2, points.get(2).latitude, 1e-6);
            assertEquals((a.longitude + b.longitude) / 2, points.get(2).longitude, 1e-6);
            assertEquals(b, points.get(4));
            // The road length may differ from the straight distance by up to 1%.
            assertEquals(straight(), route.getTotalDistance(), straight() * 0.01);
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutAnyServerTheRouteIsTheStraightLine() throws Exception {
        RouteBuilder route = build();
        assertEquals(2, route.getPoints().size());
        // Without a server the total is the straight distance rounded to whole metres, so it must
        // equal Math.round exactly.
        assertEquals(Math.round(straight()), route.getTotalDistance(), 0.0);
    }

    /** The builder blocks, as in MainActivity's background task; the main looper delivers the answers. */
    private RouteBuilder build() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<RouteBuilder> result = executor.submit(() -> new RouteBuilder(a, b, context));
        // Idling from the test thread delivers the answers the worker is waiting for. Without it
        // they would not arrive while the constructor blocks.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        executor.shutdown();
        return result.get();
    }

    private static long volleyThreads() {
        // Counts live threads whose class is in the com.android.volley package, that is, the
        // request queues' dispatchers.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    private double straight() {
        float[] d = new float[1];
        // The platform's distanceBetween gives the straight distance in metres, the reference both
        // tests compare against.
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
        return d[0];
    }
}
