/*
 * Copies each location it is given to a test provider named "fused" and removes that provider on
 * stop. pushLocation creates the provider on demand, enables it and sets the copy, and the added
 * flag records that stop has something to remove.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

/** Mirrors each mocked fix on the platform's fused provider, so apps that ask "fused" see it too. */
public class FusedLocationHelper {
    private static final String FUSED = "fused"; // LocationManager.FUSED_PROVIDER from API 31
    private final LocationManager locationManager;
    private boolean added;

    public FusedLocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void pushLocation(Location location) {
        try {
            // addTestProvider throws IllegalArgumentException when a provider of that name already
            // exists, so every push after the first goes on with the provider already in place.
            locationManager.addTestProvider(FUSED, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        } catch (IllegalArgumentException ignored) {
        }
        // Set even when the provider already existed, so stop removes it in that case too.
        added = true;
        // The copy takes the new provider name, leaving the caller's Location as it was.
        Location fused = new Location(location);
        fused.setProvider(FUSED);
        // The provider is enabled before the location is set on it.
        locationManager.setTestProviderEnabled(FUSED, true);
        locationManager.setTestProviderLocation(FUSED, fused);
    }

    public void stop() {
        // Removal happens only after a push since the last stop, so a second stop in a row does
        // nothing.
        if (added) locationManager.removeTestProvider(FUSED);
        added = false;
    }
}
