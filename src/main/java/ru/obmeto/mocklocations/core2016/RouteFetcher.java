/*
 * Requests a route between two coordinates from the Google Directions web API and turns it into a
 * list of map points plus a summed distance. fetchRoute builds the request URL, adding walking
 * mode from preferences and an optional user API key, and fetches the response with HttpHelper. It
 * then runs parseRoutes, which has parseSteps pull each step of the first leg of the first route
 * and decodes every step's encoded polyline into points. fetchRoute succeeds only if parsing
 * succeeds and the response status is OK; afterwards getPoints and getTotalDistance return the
 * results.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteFetcher {
  private final FirebaseAnalytics analytics;
  private final SharedPreferences prefs;
  private final SettingsStore settings;
  private double totalDistance;
  private String travelMode = "";
  private Context context;

  /**
   * Holds one step's endpoints, encoded polyline and distance. Only the polyline and the distance
   * are read in this class.
   */
  private class RouteStep {
    private double distance = 0.0;
    public double startLat;
    public double startLng;
    public double endLat;
    public double endLng;
    public String polyline;

    RouteStep(double stl,
              double stlng,
              double enl,
              double enlng,
              String pl) {
      startLat = stl;
      startLng = stlng;
      endLat = enl;
      endLng = enlng;
      polyline = pl;
    }

    public double getDistance() {
      return distance;
    }

    public void setDistance(double distance) {
      this.distance = distance;
    }
  }

  /**
   * parseRoutes appends each step's decoded points to this list in step order.
   */
  private ArrayList<LatLng> points = new ArrayList<LatLng>();

  public RouteFetcher(Context context) {
    this.context = context;
    analytics = FirebaseAnalytics.getInstance(context);
    prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    settings = new SettingsStore(this.context);
    // RouteType "2" selects walking directions. Any other value, or the default "1", leaves the
    // mode parameter out of the request.
    if (prefs.getString("RouteType", "1").equals("2")) {
      travelMode = "&mode=walking";
    }
  }

  /** Decodes an encoded polyline string into its points. */
  private ArrayList<LatLng> decodePolyline(String encodedPolyline) {
    ArrayList<LatLng> points = new ArrayList<LatLng>();
    int len = encodedPolyline.length();
    int index = 0;
    int lat = 0;
    int lng = 0;

    while (index < len) {
      int b, shift = 0, result = 0;
      do {
        // Each character carries 5 bits offset by 63. A value of 32 or more (bit 0x20 set) means
        // another chunk follows, and each chunk fills the next 5 higher bits.
        b = encodedPolyline.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 32);

      // The lowest bit is the sign: an odd result of 3 gives ~(1) = -2, and an even result of 4
      // gives 2. The value is a delta added to the running latitude.
      lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

      shift = 0;
      result = 0;

      do {
        b = encodedPolyline.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 32);
      lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

      // The running totals are integers scaled by 1e5, so 3850000 becomes 38.5 degrees.
      LatLng p = new LatLng(lat / 1e5, lng / 1e5);

      points.add(p);
    }

    return points;
  }

  private boolean parseRoutes(String response) {
    JSONObject json;
    // The distance is reset on every parse. False is returned only when the response is not valid
    // JSON; missing fields make parseSteps return fewer steps or none.
    totalDistance = 0.0;
    try {
      json = new JSONObject(response);
      ArrayList<RouteStep> steps = parseSteps(json);
      for (RouteStep step : steps) {
        ArrayList<LatLng> stepPoints = decodePolyline(step.polyline);
        points.addAll(stepPoints);
        totalDistance += step.getDistance();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Returns an empty string unless the provider setting is google_directions_api and the stored
   * key is at least 20 characters long. In that case it also logs the own_google_key analytics
   * event.
   */
  private String buildKeyParam() {
    String googleDirectionsKey = "";
    String routeProvider =
        settings.getStringByScope("RouteProvider", "",
                                  Boolean.TRUE);
    String apiKey =
        settings.getStringByScope("GoogleDirectionsKey", "",
                                  Boolean.TRUE);

    if (routeProvider.equals("google_directions_api") &&
        apiKey != "" && apiKey != " " && apiKey.length() >= 20) {
      googleDirectionsKey = "&key=" + apiKey;
      analytics.logEvent("own_google_key", new Bundle());
    }
    return googleDirectionsKey;
  }

  private boolean isStatusNotOk(String response) {
    boolean isStatusNotOK = false;
    String googleStatus;

    try {
      JSONObject root = new JSONObject(response);
      // A missing status reads as "fallback" and so counts as not OK. Unparsable JSON leaves the
      // flag false, but parseRoutes has already failed in that case, so fetchRoute still returns
      // false.
      googleStatus = root.optString("status", "fallback");
      isStatusNotOK = !googleStatus.equals("OK");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return isStatusNotOK;
  }

  private ArrayList<RouteStep> parseSteps(JSONObject response) {
    final ArrayList<RouteStep> routeSteps = new ArrayList<RouteStep>();

    try {
      // Only the first leg of the first route is read. If routes or legs are missing, optJSONArray
      // returns null, and the resulting exception is swallowed below. The steps collected so far,
      // possibly none, are returned.
      JSONArray routeLegs = response.optJSONArray("routes")
                                .optJSONObject(0)
                                .optJSONArray("legs");
      JSONArray legSteps =
          routeLegs.optJSONObject(0).optJSONArray("steps");
      for (int i = 0; i < legSteps.length(); i++) {
        JSONObject step = legSteps.optJSONObject(i);
        JSONObject startLocation = step.optJSONObject("start_location");
        JSONObject endLocation = step.optJSONObject("end_location");
        String polyline = step.optJSONObject("polyline").optString("points");
        // A missing value makes optDouble return NaN, which then carries into totalDistance.
        Double stepDistance = step.optJSONObject("distance").optDouble("value");

        // These Location objects only pass the coordinates through; the step stores plain doubles.
        Location start = new Location("");
        Location end = new Location("");
        start.setLatitude(startLocation.optDouble("lat"));
        start.setLongitude(startLocation.optDouble("lng"));
        end.setLatitude(endLocation.optDouble("lat"));
        end.setLongitude(endLocation.optDouble("lng"));
        RouteStep routeStep = new RouteStep(
            start.getLatitude(), start.getLongitude(), end.getLatitude(),
            end.getLongitude(), polyline);
        routeStep.setDistance(stepDistance);

        routeSteps.add(routeStep);
      }
    } catch (Exception e) {
    }

    return routeSteps;
  }

  public boolean fetchRoute(LatLng start, LatLng end) {
    boolean parsed = false;
    Boolean isStatusNotOK;

    // Coordinates use Java's default double formatting, for example origin=55.75,37.61.
    String requestString =
        "https://maps.google.com/maps/api/directions/json?"
        + "origin=" + start.latitude + "," + start.longitude + "&" +
        "destination=" + end.latitude + "," + end.longitude + "&" +
        "sensor=false" + travelMode;

    requestString += buildKeyParam();
    HttpHelper requester = new HttpHelper(context);
    String response = requester.get(requestString);
    parsed = parseRoutes(response);
    isStatusNotOK = isStatusNotOk(response);
    // Both conditions are needed: parsing can succeed with no steps when the status is an error.
    if (parsed && !isStatusNotOK) {
      return true;
    } else {
      return false;
    }
  }

  public double getTotalDistance() {
    return totalDistance;
  }

  public ArrayList<LatLng> getPoints() {
    return points;
  }
}
