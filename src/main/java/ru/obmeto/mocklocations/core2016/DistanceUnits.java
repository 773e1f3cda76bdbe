/*
 * Converts distances and speeds between kilometre-based values and the user's chosen unit, and
 * supplies the matching unit labels. Every method reads the "DistanceMeasure" preference through
 * the settings store on each call, so a change made with setKilometers or setMiles takes effect on
 * the next read. Any stored value other than "km" is treated as miles. Construction also logs the
 * active unit to analytics.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.obmeto.mocklocations.R;

public class DistanceUnits {

    private FirebaseAnalytics analytics;
    SettingsStore preferenceStore;
    Context context;

    public DistanceUnits(Context ctx) {
        this.context = ctx;
        this.preferenceStore = new SettingsStore(context);

        this.analytics = FirebaseAnalytics.getInstance(context);
        // The event reports the unit as it stands at construction; later switches through the
        // setters are not logged here.
        if (isKilometers()) {
            analytics.logEvent("measure_kilometers", new Bundle());
        } else {
            analytics.logEvent("measure_miles", new Bundle());
        }
    }

    public String getDistanceLabel() {
        Resources resources = context.getResources();
        String km = resources.getString(R.string.km);
        String mi = resources.getString(R.string.mi);
        return isKilometers() ? km : mi;
    }

    public Double toDisplayDistance(Double distance) {
        if (isKilometers()) {
            return distance;
        }
        // Kilometres to miles: 10 km is shown as 6.214 mi.
        return distance * 0.6214;
    }

    public Double fromDisplayDistance(Double value) {
        if (isKilometers()) {
            return value;
        }
        // Inverse of toDisplayDistance, so a round trip returns the input up to floating-point
        // error: 6.214 mi becomes 10 km.
        return value / 0.6214;
    }

    public String getSpeedLabel() {
        Resources resources = context.getResources();
        String kmh = resources.getString(R.string.km_ch);
        String mph = resources.getString(R.string.mph);
        return isKilometers() ? kmh : mph;
    }

    public Double toDisplaySpeed(Double kmh) {
        if (isKilometers()) {
            return kmh;
        }
        // Speed uses the same factor as distance because km/h to mph scales like km to mi: 100
        // km/h is shown as 62.14.
        return kmh * 0.6214;
    }

    public Boolean isKilometers() {
        // The "km" default makes kilometres the unit when nothing has been stored yet.
        String measure = preferenceStore.getStringByScope("DistanceMeasure", "km", Boolean.TRUE);
        return "km".equals(measure);
    }

    public void setKilometers() {
        preferenceStore.putStringByScope("DistanceMeasure", "km", Boolean.TRUE);
    }

    public void setMiles() {
        preferenceStore.putStringByScope("DistanceMeasure", "mi", Boolean.TRUE);
    }
}
