/*
 * Converts distances and speeds between kilometre-based values and miles according to the
 * "DistanceMeasure" preference, which defaults to km and is written by setKilometersMode and
 * setMilesMode. Each conversion reads the preference again, so a mode change applies from the next
 * call. Construction logs one analytics event naming the current mode.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.obmeto.mocklocations.R;

public class MeasureHelper {

    Context ct;
    private static final String KM = "km";
    private static final String MI = "mi";
    PrefHelper mPrefHelper;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String MEASURE_KILOMETERS = "measure_kilometers";
    private static final String MEASURE_MILES = "measure_miles";

    public MeasureHelper(Context ct) {
        this.ct = ct;
        mPrefHelper = new PrefHelper(this.ct);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.ct);
        if (isKilometers()){
            mFirebaseAnalytics.logEvent(MEASURE_KILOMETERS, new Bundle());
        }else {
            mFirebaseAnalytics.logEvent(MEASURE_MILES, new Bundle());
        }
    }

    public Boolean isKilometers() {
        // Any stored value other than "km" counts as miles.
        return KM.equals(mPrefHelper.getString("DistanceMeasure", KM, true));
    }

    public String getDistanceMeasure() {
        String kmString = ct.getResources().getString(R.string.km);
        String miString = ct.getResources().getString(R.string.mi);
        return isKilometers() ? kmString : miString;
    }

    //Получить в нужной единице измерения
    public Double getDistanceValue(Double inputDistance) {
        Double outDistance;
        if (isKilometers()) {
            outDistance = inputDistance;
        } else {
            // 0.6214 converts kilometres to miles, so 10 km gives 6.214 mi.
            outDistance = inputDistance * 0.6214;
        }
        return outDistance;
    }

    public String getSpeedMeasure() {
        String kmString = ct.getResources().getString(R.string.km_ch);
        String miString = ct.getResources().getString(R.string.mph);
        return isKilometers() ? kmString : miString;
    }

    //Получить в нужной единице измерения
    public Double getSpeedValue(Double inputSpeed) {
        Double outSpeed;
        if (isKilometers()) {
            outSpeed = inputSpeed;
        } else {
            // Speeds use the same factor, so 100 km/h gives 62.14 mph.
            outSpeed = inputSpeed * 0.6214;
        }
        return outSpeed;
    }

    //Получить всегда в метрах
    public int getInMeters(int inputDistance) {
        // Converts through the Double overload and rounds to the nearest whole number, so 5 in
        // miles mode gives 8.046 and then 8.
        Double distance = Double.valueOf(inputDistance);
        return (int) Math.round(getInMeters(distance));
    }

    //Получить всегда в метрах
    public Double getInMeters(Double inputDistance) {
        Double distanceInMeters;
        if (isKilometers()) {
            distanceInMeters = inputDistance;
        } else {
            // Inverse of getDistanceValue: in miles mode the value is divided by 0.6214, and in km
            // mode it is returned unchanged.
            distanceInMeters = inputDistance / 0.6214;
        }
        return distanceInMeters;
    }

    public void setKilometersMode(){
        mPrefHelper.putString("DistanceMeasure",KM,true);
    }

    public void setMilesMode(){
        mPrefHelper.putString("DistanceMeasure",MI, true);
    }
}
