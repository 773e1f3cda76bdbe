/*
 * Finds a road route on OSRM servers listed in the remote-config settings and keeps its points and
 * distance for the getters. requestRoute uses contains to pick the first area whose polygons hold
 * the start point. It then queries that area's servers in list order, each with its own timeout,
 * and stops at the first answer parseRoute accepts. Only one area is ever queried per call, and
 * the stored route changes only on success.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Road route from the app's own OSRM servers (OsrmServerConfig): the servers of the first area
 * whose extent holds the start point are asked in turn until one answers "Ok".
 */
public class OsrmRouter {
    private final Context context;
    private ArrayList<LatLng> routePoints = new ArrayList<>();
    private double distance = 0;

    public OsrmRouter(Context context) {
        this.context = context;
    }

    public boolean requestRoute(LatLng start, LatLng end) {
        // The settings are read anew from remote config on every call, and the areas are tried in
        // the order listed there.
        for (OsrmServerSettings.ServerArea area : new OsrmServerConfig(context).getSettings().getAreas()) {
            // An area without a server list is skipped even when it contains the start point.
            if (area.getServers() == null || !contains(area.getExtentPolygons(), start)) {
                continue;
            }
            for (OsrmServerSettings.Server server : area.getServers()) {
                HttpHelper http = new HttpHelper(context);
                // Each server's own timeout is set on a fresh HttpHelper.
                http.setTimeoutInMs(server.timeoutInMs);
                // The URL follows OSRM's route API: each point as longitude,latitude, joined by
                // ';', and full GeoJSON geometry so the line keeps every point.
                String url = server.adress + ":" + server.port + "/route/v1/driving/"
                        + start.longitude + "," + start.latitude + ";"
                        + end.longitude + "," + end.latitude + "?overview=full&geometries=geojson";
                if (parseRoute(http.get(url))) {
                    return true;
                }
            }
            // Once an area holds the start, a failure of all its servers ends the search; later
            // areas are not tried even if they also contain it.
            return false;
        }
        // Reached when no area with servers contains the start point, or when there are no areas.
        return false;
    }

    /** Reads the first route: its GeoJSON line ([lng, lat] pairs) and its distance in metres. */
    private boolean parseRoute(String response) {
        try {
            JSONObject root = new JSONObject(response);
            // optString does not throw on a missing code, so an answer without a code, or with any
            // code other than "Ok", returns false directly.
            if (!root.optString("code").equals("Ok")) {
                return false;
            }
            JSONObject route = root.getJSONArray("routes").getJSONObject(0);
            JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates");
            ArrayList<LatLng> points = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray c = coordinates.getJSONArray(i);
                // GeoJSON coordinates are [longitude, latitude], so the pair is swapped into
                // LatLng's order.
                points.add(new LatLng(c.getDouble(1), c.getDouble(0)));
            }
            // The distance is in metres and, like the points, is stored only after the whole route
            // has been read.
            distance = route.getDouble("distance");
            routePoints = points;
            return true;
        } catch (JSONException e) {
            // The error is logged and reported as false so the next server is asked.
            Logger.log("osrm: " + e.getMessage());
            return false;
        }
    }

    /** Even-odd test of the point against each polygon of an area. */
    private static boolean contains(ArrayList<ArrayList<LatLng>> polygons, LatLng p) {
        // The point counts as inside when it lies in any one of the polygons; an empty list of
        // polygons contains nothing, and so does an empty polygon.
        for (ArrayList<LatLng> polygon : polygons) {
            boolean inside = false;
            // j trails i by one and starts at the last vertex, so the closing edge from the last
            // point back to the first is tested too.
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                LatLng a = polygon.get(i);
                LatLng b = polygon.get(j);
                // An edge counts when it straddles the point's latitude and crosses it east of the
                // point; the straddle test means the two latitudes differ, so the division is
                // never by zero. Example: for the square with corners at 0 and 10 on both axes and
                // p at (5, 5), only the edges at longitude 0 and 10 straddle latitude 5, and only
                // the one at 10 lies east of 5, giving one crossing: inside.
                if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                        && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude)
                        / (b.latitude - a.latitude) + a.longitude) {
                    // Each crossing flips the state, so an odd count leaves the point inside.
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<LatLng> getRoutePoints() {
        return routePoints;
    }

    public double getDistance() {
        return distance;
    }
}
