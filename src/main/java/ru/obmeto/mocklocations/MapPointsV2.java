/*
 * Builds a list of map points between a start and a finish, either straight from one to the other
 * or along a road route fetched as JSON from the Google Directions API. The constructor does all
 * the work: it reads preferences, downloads the route with a retry on the query limit, logs
 * analytics events and fills PointArray. Callers then read the points and distance through
 * getters. downloadRoute stores the raw response in content, and getPointArray parses it into
 * Section steps, decodes each step's polyline and sums the distance.
 */
package ru.obmeto.mocklocations;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPointsV2 {

    /**
     * Compared with the "RouteType" preference; only the walking value changes the request, by
     * adding a mode parameter.
     */
    static final String ROUTE_TYPE_DRIVING = "1";
    static final String ROUTE_TYPE_WALKING = "2";


    /**
     * Status codes for resultZagruzki; the shown code assigns only NOT_DOWNLOAD, when a request
     * throws.
     */
    public static final int OK_DOWNLOAD = 0;
    public static final int NOT_DOWNLOAD = 1;

    public int resultZagruzki;

    /**
     * Event names sent to Firebase Analytics; the attempt name gets the retry count appended.
     */
    private static final String FIRE_MP_DOWNLOAD_ROUTE_ATTEMPT = "mpdratt";
    private static final String FIRE_MP_FULL_VERSION_QUERY = "mpqfull";
    private static final String FIRE_MP_FREE_VERSION_QUERY = "mpqfree";
    private String zapros;
    public String content = null;
    private Files myFiles;
    private SharedPreferences sp;
    private final FirebaseAnalytics mFirebaseAnalytics;
    private String log = "MyLog";
    private String mode = "";
    private int minTimeDelay = 3000; // мм сек это минимум, до которого добавися рандом
    private int stepTimeDelay = 5000; // мм сек
    /**
     * Route length in meters, summed by getPointArray; it stays 0 when no route was parsed, and
     * getDistance then falls back to a straight line.
     */
    public double distance = 0;
    public ArrayList<LatLng> PointArray;
    private LatLng startPoint;
    private LatLng finishPoint;


    /**
     * Blocks the calling thread for the HTTP request and for any random sleep between retries.
     */
    MapPointsV2(LatLng sPoint, LatLng fPoint, Context context) {
        myFiles = new Files(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences have defaults, so an unset preference means a road route in driving
        // mode.
        Boolean routeOnRoad = sp.getBoolean("RouteOnRoads", true);
        String routeType = sp.getString("RouteType", "1");

        if (routeType.equals(ROUTE_TYPE_WALKING))
            mode = "&mode=walking";

        startPoint = sPoint;
        finishPoint = fPoint;

        if (routeOnRoad) {
            // At most two downloads; the loop stops early when downloadRoute returns true. With
            // two over-limit replies attempt ends at 2, and content keeps the last reply.
            int attempt = 0;
            // retry with a random delay while the route request is over the query limit
            while (attempt < 2){
                if (downloadRoute()) break;
                int delayTime = getDelayTime();
                try {
                    TimeUnit.MILLISECONDS.sleep(delayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                attempt++;

            }
            // The event name carries the attempt count, 0 to 2, so a first-try success logs the
            // suffix 0.
            mFirebaseAnalytics.logEvent(FIRE_MP_DOWNLOAD_ROUTE_ATTEMPT + attempt, new Bundle());
            if (myFiles.getPurchaseState() == 1) {
                mFirebaseAnalytics.logEvent(FIRE_MP_FULL_VERSION_QUERY, new Bundle());
            } else {
                mFirebaseAnalytics.logEvent(FIRE_MP_FREE_VERSION_QUERY, new Bundle());
            }
            PointArray = new ArrayList<>();
            PointArray = getPointArray();

        } else {
            // Off-road mode is a straight segment: just the two endpoints, with no request and
            // distance left at 0.
            PointArray = new ArrayList<>();
            PointArray.add(sPoint);
            PointArray.add(fPoint);
        } // end route on Road
    }

    /**
     * Returns true when no retry is needed, either because the reply is not over the query limit
     * or because the request or JSON parsing threw. It returns false only for an OVER_QUERY_LIMIT
     * status.
     */
    private boolean downloadRoute() {

        String jsonContent = null;
        boolean NewAttempt = false;

        Boolean needSigned = false;

        zapros = "https://maps.google.com/maps/api/directions/json?origin=" + startPoint.latitude + "," + startPoint.longitude
                + "&destination=" + finishPoint.latitude + "," + finishPoint.longitude
                + "&sensor=false" + mode + "";
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(zapros);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            jsonContent = httpclient.execute(httppost, responseHandler);
            content = jsonContent;
            // A body that is not JSON makes isOverQueryLimit throw, which the catch below turns
            // into a true result.
            NewAttempt = !isOverQueryLimit(jsonContent);

        } catch (Exception e) {
            resultZagruzki = NOT_DOWNLOAD;
            NewAttempt = true;
            e.printStackTrace();
        } //Блок catch служит для обработки ошибок
        finally {
            // The connection manager is shut down on success and on failure, so each attempt gets
            // a fresh client.
            httpclient.getConnectionManager().shutdown();
        }
        return NewAttempt;
    }

    /**
     * Gives 3000 to 8000 ms; for example, a random value of 0.5 gives 3000 + round(2500.0) = 5500.
     */
    private int getDelayTime() {
        return minTimeDelay + (int) Math.round(Math.random() * stepTimeDelay);

    }

    public int getresultZagruzki()
    {
        return resultZagruzki;
    }

    public ArrayList<LatLng> getPoints()
    {
        return PointArray;
    }

    /**
     * The local copy shadows the field. When no route distance was summed, it returns the
     * straight-line distance in meters between the endpoints and leaves the field unchanged.
     */
    public double getDistance() {
        double distance = this.distance;
        if (distance == 0) {
            Location startLocation = new Location("test");
            startLocation.setLatitude(startPoint.latitude);
            startLocation.setLongitude(startPoint.longitude);
            Location endLocation = new Location("test");
            endLocation.setLatitude(finishPoint.latitude);
            endLocation.setLongitude(finishPoint.longitude);
            distance = endLocation.distanceTo(startLocation);
        }
        return distance;
    }

    /**
     * Straight-line distance rounded to whole meters, used for the gaps between the endpoints and
     * the decoded route.
     */
    private double calculateDistance(LatLng point1, LatLng point2) {
        Location startLocation = new Location("test");
        startLocation.setLatitude(point1.latitude);
        startLocation.setLongitude(point1.longitude);
        Location endLocation = new Location("test");
        endLocation.setLatitude(point2.latitude);
        endLocation.setLongitude(point2.longitude);
        return Math.round((double) endLocation.distanceTo(startLocation));
    }

    // ===================== decodedPOLY

    /**
     * Decodes an encoded path string into a sequence of LatLngs.
     */
    private List<LatLng> decodePoly(String encodedPath) {
        // Each coordinate is a signed delta from the previous one, scaled by 1E5 and packed into
        // 5-bit chunks carried in characters offset by 63.
        int len = encodedPath.length();

        final List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // A chunk of 0x20 or more sets the continuation bit, so the loop keeps reading.
                // For example, 'A' gives 65 - 63 = 2, which ends the value at 2.
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign. With result 2 (even) the delta is 1, or 0.00001 degrees;
            // with result 1 (odd) it is ~0 = -1.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // create new location
            double L = lat;
            double LN = lng;

            // lat and lng are running sums, so each point is the total of all deltas so far
            // divided by 1E5.
            LatLng p = new LatLng((L / 1E5), (LN / 1E5));
            path.add(p);
        }
        return path;
    }

    // non used now
    private boolean isOkDownload(String path) throws AuthenticationException, JSONException {
        if (path == null)
            return true;
        JSONObject jsonRoot = new JSONObject(path);
        String RouteStatus = jsonRoot.optString("status", "fallback");
        return false;
    }

    /**
     * Reads the top-level "status"; a missing status becomes "fallback", which does not match.
     * Input that is not JSON throws.
     */
    private boolean isOverQueryLimit(String path) throws AuthenticationException, JSONException {
        JSONObject jsonRoot = new JSONObject(path);
        String RouteStatus = jsonRoot.optString("status", "fallback");
        // You have exceeded your rate-limit for this API
        return RouteStatus.equals("OVER_QUERY_LIMIT");

    }

    /**
     * Turns the response into one Section per step, taken only from the first route and its first
     * leg.
     */
    private ArrayList<Section> parse(final JSONObject jo) throws AuthenticationException {

        ArrayList<Section> result = new ArrayList<>();
        try {
            JSONArray jRoutes = jo.optJSONArray("routes");
            // opt calls return null for missing keys, so an empty or missing "routes" array ends
            // in an exception that the catch handles.
            JSONArray jLegs = jRoutes.optJSONObject(0).optJSONArray("legs");
            JSONArray jSteps = jLegs.optJSONObject(0).optJSONArray("steps");

            for (int i = 0; i < jSteps.length(); i++) {
                JSONObject jStep = jSteps.optJSONObject(i);
                JSONObject jStartPoint = jStep.optJSONObject("start_location");
                JSONObject jEndPoint = jStep.optJSONObject("end_location");
                String encodedPoints = jStep.optJSONObject("polyline").optString("points");
                // The step's "distance.value", treated as meters when summed into the route
                // length.
                Double myDistance = jStep.optJSONObject("distance").optDouble("value");

                Location startLocation = new Location("");
                Location endLocation = new Location("");
                startLocation.setLatitude(jStartPoint.optDouble("lat"));
                startLocation.setLongitude(jStartPoint.optDouble("lng"));
                endLocation.setLatitude(jEndPoint.optDouble("lat"));
                endLocation.setLongitude(jEndPoint.optDouble("lng"));
                Section s = new Section(startLocation.getLatitude(),
                        startLocation.getLongitude(), endLocation.getLatitude(),
                        endLocation.getLongitude(), encodedPoints);
                s.setDistance(myDistance);
                result.add(s);
            }
        } catch (Exception e) {
            // Any failure while walking the JSON yields null, and the caller then falls back to
            // the two endpoints.
            result = null;
        }
        return result;
    }

    /**
     * One route step: its start and end coordinates, its encoded polyline and its distance.
     */
    public class Section {
        public double latitude1;

        public double longitude1;

        public double latitude2;

        public double longitude2;

        public String encodedPoints;
        /**
         * Stays 0 unless setDistance is called; parse always sets it from the step's distance
         * value.
         */
        private double distance = 0;

        Section(double latitude1, double longitude1, double latitude2,
                double longitude2, String encodedPoints) {
            this.latitude1 = latitude1;
            this.longitude1 = longitude1;
            this.latitude2 = latitude2;
            this.longitude2 = longitude2;
            this.encodedPoints = encodedPoints;
        }

        public void setDistance(double myDistance)
        {
            distance = myDistance;
        }

        public double getDistance()
        {
            return distance;
        }

    }

    /**
     * Builds the final path as startPoint, then the decoded step points, then finishPoint. As a
     * side effect it adds the step distances and the two end gaps to the distance field.
     */
    private ArrayList<LatLng> getPointArray() {

        ArrayList<LatLng> result = new ArrayList<>();
        // No response was stored, for example after a failed request, so the path is the straight
        // two-point segment.
        if (content == null) {
            result.add(startPoint);
            result.add(finishPoint);
            return result;
        }
        try {
            JSONObject jo = new JSONObject(content);
            ArrayList<Section> eps = parse(jo);

            if (eps == null) {
                result.add(startPoint);
                result.add(finishPoint);
                return result;
            }
            result.add(startPoint);

            // Steps are handled in response order, so their polylines join head to tail into one
            // path.
            for (Section section : eps) {
                List<LatLng> new_points =
                        decodePoly(section.encodedPoints);
                distance += section.getDistance();
// провереяем точки и убираем дубликаты

                for (LatLng p : new_points) {
                    if (result.size() == 0)
                        result.add(p);
                    else {
                        // Adjacent steps share an endpoint, so a point equal to the last added
                        // point is skipped; only consecutive duplicates are removed.
                        if ((p.latitude != result.get(result.size() - 1).latitude)
                                || (p.longitude != result.get(result.size() - 1).longitude)) {

                            result.add(p);
                        }
                    }
                }
            }
            // The user's points bracket the route, because the road route can start and end off
            // the exact tapped positions.
            result.add(finishPoint);
            // Adds the gap from startPoint to the first point after it, then the gap from the last
            // route point to finishPoint.
            distance += calculateDistance(result.get(0), result.get(1));// add start section
            distance += calculateDistance(result.get(result.size()-2), result.get(result.size()-1));// add finish section
        } catch (AuthenticationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


// ======================  The end

}
