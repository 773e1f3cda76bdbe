/*
 * Caches in a static flag whether the installed package is debuggable; init must run once with any
 * Context before isEnabled is read, which returns false until then.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's debug mode: on in a debuggable build. MyApplication reads it at start. */
public final class DebugMode {
    private static boolean enabled;

    private DebugMode() {
    }

    public static void init(Context context) {
        // Only the debuggable bit of the flags is tested.
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
