/*
 * Turns a JSON configuration string into a list of server areas. Each area pairs its polygons,
 * read from a GeoJSON-style feature collection under "extentPoly", with the servers under
 * "servers", which Gson deserializes. A JSONException stops parsing but is caught, so the areas
 * added before it stay in the list. An area is added only after its polygons and all its servers
 * have been read.
 */
package ru.obmeto.mocklocations.core2016;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OsrmServerSettings {

    /**
     * Empty rather than null when the root object or its "areaServersArray" cannot be read.
     */
    public ArrayList<ServerArea> areas;


    public OsrmServerSettings (String osrmParameters) {
        Gson gson=new GsonBuilder().create();
        areas= new ArrayList<>();
        try {
            JSONObject rootJSONObject = new JSONObject(osrmParameters);
            JSONArray arr=rootJSONObject.getJSONArray("areaServersArray");
            for (int i=0;i<arr.length();i++) {
                ServerArea serverArea = new ServerArea();

                JSONObject areaObject=arr.getJSONObject(i);
                JSONObject extentPolyJsonObject=areaObject.getJSONObject("extentPoly");
                serverArea.extentPolygons = OsrmServerSettings.parseExtentPolygons(extentPolyJsonObject);

                JSONArray serverArray = areaObject.getJSONArray("servers");
                for (int j = 0; j < serverArray.length(); j++) {
                    Server server=gson.fromJson(serverArray.getJSONObject(j).toString(), Server.class);
                    // The list is created lazily, so an area whose "servers" array is empty keeps
                    // null, and callers of getServers must allow for that.
                    if (serverArea.servers == null)
                        serverArea.servers = new ArrayList<>();
                    serverArea.servers.add(server);
                }
                areas.add(serverArea);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ring 0 of each feature's coordinates is read. Each point is stored as [lng, lat] and is
     * swapped into LatLng(lat, lng), so [30.3, 59.9] becomes LatLng(59.9, 30.3). On a
     * JSONException, the polygons already read are returned.
     */
    public static ArrayList<ArrayList<LatLng>> parseExtentPolygons(JSONObject obj) {
        ArrayList<ArrayList<LatLng>> extentPolygons= new ArrayList<>();
        JSONArray featuresArray;
        try {
            featuresArray = obj.optJSONArray("features");

            for (int i = 0; i < featuresArray.length(); i++) {

                ArrayList<LatLng> polygon=new ArrayList<>();
                JSONArray pnts=featuresArray.getJSONObject(i).getJSONObject("geometry").optJSONArray("coordinates").getJSONArray(0);
                int len=pnts.length();
                for (int j = 0; j <len ; j++) {
                    JSONArray pnt=pnts.getJSONArray(j);              //lng   lat  in  jsonarray
                    polygon.add(new LatLng(pnt.getDouble(1),pnt.getDouble(0)));
                }
                extentPolygons.add(polygon);
            }
        }
        catch (JSONException eJSON){
            Logger.log("jsonError");
            eJSON.printStackTrace();
        }
        return extentPolygons;
    }

    /**
     * Its fields are filled only by the enclosing class's constructor, which can reach them
     * despite being private.
     */
    public static class ServerArea {
        private ArrayList<ArrayList<LatLng>> extentPolygons;
        private ArrayList<Server> servers;

        public ArrayList<ArrayList<LatLng>> getExtentPolygons() {
            return extentPolygons;
        }

        public ArrayList<Server> getServers() {
            return servers;
        }
    }
    /**
     * Gson fills these fields by matching JSON keys to their exact names. A missing timeoutInMs
     * stays 0, and a missing weight stays null.
     */
    public static class Server {
     String name;
     String port;
     int timeoutInMs;
     Double weight;
     String adress;

    }


    public ArrayList<ServerArea> getAreas() {
        return areas;
    }
}
