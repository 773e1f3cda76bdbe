/*
 * Wraps RootHelper2017 for mock-location and system-app queries. The constructor computes the
 * system-app flag once, stores it through Files and returns the cached flag afterwards.
 * isMockLocationEnabled asks the helper on every call.
 */
package ru.obmeto.mocklocations;

import android.annotation.SuppressLint;
import android.content.Context;

import ru.obmeto.mocklocations.core2016.RootHelper2017;

public class MockLocationChecker {

    private Context context;
    private RootHelper2017 rootHelper;
    private boolean systemApp = false;
    private boolean checked;
    private boolean mockAllowed = true;

    public MockLocationChecker(Context ctx) {
        context = ctx;
        rootHelper = new RootHelper2017(context);
        systemApp = rootHelper.isSystemApp();
        checked = false;
        Files files = new Files(context);
        // False only when the purchase state is 1 and Files reports no trial.
        mockAllowed = files.getPurchaseState() != 1 || files.isTrial();
        files.setSystemApp(systemApp); // запомним такие результаты изначально
    }

    @SuppressLint("NewApi")
    public boolean isMockLocationEnabled() {
        return rootHelper.isOnMockLocation();
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void release() {
    }

    public void reset() {
    }
}
