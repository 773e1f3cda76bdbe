/*
 * Builds the list of points for a route between two positions, choosing the source from shared
 * preferences. The constructor does all the work. When road routing is off, PointArray is just
 * start and finish. Otherwise it first asks MapPointsV2, and if that yields exactly two points it
 * downloads a route from the yournavigation service and parses its GeoJSON. The working list
 * pointArray and the distance field are shared by the constructor, downloadRouteOpenMaps and
 * parseOpenStritMaps; getPoints and getDistance read the results afterwards. The Google Directions
 * helpers decode steps as MapPoints does and also sum per-step distances.
 */
package ru.obmeto.mocklocations;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obmeto.mocklocations.core2016.Logger;

public class MapPointsV1 {
    private static final String ROUTE_ON_ROADS ="RouteOnRoads" ;
    private static final String ROUTE_TYPE ="RouteType" ;
    /**
     * Values stored under RouteType. Only "2" changes the mode; any other value keeps the driving
     * mode.
     */
    static final String ROUTE_TYPE_DRIVING ="1" ;
    static final String ROUTE_TYPE_WALKING ="2" ;

    private LatLng startPoint;
    private LatLng finishPoint;

    public String otvet;
    public String content = null;
    private String zapros;
    /**
     * Starts at 0, which equals OK_DOWNLOAD. Only failure paths assign NOT_DOWNLOAD.
     */
    public int resultZagruzki; //Кодирует результат загрузки
    public static final int OK_DOWNLOAD = 0; //загрузка прошла нормально
    public static final int  NOT_DOWNLOAD= 1; //загрузить не получилось
    /**
     * Result returned by getPoints. Both constructor branches start it with startPoint and end it
     * with finishPoint.
     */
    public ArrayList<LatLng> PointArray;
    /**
     * Route length. Zero means none was obtained, and getDistance then substitutes the
     * straight-line distance.
     */
    public double distance=0.0;
    private SharedPreferences sp;
    private String log="MyLog";
    /**
     * Sent as the v parameter of the yournavigation request. It becomes bicycle when the walking
     * route type is chosen.
     */
    private String mode="motorcar"; //тип маршрута на машине
    /**
     * Together with stepTimeDelay this bounds getDelayTime.
     */
    private int minTimeDelay=3000; //минимальное время случайоной задержки
    private int stepTimeDelay=5000;//шаг генератора случайной задержки
    /**
     * Accumulates the fallback response body. Lines are appended to whatever the field already
     * holds.
     */
    private String openStrinMapKML="";
    private Files myFiles;
    private final FirebaseAnalytics mFirebaseAnalytics;

    private static final String FIRE_MP_FREE_VERSION_QUERY ="mpqfree";
    private static final String FIRE_MP_FULL_VERSION_QUERY ="mpqfull";
    private static final String FIRE_MP_DOWNLOAD_ROUTE_ATTEMPT ="mpdratt";

    /**
     * Working list filled either by MapPointsV2 or by the fallback parse. It is copied into
     * PointArray only when it holds more than two points.
     */
    private ArrayList<LatLng> pointArray= new ArrayList<>();;


    /**
     * All downloading happens here and runs synchronously, so construction blocks until the
     * requests finish.
     */
    MapPointsV1(LatLng startPoint, LatLng finishPoint, Context context) {
        myFiles = new Files(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);


        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Road routing defaults to on when the preference was never saved.
        Boolean routeOnRods= sp.getBoolean(ROUTE_ON_ROADS, true);
        String tipRoute =sp.getString(ROUTE_TYPE, ROUTE_TYPE_DRIVING);
        if(tipRoute.equals(ROUTE_TYPE_WALKING)){
            this.mode="bicycle";
        }
        this.startPoint =startPoint;
        this.finishPoint =finishPoint;

        if (routeOnRods){
            MapPointsV2 mapPointsV2 = new MapPointsV2(startPoint,finishPoint, context);
            pointArray=mapPointsV2.getPoints();
            distance=mapPointsV2.getDistance();
            // Exactly two points from MapPointsV2 counts as no road route, so the list and
            // distance are reset before the fallback download. Any other size keeps the
            // MapPointsV2 points and distance.
            if (pointArray.size()==2){

                pointArray= new ArrayList<LatLng>();
                distance=0.0;
                downloadRouteOpenMaps();
                if (pointArray.size()>2){
                    Logger.log("Отработал OpenStrit");
                    mFirebaseAnalytics.logEvent("route_open_street", new Bundle());
                }
            }else {
                Logger.log("Отработал Гугл");
                mFirebaseAnalytics.logEvent("route_google", new Bundle());
            }
            // For example, if the working list has 40 points, PointArray holds start, those 40,
            // then finish, 42 entries in all. With two or fewer, only start and finish are kept.
            PointArray = new ArrayList<LatLng>();
            PointArray.add(startPoint);
            Logger.log("this.getPointArrayOpenMaps().size()="+this.getPointArrayOpenMaps().size());
            if (this.getPointArrayOpenMaps().size()>2)
            {
                PointArray.addAll(getPointArrayOpenMaps());
            }
            PointArray.add(finishPoint);
            Logger.log("PointArray= "+PointArray);
        }
        else {
            PointArray = new ArrayList<LatLng>();
            PointArray.add(startPoint);
            PointArray.add(finishPoint);
        }

    }


    /**
     * Пытается загрузит маршрут с гугла
     *
     * @return true, если лимит запросов не превышен или загрузить не удалось
     */
    private boolean downloadRoute() {

        Boolean isOverLimit=false;
        zapros = "https://maps.google.com/maps/api/directions/json?origin=" + startPoint.latitude + ","
                + startPoint.longitude + "&destination=" + finishPoint.latitude + "," + finishPoint.longitude + "&sensor=false"+this.mode;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(zapros);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            content = httpClient.execute(httpPost, responseHandler);
            Logger.log( content);

            // Yields false only when the answer parses and carries OVER_QUERY_LIMIT. A body that
            // is not JSON throws into the catch, which sets NOT_DOWNLOAD and yields true.
            isOverLimit = !isOverQueryLimit(content);
        } catch (Exception e) {
            resultZagruzki = NOT_DOWNLOAD;
            isOverLimit=true;
            e.printStackTrace();

        }

        return isOverLimit;
    }


    /**
     * Пытается загрузит маршрут с openstreet maps
     *
     * @return всегда true
     */
    private boolean downloadRouteOpenMaps() {
        // Start goes in as flat/flon and finish as tlat/tlon, together with the current mode.
        // GeoJSON output and fast=1 are fixed.
        zapros="http://www.yournavigation.org/api/1.0/gosmore.php?format=geojson&" +
                "flat="+this.startPoint.latitude+"&" +
                "flon="+this.startPoint.longitude+"&" +
                "tlat="+this.finishPoint.latitude+"&" +
                "tlon="+this.finishPoint.longitude+"&" +
                "v="+this.mode+"&" +
                "fast=1&" +
                "layer=mapnik";



        try {
            DefaultHttpClient httpClientOpenMap = new DefaultHttpClient();
            HttpPost httpPostOpenMap = new HttpPost(zapros);
            // The raw response is read without a response handler, so the body is read and parsed
            // whatever the HTTP status.
            HttpResponse response = httpClientOpenMap.execute(httpPostOpenMap);
            InputStream in = response.getEntity().getContent();
            BufferedReader reader=new BufferedReader(new InputStreamReader(in));
            String line="";

            // readLine strips line breaks, so the stored body is the lines joined with no
            // separator.
            while((line=reader.readLine())!=null){
                openStrinMapKML +=line;

            }
            Logger.log(openStrinMapKML);
            pointArray=parseOpenStritMaps(this.openStrinMapKML);

            // pointArray is assigned before this status check of the fallback's own answer. An
            // exception from the check therefore keeps the parsed points and only sets
            // resultZagruzki to NOT_DOWNLOAD.
            isOverQueryLimit(openStrinMapKML);
            return true;

        } catch (Exception e) {
            // Any network, stream or parse failure lands here. If it occurs before the assignment
            // above, pointArray keeps the empty list the constructor just set.
            resultZagruzki = NOT_DOWNLOAD;
            e.printStackTrace();

        }
        return true;
    }

    private ArrayList<LatLng> getPointArrayOpenMaps(){
        return this.pointArray;
    }


    /**Парсит ответ openstreet в geojsone
     *
     * @param geoJson
     */
    private ArrayList<LatLng> parseOpenStritMaps(String geoJson) {
        ArrayList<LatLng>point =  new  ArrayList<LatLng>();
        try {
            JSONObject json = new JSONObject(geoJson);
            Logger.log("ответ JSON");

            // Each coordinates entry is a [longitude, latitude] pair, so index 1 becomes latitude
            // and index 0 longitude. For example, [37.6, 55.7] becomes LatLng(55.7, 37.6).
            JSONArray arrayCoordinats=json.optJSONArray("coordinates");
            Logger.log("coordinates загружены "+arrayCoordinats.length());
           for (int i=0;i<arrayCoordinats.length();i++){
               JSONArray coordinat = arrayCoordinats.getJSONArray(i);
               point.add(new LatLng(coordinat.getDouble(1),coordinat.getDouble(0)));
           }
            // The service's distance is multiplied by 1000, so 2.5 becomes 2500. If properties or
            // distance is missing, the JSONException leaves the field unchanged and the points
            // already added are still returned.
            distance=json.getJSONObject("properties").getDouble("distance");
            distance=distance*1000;
            Logger.log("distance="+distance);






        } catch (JSONException e) {

            // A body that is not JSON yields an empty list. A malformed coordinate entry stops the
            // loop but keeps the points read before it.
            e.printStackTrace();
            Logger.log("Пришел ответ не json");
        }

        Logger.log("Массив точек "+point);
        return point;
    }

    private int getDelayTime(){
        // Math.random is in [0, 1), so the rounded product lies in 0 to 5000 and the result in
        // 3000 to 8000 inclusive.
        return minTimeDelay+ (int)Math.round(Math.random()*stepTimeDelay);
    }

    public int getresultZagruzki(){
        return resultZagruzki;
    }

    public ArrayList<LatLng> getPoints(){

        return this.PointArray;
    }

    public double getDistance(){
        double distance = this.distance;
        // The straight line between start and finish in metres is used only when no route distance
        // was stored. The stored field itself is not changed.
        if (distance==0){
            Location startPointLocation = new Location("test");
            startPointLocation.setLatitude(startPoint.latitude);
            startPointLocation.setLongitude(startPoint.longitude);
            Location finishPointLocation = new Location("test");
            finishPointLocation.setLatitude((finishPoint.latitude));
            finishPointLocation.setLongitude(finishPoint.longitude);
            distance=finishPointLocation.distanceTo(startPointLocation);
        }
        return distance;
    }

    /**
     * Straight-line metres between two points, rounded to whole metres, so 152.6 becomes 153.
     */
    private double calculateDistance(LatLng pointFrom, LatLng pointTo){
        Location startPointLocation = new Location("test");
        startPointLocation.setLatitude(pointFrom.latitude);
        startPointLocation.setLongitude(pointFrom.longitude);
        Location finishPointLocation = new Location("test");
        finishPointLocation.setLatitude((pointTo.latitude));
        finishPointLocation.setLongitude(pointTo.longitude);
        return Math.round((double) finishPointLocation.distanceTo(startPointLocation));
    }

    /**
     * Same decoding as MapPoints.decodePoly. A character value minus 63 gives a chunk, bit 0x20
     * continues it, and an odd result is negative. For example, "A" decodes to +1 and "@" to -1,
     * in units of 1e-5 degrees added to the running total.
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();

        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;

                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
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
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }

    /**Пришел ли вообще ответ
     *
     * @param JSONResponse
     * @return true ответа нет,
     *         false ответ пришел
     * @throws AuthenticationException
     * @throws JSONException
     */
    private boolean isOkDownload(String JSONResponse) throws AuthenticationException, JSONException {
        if (JSONResponse==null)return true;
        // Any non-null string that parses as a JSON object gives false whatever it contains. A
        // string that is not JSON throws JSONException instead.
        JSONObject json = new JSONObject(JSONResponse);
        json.optString("status", "fallback");
        return false;
    }
    /**Пришел ли ответ без ошибки query limit
     *
     * @param JSONResponse
     * @return true приоел ответ с ошибкой query limit
     *         false ответ пришел без ошибки
     * @throws AuthenticationException
     * @throws JSONException
     */
    private boolean isOverQueryLimit(String JSONResponse) throws AuthenticationException, JSONException {
        boolean isOVER=false;
        JSONObject json = new JSONObject(JSONResponse);
        // A response with no status field reads as "fallback" and so counts as not over the limit.
        if (json.optString("status", "fallback").equals("OVER_QUERY_LIMIT"))
        {
            isOVER=true;
        }
        return isOVER;
    }

    /**
     * Works like MapPoints.parse but also stores each step's distance.value. A step without a
     * distance object throws, making the whole result null. A distance object without value gives
     * NaN, which then carries into the summed distance.
     */
    private ArrayList<Section> parse(final JSONObject json) throws AuthenticationException {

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
                JSONObject distance= step.optJSONObject("distance");
                Double distanceMeter = distance.optDouble("value");

                Location ll1 = new Location(""); //Создаём временную переменную для хранения предыдущей координаты ломаной
                ll1.setLatitude(start_location.optDouble("lat")); //Устанавливаем её широту
                ll1.setLongitude(start_location.optDouble("lng")); //Устанавливаем её долготу

                Location ll2 = new Location(""); //Создаём временную переменную для хранения следующей координаты ломаной
                ll2.setLatitude(end_location.optDouble("lat")); //Устанавливаем её широту
                ll2.setLongitude(end_location.optDouble("lng")); //Устанавливаем её долготу

                Section item = new Section(ll1.getLatitude(), ll1.getLongitude(), ll2.getLatitude(), ll2
                        .getLongitude(), points);
                item.setDistance(distanceMeter);


                arrayRes.add(item);
            }
        } catch (Exception e) {


            arrayRes = null;
        }
        return arrayRes;
    }


    /**
     * Adds a step length to the endpoints and polyline kept by MapPoints.Section. distance stays
     * 0.0 until setDistance is called.
     */
    public class Section {
        private double distance=0.0;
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

        public void setDistance(double distance){
this.distance=distance;
        }
        public double getDistance(){
            return this.distance;
        }

    }


    /**
     * Unlike MapPoints.getPointArray, the list is framed by startPoint and finishPoint. Step
     * distances are also added to the shared distance field on top of whatever it already held.
     */
    private ArrayList<LatLng> getPointArray(){
        ArrayList<LatLng> pointArray=new ArrayList<LatLng>();
        if (this.content==null)
        {
            pointArray.add(startPoint);
            pointArray.add(finishPoint);
            return pointArray;
        }

        try {

            JSONObject obj = new JSONObject(this.content);
            ArrayList<MapPointsV1.Section> sections = this.parse(obj);

            if (sections==null)
            {
                pointArray.add(startPoint);
                pointArray.add(finishPoint);
                return pointArray;
            }
            // Start goes in first, so decoded points are compared against it. A first decoded
            // point exactly equal to start is dropped.
            pointArray.add(startPoint);


            for (MapPointsV1.Section ciglo : sections) {
                List<LatLng> ll = this.decodePoly(ciglo.encodedPoints);
                double deltadistance=ciglo.getDistance();
                // Each step's distance is added to the field's current value.
                this.distance=this.distance+deltadistance;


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

            pointArray.add(finishPoint);
            // Adds the straight legs from start to the first decoded point and from the last
            // decoded point to finish. With points start, A, …, Z, finish, these are start→A and
            // Z→finish. With no decoded points the list is just start and finish, and both calls
            // measure that same pair.
            this.distance=this.distance+calculateDistance(pointArray.get(0), pointArray.get(1));
            this.distance=this.distance+calculateDistance(pointArray.get(pointArray.size()-2), pointArray.get(pointArray.size()-1));

        } catch (AuthenticationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            // A body that is not JSON throws before anything is added, so an empty list is
            // returned.
            e.printStackTrace();
        }
        return pointArray;
    }

}
