package ru.obmeto.mocklocations;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The main looper of the map screens' tests, run while background work (a route task, a service's worker thread) goes on. */
final class MainLooper {
    private MainLooper() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void watch(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertTrue(done.getAsBoolean());
    }
}
