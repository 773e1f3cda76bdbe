/*
 * Asks the OpenRouteService driving-car directions endpoint for a road route between two points
 * and keeps the result for the getters. requestRoute tries the main key and then the reserve key
 * from RemoteConfigHelper, stopping at the first response that parseRoute reads. The route points
 * and distance stay from the last successful parse, and are empty and 0 before any.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Road route from OpenRouteService, with the key from remote config and then the reserve key.
 * The service answers nothing without a key, so an empty key is not asked.
 */
public class OpenRouteServiceClient {
    private final Context context;
    private ArrayList<LatLng> routePoints = new ArrayList<>();
    private double distance = 0;

    public OpenRouteServiceClient(Context context) {
        this.context = context;
    }

    public boolean requestRoute(LatLng start, LatLng end) {
        RemoteConfigHelper config = new RemoteConfigHelper(null);
        String[] keys = {config.getString("openrouteservice_key"),
                config.getString("openrouteservice_key_reserve")};
        // A key whose request gives no readable route falls through to the next one; false means
        // every set key failed or none was set.
        for (String key : keys) {
            if (key.isEmpty()) {
                continue;
            }
            // The service takes each point as longitude then latitude, the reverse of LatLng's
            // order.
            String url = "https://api.openrouteservice.org/v2/directions/driving-car?api_key=" + key
                    + "&start=" + start.longitude + "," + start.latitude
                    + "&end=" + end.longitude + "," + end.latitude;
            // HttpHelper's answer goes straight to parseRoute, so any response it cannot read as a
            // route counts as a failure for this key.
            if (parseRoute(new HttpHelper(context).get(url))) {
                return true;
            }
        }
        return false;
    }

    /** Reads the first feature: its line ([lng, lat] pairs) and its summary distance in metres. */
    private boolean parseRoute(String response) {
        try {
            // Only the first feature is used; a response without a features array, or with an
            // empty one, throws JSONException and fails this key.
            JSONObject feature = new JSONObject(response).getJSONArray("features").getJSONObject(0);
            JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
            ArrayList<LatLng> points = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray c = coordinates.getJSONArray(i);
                // Each coordinate is [longitude, latitude], so index 1 becomes the latitude:
                // [37.6, 55.7] gives LatLng(55.7, 37.6).
                points.add(new LatLng(c.getDouble(1), c.getDouble(0)));
            }
            // Both fields are assigned only after every value has been read, so a failed parse
            // keeps the previous route and distance intact.
            distance = feature.getJSONObject("properties").getJSONObject("summary").getDouble("distance");
            routePoints = points;
            return true;
        } catch (JSONException e) {
            // The error is logged and turned into false so requestRoute can try the next key.
            Logger.log("openrouteservice: " + e.getMessage());
            return false;
        }
    }

    public ArrayList<LatLng> getRoutePoints() {
        return routePoints;
    }

    public double getDistance() {
        return distance;
    }
}
