/*
 * Extends Robolectric's location manager shadow so the platform's test-provider calls work in
 * tests. Adding or removing a provider leaves it disabled, and enabling follows the flag given. A
 * location set on a provider goes through simulateLocation, which makes it the last known location
 * and passes it to listeners. Each method only forwards to the shadow's own provider state.
 */
package ru.obmeto.mocklocations;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's test providers, which Robolectric's ShadowLocationManager lacks: a location set on a
 * test provider becomes that provider's last known location and reaches its listeners.
 * Use with @Config(shadows = TestProviderShadow.class).
 */
@Implements(LocationManager.class)
public class TestProviderShadow extends ShadowLocationManager {

    /**
     * All capability flags, the power requirement and the accuracy are ignored. Only the name is
     * used, and the new provider starts disabled.
     */
    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        // Removal only disables the provider, so a later enable brings it back without another
        // add.
        setProviderEnabled(provider, false);
    }
}
