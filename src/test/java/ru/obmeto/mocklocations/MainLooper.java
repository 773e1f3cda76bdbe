/*
 * Runs the Robolectric main looper while background threads work. idle runs what is due now, watch
 * keeps idling for a fixed time, and waitFor idles until a condition holds or a timeout ends.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The main looper of the tests, run while background work (a route task, a service's worker thread) goes on. */
public final class MainLooper {
    private MainLooper() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void watch(long millis) throws InterruptedException {
        // The 20 ms sleep between runs gives worker threads time to post their work.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(10000, done);
    }

    public static void waitFor(long timeoutMillis, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each run and asserted once more at the end, so a timeout
        // fails the test.
        for (long end = System.currentTimeMillis() + timeoutMillis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertTrue(done.getAsBoolean());
    }
}
