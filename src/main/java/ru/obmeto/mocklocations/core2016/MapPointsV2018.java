/*
 * Builds a route between two points at construction time, trying several direction services in
 * turn and logging an analytics event for each outcome. The list begins with the start point and
 * ends with the finish point; when the "RouteOnRoads" preference is on, service points are placed
 * between them. Google is tried one or more times, then the own server, then Openroute; each try
 * appends whatever points its helper returns and overwrites distance. getDistance adds the
 * straight legs at both ends to the service distance.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.obmeto.mocklocations.Files;

public class MapPointsV2018 {
    private final String FIRE_ROUTE_GOOGLE = "route_google";
    private final String FIRE_ROUTE_GOOGLE_FALL = "route_google_fall";
    private final String FIRE_ROUTE_YOURS = "route_open_street";
    private final String FIRE_ROUTE_YOURS_FALL = "route_open_street_fall";
    private final String FIRE_ROUTE_MYSERVER = "route_myserver";
    private final String FIRE_ROUTE_MYSERVER_FALL = "route_myserver_fall";
    private static final String FIRE_DOWNLOAD_FREE = "download_route_free";
    private static final String FIRE_DOWNLOAD_FULL = "download_route_full";
    private static final String FIRE_ROUTE_OPENSTREETMAP = "route_openstreetmaps";
    private static final String FIRE_ROUTE_OPENSTREETMAP_FALL = "route_openstreetmaps_fall";
    private final FirebaseAnalytics mFirebaseAnalytics;
    private final RemouteHelper mRemouteHelper;
    private final PrefHelper mPrefHelper;
    private final Files mFiles;
    private final SharedPreferences sp;
    /**
     * Distance reported by the last service tried; it stays 0 when no download runs.
     */
    private double distance = 0d;//метры

    private LatLng startPoint;
    private LatLng finishPoint;

    private ArrayList<LatLng> routePoints = new ArrayList<>();
    private static final int GOOGLE_DOWNLOAD_ATTEMPT = 3;
    private Context context;

    public MapPointsV2018(LatLng startPoint, LatLng finishPoint, Context context) {
        this.startPoint = startPoint;
        this.finishPoint = finishPoint;
        this.context = context;
        mFiles = new Files(this.context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Defaults to true, so road routing is on unless the user turned it off.
        Boolean isRouteOnRoad = sp.getBoolean("RouteOnRoads", true);
        mRemouteHelper = new RemouteHelper(null);
        mPrefHelper = new PrefHelper(this.context);
        //Всегда добавляем наш стартовый
        routePoints.add(this.startPoint);
        // With road routing off the list holds only start and finish, and distance stays 0.
        if (isRouteOnRoad) {
            downloadRoute();
        }
        //Всегда добавляем наш финишный
        routePoints.add(this.finishPoint);
    }

    /**
     * Returns 1 when the "RouteProvider" preference is "google_directions_api", otherwise the
     * remote value "google_directions_attempts"; a remote value of 0 skips Google and goes
     * straight to the fallbacks.
     */
    private Long getGoogleDownloadAttempts() {
        String routeProvider = mPrefHelper.getString("RouteProvider", "", true);
        if (routeProvider.equals("google_directions_api")) {
            return 1l;
        }
        return mRemouteHelper.getLong("google_directions_attempts");
    }

    private void sendFreeFullStatistic() {
        // Purchase state 1 logs the full event; any other state logs the free one.
        String event = mFiles.getPurchaseState() == 1 ? FIRE_DOWNLOAD_FULL : FIRE_DOWNLOAD_FREE;
        mFirebaseAnalytics.logEvent(event, new Bundle());
    }


    private boolean downloadRoute() {
        sendFreeFullStatistic();
        long googleDownloadAttempt = getGoogleDownloadAttempts();
        Logger.log("googleDownloadAttempt " + googleDownloadAttempt);
        boolean result = false;
        // The loop stops at the first success and sleeps 30 ms after each failed attempt.
        for (int i = 0; i < googleDownloadAttempt; i++) {
            Logger.log("attempt");
            result = downloadGoogleRoute();
            if (result) {
                mFirebaseAnalytics.logEvent(FIRE_ROUTE_GOOGLE, new Bundle());
                Logger.log(FIRE_ROUTE_GOOGLE);
                break;
            }

            try {
                TimeUnit.MILLISECONDS.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag and skips every fallback, leaving the list with only
                // the points appended so far.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // Fallback order is Google, then the own server, then Openroute, each tried only while no
        // earlier one has succeeded.
        if (!result) {
            mFirebaseAnalytics.logEvent(FIRE_ROUTE_GOOGLE_FALL, new Bundle());
            Logger.log(FIRE_ROUTE_GOOGLE_FALL);
            result = downloadMyserverRoute();
            if (result) {
                mFirebaseAnalytics.logEvent(FIRE_ROUTE_MYSERVER, new Bundle());
                Logger.log(FIRE_ROUTE_MYSERVER);
            }
        }

        if (!result) {
            // The own-server failure is logged under the FIRE_ROUTE_YOURS_FALL name before
            // Openroute is tried.
            mFirebaseAnalytics.logEvent(FIRE_ROUTE_YOURS_FALL, new Bundle());
            Logger.log(FIRE_ROUTE_YOURS_FALL);
            result = downloadOpenrouteRoute();
            if (result) {
                mFirebaseAnalytics.logEvent(FIRE_ROUTE_OPENSTREETMAP, new Bundle());
                Logger.log(FIRE_ROUTE_OPENSTREETMAP);
            }else {
                mFirebaseAnalytics.logEvent(FIRE_ROUTE_OPENSTREETMAP_FALL, new Bundle());
                Logger.log(FIRE_ROUTE_OPENSTREETMAP_FALL);
            }
        }

        return result;
    }

    private boolean downloadGoogleRoute() {
        DirectionsGoogle google = new DirectionsGoogle(context);
        boolean result = google.downloadRoute(startPoint, finishPoint);
        // Points are appended whatever result is, and the list is not cleared between attempts.
        routePoints.addAll(google.getPoints());
        distance = google.getDistance();
        return result;
    }

    private boolean downloadYoursRoute() {
        DirectionsYours yours = new DirectionsYours(context);
        boolean result = yours.downloadRoute(startPoint, finishPoint);
        routePoints.addAll(yours.getPoints());
        distance = yours.getDistance();
        return result;
    }

    //TODO think about, make a right refactoring
    private boolean downloadMyserverRoute() {
        DirectionsMyserver yours = new DirectionsMyserver(context);
        boolean result = yours.downloadRoute(startPoint, finishPoint);
        routePoints.addAll(yours.getPoints());
        distance = yours.getDistance();
        return result;
    }

    private boolean downloadOpenrouteRoute() {
        DirectionsOpenroute yours = new DirectionsOpenroute(context);
        // Openroute is called through downloadRouteV2 rather than downloadRoute.
        boolean result = yours.downloadRouteV2(startPoint, finishPoint);
        routePoints.addAll(yours.getPoints());
        distance = yours.getDistance();
        return result;
    }

    public ArrayList<LatLng> getPoints() {
        return routePoints;
    }

    public double getDistance() {

        // With only start and finish, the straight start-to-finish leg is added once; with more
        // points, start-to-first and last-to-finish legs are added, so 1000 plus legs of 40 and 25
        // gives 1065.
        double res = distance;
        if (routePoints.size() >= 2) {
            res = res + calculateDistance(routePoints.get(0), routePoints.get(1));
        }
        if (routePoints.size() >= 3) {
            res = res + calculateDistance(routePoints.get(routePoints.size() - 1), routePoints.get(routePoints.size() - 2));
        }
        return res;
    }

    private double calculateDistance(LatLng destination, LatLng start) {
        Location destinationLocation = new Location("test");
        destinationLocation.setLatitude(destination.latitude);
        destinationLocation.setLongitude(destination.longitude);
        Location startLocation = new Location("test");
        startLocation.setLatitude(start.latitude);
        startLocation.setLongitude(start.longitude);
        // Location.distanceTo gives metres, which are rounded here to whole metres.
        return Math.round((double) startLocation.distanceTo(destinationLocation));
    }

}
