/*
 * Produces the position reported while standing still: either the fixed central point or, on some
 * calls, a fresh random point within a configured radius of it, held until the next jump.
 * setCentralPoint must run before getNewLocation, since it seeds both the centre and the held
 * point; setTimeSleep and setRandomizeTime set how often a jump is considered. The radius is read
 * once from Files at construction and does not change afterwards.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.GeoMath;

public class FloatingStandHelper {

    private Context ct;
    private LatLng centralPoint;
    private LatLng lastPoint;
    private double timeSleep;
    private double randomizeTime = 1d;
    /**
     * Accumulates timeSleep across calls to getNewLocation and is reset to zero each time it
     * exceeds randomizeTime.
     */
    private double randomiseStandPointCounter = 0;
    /**
     * A value of zero turns off all jitter in getNewLocation.
     */
    private final float standingRadius;
    private final GeoMath myGeo;

    public FloatingStandHelper(Context ct) {
        this.ct = ct;
        Logger.log("Stand helper");
        standingRadius = getStandingRadius();
        myGeo = new GeoMath();
    }

    public void setCentralPoint(LatLng input) {
        centralPoint = input;
        lastPoint = centralPoint;
    }

    public void setRandomizeTime(double randomizeTime) {
        this.randomizeTime = randomizeTime;
    }

    public void setTimeSleep(double timeSleep) {
        this.timeSleep = timeSleep;
    }

    private float getStandingRadius() {
        float radius = new Files(ct).getStandingRadius();
        Logger.log("Радиус стоянки = " + radius);
        return radius;
    }

    public LatLng getNewLocation() {
        // With no radius the central point is returned directly, and the counter in
        // isNeedRandomiseStandPoint is not advanced.
        if (standingRadius == 0) {
            return centralPoint;
        }

        if (isNeedRandomiseStandPoint()){
            double azimuth = Math.random() * 360;
            // The radius is divided by 1000 and scaled by a uniform random factor, so a radius of
            // 15 gives distances from 0 up to 0.015 passed to destination.
            double distance = Math.random()* standingRadius / 1000d;
            lastPoint = myGeo.destination(centralPoint, azimuth, distance);
        }
        // Between jumps the same held point is returned, so the position stays put instead of
        // changing on every call.
        return lastPoint;
    }

    /**
     * The counter grows by timeSleep per call; a jump is due once it passes randomizeTime.
     */
    private boolean isNeedRandomiseStandPoint() {
        boolean needRandomise = false;
        // With timeSleep 1 and randomizeTime 5 the counter runs 1, 2, 3, 4, 5, 6 and passes the
        // limit on the sixth call, because the test is strictly greater.
        randomiseStandPointCounter += timeSleep;
        if (randomiseStandPointCounter  > randomizeTime){
            randomiseStandPointCounter = 0d;
            needRandomise =true;
        }
        if (needRandomise){
            // About 40% of due jumps are cancelled; the counter has already been reset, so a
            // cancelled jump waits a full interval before the next chance.
            if(Math.random()<0.4){
                needRandomise = false;
            }
        }
        return needRandomise;
    }

    private void checkDistance(LatLng from,LatLng to){
        Logger.log("Радиус колебаний " + String.format("%.3f",getLocation(from).distanceTo(getLocation(to))));
    }

    private Location getLocation(LatLng latLng){
        Location location = new Location("test");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

}
