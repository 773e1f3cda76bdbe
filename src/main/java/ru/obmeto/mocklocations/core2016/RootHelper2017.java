/*
 * Answers three questions about the running app and pushes single fixes into LocationManager. It
 * checks whether the app is installed as a system app, whether it may supply mock locations, and
 * whether root mode is on. isEnableRootMode needs the system flag and the root-access setting
 * stored through Files together. reportLocation routes each fix by the fix's own provider name,
 * creating and enabling that test provider on demand, so a caller only builds a Location and hands
 * it over.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import ru.obmeto.mocklocations.Files;

/**
 * System-app and mock-location state. Root mode (the app installed as a system app, with root
 * access switched on in the settings) reports fixes itself instead of through LocationMocker's
 * test providers.
 */
public class RootHelper2017 {
    private final Context context;

    public RootHelper2017(Context context) {
        this.context = context;
    }

    public boolean isSystemApp() {
        int flags = context.getApplicationInfo().flags;
        // Either bit counts, so a preinstalled app that was later updated still reads as a system
        // app.
        return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** True when this app is the selected mock-location app (before Android 6: mock locations allowed). */
    public boolean isOnMockLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED gives true, so
            // a default or ignored mode reads as not selected.
            return appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        // A missing setting gives null, which does not equal "0", so an unset value reads as
        // allowed.
        return !"0".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    public boolean isEnableRootMode() {
        // The && skips reading the root setting for apps that are not system apps.
        return isSystemApp() && new Files(context).isRootAccessEnabled();
    }

    /** Sets the fix on the provider it names, adding that provider first when it is missing. */
    public void reportLocation(Location location) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = location.getProvider();
        try {
            // In order, the arguments say the provider needs no network, satellite, cell or cost,
            // and supports altitude, speed and bearing. Swallowing the IllegalArgumentException
            // lets later calls reuse a provider added earlier.
            locationManager.addTestProvider(provider, false, false, false, false, true, true, true,
                    android.location.Criteria.POWER_LOW, android.location.Criteria.ACCURACY_FINE);
        } catch (IllegalArgumentException ignored) {
        }
        locationManager.setTestProviderEnabled(provider, true);
        locationManager.setTestProviderLocation(provider, location);
    }
}
