/*
 * Builds a route between two coordinates as a point list plus a distance. The constructor does all
 * the work: it adds the start, fetches a road route when the "RouteOnRoads" preference is set
 * (default true), then adds the end. Fetching tries RouteFetcher up to a configured number of
 * attempts, then OsrmRouter, then OpenRouteServiceClient, and stops at the first success, logging
 * an analytics and log event at each step. getTotalDistance adds straight-line legs that join the
 * start and end to the fetched path.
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

public class RouteBuilder {

    private final FirebaseAnalytics analytics;

    /**
     * Filled only by the constructor: the start first, any fetched route points after it, the end
     * last.
     */
    private ArrayList<LatLng> points = new ArrayList<>();
    private LatLng start;
    private LatLng end;
    private Context context;
    /**
     * Set by whichever provider ran last; it stays 0 when routing on roads is off.
     */
    private double distance = 0;
    private final Files files;
    private final String googleEvent = "route_google";
    private final String googleFallbackEvent = "route_google_fall";
    private final String osmEvent = "route_open_street";
    private final String osmFallbackEvent = "route_open_street_fall";
    private final String serverEvent = "route_myserver";
    private final String serverFallbackEvent = "route_myserver_fall";
    private final SharedPreferences prefs;
    private final RemoteConfigHelper remoteConfig;
    private final SettingsStore preferenceStore;

    public RouteBuilder(LatLng start, LatLng end, Context ctx) {
        this.start = start;
        this.end = end;
        this.context = ctx;
        this.files = new Files(context);
        this.analytics = FirebaseAnalytics.getInstance(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean routeOnRoads = prefs.getBoolean("RouteOnRoads", true);
        this.remoteConfig = new RemoteConfigHelper(null);
        this.preferenceStore = new SettingsStore(this.context);

        points.add(start);
        if (routeOnRoads) {
            // Runs synchronously, including the retry pauses, so the constructor returns only
            // after the provider chain has finished.
            fetchRoute();
        }
        // The end is appended after the fetched points so it is always the last entry.
        points.add(end);
    }

    private double distanceMeters(LatLng a, LatLng b) {
        Location from = new Location("test");
        from.setLatitude(a.latitude);
        from.setLongitude(a.longitude);
        Location to = new Location("test");
        to.setLatitude(b.latitude);
        to.setLongitude(b.longitude);
        // distanceTo measures in metres, and the value is rounded to whole metres.
        return Math.round((double) to.distanceTo(from));
    }

    private boolean tryGoogle() {
        RouteFetcher fetcher = new RouteFetcher(context);
        boolean success = fetcher.fetchRoute(start, end);
        points.addAll(fetcher.getPoints());
        // Each provider overwrites distance, so the final value comes from the last provider
        // called.
        distance = fetcher.getTotalDistance();
        return success;
    }

    private boolean tryServer() {
        OsrmRouter router = new OsrmRouter(context);
        boolean success = router.requestRoute(start, end);
        points.addAll(router.getRoutePoints());
        distance = router.getDistance();
        return success;
    }

    private boolean tryOpenStreet() {
        OpenRouteServiceClient opsClient = new OpenRouteServiceClient(context);
        boolean success = opsClient.requestRoute(start, end);
        points.addAll(opsClient.getRoutePoints());
        distance = opsClient.getDistance();
        return success;
    }

    private boolean fetchRoute() {
        logDownloadEvent();

        boolean success = false;
        long attempts = getAttemptCount();
        // A count of zero or less skips this stage and goes straight to the fallbacks.
        for (int attempt = 0; attempt < attempts; attempt++) {
            success = tryGoogle();
            if (success) {
                analytics.logEvent(googleEvent, new Bundle());
                break;
            } else {
                try {
                    // A 30 ms pause separates attempts; an interrupt only prints the stack trace,
                    // and the loop goes on.
                    TimeUnit.MILLISECONDS.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // OsrmRouter runs only when every RouteFetcher attempt failed, and the next block runs
        // only when OsrmRouter failed too.
        if (!success) {
            analytics.logEvent(googleFallbackEvent, new Bundle());
            Logger.log(googleFallbackEvent);
            success = tryServer();
            if (success) {
                analytics.logEvent(serverEvent, new Bundle());
                Logger.log(serverEvent);
            }
        }

        if (!success) {
            analytics.logEvent(serverFallbackEvent, new Bundle());
            Logger.log(serverFallbackEvent);
            success = tryOpenStreet();
            if (success) {
                analytics.logEvent("route_openstreetmaps", new Bundle());
                Logger.log("route_openstreetmaps");
            } else {
                analytics.logEvent("route_openstreetmaps_fall", new Bundle());
                Logger.log("route_openstreetmaps_fall");
            }
        }

        return success;
    }

    private Long getAttemptCount() {
        // Choosing "google_directions_api" limits the first stage to a single attempt; any other
        // choice reads the count from remote config.
        String providerPreference = preferenceStore.getStringByScope("RouteProvider", "", Boolean.TRUE);
        if (providerPreference.equals("google_directions_api")) {
            return Long.valueOf(1L);
        }
        return remoteConfig.getLong("google_directions_attempts");
    }

    private void logDownloadEvent() {
        // A purchase state of 1 logs the full-version event; any other value logs the free one.
        String event = files.getPurchaseState() == 1 ? "download_route_full" : "download_route_free";
        analytics.logEvent(event, new Bundle());
    }

    public double getTotalDistance() {
        double total = distance;

        // Legs are added from the start to the first fetched point and from the last fetched point
        // to the end. Example: provider 5000 m, start leg 120 m, end leg 80 m gives 5200. With
        // only start and end in the list, the first check adds the direct distance and the second
        // is skipped.
        if (points.size() >= 2) {
            total += distanceMeters(points.get(0), points.get(1));
        }
        if (points.size() >= 3) {
            total += distanceMeters(points.get(points.size() - 1), points.get(points.size() - 2));
        }
        return total;
    }

    public ArrayList<LatLng> getPoints() {
        // The live list is returned, so changes the caller makes alter this builder's route.
        return points;
    }
}
