/*
 * Fetches a Google Directions answer for a start and finish point and turns it into a list of map
 * points. The constructor sends the request at once and keeps the raw body in content, which stays
 * null when the request fails. getPointArray later parses that body with parse, which reduces the
 * first route's first leg to one Section per step. It then decodes each step's encoded polyline
 * with decodePoly into consecutive LatLng values, dropping exact repeats.
 */
package ru.obmeto.mocklocations;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPoints {
    private LatLng startPoint;
    private LatLng finishPoint;

    public String otvet;
    public String content = null;
    private String zapros;

    /**
     * The HTTP request runs synchronously inside the constructor, so construction blocks until the
     * call ends or fails.
     */
    MapPoints(LatLng startPoint, LatLng finishPoint) {
        this.startPoint =startPoint;
        this.finishPoint =finishPoint;

        zapros = "http://maps.google.com/maps/api/directions/json?origin="+startPoint.latitude+","+startPoint.longitude+"&destination="+finishPoint.latitude+","+finishPoint.longitude+"&sensor=false";


        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(zapros);
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string and throws for status codes of 300
            // and above, so content is set only for a successful response. Any failure leaves it
            // null, and getPointArray then returns just start and finish.
            content = httpClient.execute(httpPost, responseHandler);

        } catch (Exception e) {
            Log.d("MyLog", "Не удалось загрузить маршрут"+content);
            e.printStackTrace();

        }
    }



    /**
     * Decodes Google's encoded polyline format into a list of points. Each coordinate is stored as
     * the difference from the previous one, so lat and lng carry running totals across the whole
     * string.
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 is a 6-bit chunk. The low 5 bits carry data, least
                // significant group first, and bit 0x20 says another chunk follows.
                b = encoded.charAt(index++) - 63;

                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign. For example, result 2 gives +1, while result 1 gives
            // ~0, which is -1.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // The totals are in units of 1e-5 degrees, so an accumulated lat of 3850000 becomes
            // 38.5.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }


    /**
     * Only the first route and its first leg are read, and each step becomes one Section. A
     * missing routes, legs, steps or polyline object leaves a null that a later call dereferences.
     * The catch then turns the whole result into null rather than a partial list.
     */
    public ArrayList<Section> parse(final JSONObject json) throws AuthenticationException {

        ArrayList<Section> arrayRes = new ArrayList<Section>();
        try {
            JSONArray routes = json.optJSONArray("routes");
            JSONObject route = routes.optJSONObject(0);
            JSONArray legs = route.optJSONArray("legs");
            JSONObject leg = legs.optJSONObject(0);
            JSONArray steps = leg.optJSONArray("steps");

            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.optJSONObject(i);
                JSONObject start_location = step.optJSONObject("start_location");
                JSONObject end_location = step.optJSONObject("end_location");
                JSONObject polyline = step.optJSONObject("polyline");
                String points = polyline.optString("points");

                Location ll1 = new Location(""); //Создаём временную переменную для хранения предыдущей координаты ломаной
                ll1.setLatitude(start_location.optDouble("lat")); //Устанавливаем её широту
                ll1.setLongitude(start_location.optDouble("lng")); //Устанавливаем её долготу

                Location ll2 = new Location(""); //Создаём временную переменную для хранения следующей координаты ломаной
                ll2.setLatitude(end_location.optDouble("lat")); //Устанавливаем её широту
                ll2.setLongitude(end_location.optDouble("lng")); //Устанавливаем её долготу

                // Copying through Location keeps the values as read. A missing lat or lng arrives
                // here as NaN from optDouble.
                Section item = new Section(ll1.getLatitude(), ll1.getLongitude(), ll2.getLatitude(), ll2
                        .getLongitude(), points);

                arrayRes.add(item);
            }
        } catch (Exception e) {

            Log.d("MyLog", "Ошибка jsomn");
            arrayRes = null;
        }
        return arrayRes;
    }


    /**
     * Holder for one step's endpoints and encoded polyline. As an inner class, each instance keeps
     * a reference to its MapPoints.
     */
    public class Section {
        public double latitude1;
        public double longitude1;
        public double latitude2;
        public double longitude2;
        public String encodedPoints;

        Section(double latitude1, double longitude1, double latitude2, double longitude2, String encodedPoints) {
            this.latitude1 = latitude1;
            this.longitude1 = longitude1;
            this.latitude2 = latitude2;
            this.longitude2 = longitude2;
            this.encodedPoints = encodedPoints;
        }

    }


    /**
     * Returns only start and finish when nothing was downloaded, the body is not JSON or the JSON
     * has no usable route.
     * Otherwise it returns the decoded points without adding start or finish, so an empty steps
     * array yields an empty list.
     */
    protected ArrayList<LatLng> getPointArray(){
        ArrayList<LatLng> pointArray=new ArrayList<LatLng>();
        if (this.content==null)
        {
            pointArray.add(startPoint);
            pointArray.add(finishPoint);
            return pointArray;
        }

        try {

            JSONObject obj = new JSONObject(this.content);
            ArrayList<MapPoints.Section> sections = this.parse(obj);

            if (sections==null)
            {
                pointArray.add(startPoint);
                pointArray.add(finishPoint);
                return pointArray;
            }



            // Points of all steps are joined into one list in step order. A point exactly equal to
            // the last one added is dropped, so a step starting where the previous one ended
            // contributes that point once.
            for (MapPoints.Section ciglo : sections) {
                List<LatLng> ll = this.decodePoly(ciglo.encodedPoints);

                for (LatLng pointLatLang : ll) {
                     if (pointArray.size() == 0) {
                         pointArray.add(pointLatLang);
                     } else {
                        // Пропускаем точку, совпадающую с предыдущей
                        if (pointArray.get(pointArray.size()-1).latitude != pointLatLang.latitude||pointArray.get(pointArray.size()-1).longitude != pointLatLang.longitude){
                            pointArray.add(pointLatLang);
                         }
                     }

                 }


            }

        } catch (AuthenticationException e) {
            // Returns whatever points were collected before the exception.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            pointArray.add(startPoint);
            pointArray.add(finishPoint);
        }
        return pointArray;
    }

}
