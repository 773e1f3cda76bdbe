/*
 * Draws route data on a UniverseMap: numbered intermediate markers, a route polyline, single
 * coloured markers, and the stops of a built path with their stop times. The running pointNumber
 * gives intermediate markers consecutive numbers across calls and goes back to zero only in
 * clearMap, which also wipes the map.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.provider.MyMarkerOptions;
import ru.obmeto.mocklocations.provider.MyPolylineOptions;
import ru.obmeto.mocklocations.provider.UniverseMap;

//provides map helping
public class MapHelper {

    private final Context ct;
    private final UniverseMap map;

    /**
     * Incremented before use in drawIntermedateMarker, so the first marker is number 1.
     */
    private int pointNumber = 0;
    private ArrayList<LatLng> intermedatePoints =  new ArrayList<LatLng>();
    private ArrayList intermedateRoutes = new ArrayList();

    private ArrayList distance = new ArrayList();
    private ArrayList distanceAll = new ArrayList();
    private ArrayList<ArrayList<LatLng>> allPathRoutes = new ArrayList<ArrayList<LatLng>>();


    public MapHelper(UniverseMap map, Context ct) {
        this.map = map;
        this.ct = ct;
    }

    public void clearMap() {
        // The counter is reset even when there is no map to clear.
        pointNumber=0;
        if (map != null) {
            map.clear();
        }
    }


    public void drawIntermedateMarker(LatLng position) {
        pointNumber++;

        // The title joins the localized label, the running number and the coordinates at six
        // decimals, for example label + "3 (55.751244, 37.618423)".
        String title = ct.getResources().getString(R.string.point_number) + pointNumber + " ("
                +String.format("%.6f",position.latitude)+", "
                +String.format("%.6f",position.longitude)+ ")";

        // Intermediate markers use colour code 0 at half opacity and cannot be dragged.
        MyMarkerOptions intermedateMarker = new MyMarkerOptions().position(position).draggable(false).alpha(0.5f).iconColor(0).title(title);
        map.addMarker(intermedateMarker);
    }

    public void drawIntermedateMarker(ArrayList<LatLng> positions) {
        if (positions.isEmpty()){
            return;
        }
        for (LatLng position : positions) {
            drawIntermedateMarker(position);
        }
    }

    public void drawPath(ArrayList<LatLng> route) {
        // Null or empty routes draw nothing; otherwise one polyline of width 5 runs through all
        // points in order.
        if (route != null && !route.isEmpty()) {
            MyPolylineOptions rectLine = new MyPolylineOptions();
            rectLine.width(5);
            rectLine.addAll(route);
            map.addPolyline(rectLine);
        }
    }

    public void drawMarker(LatLng position,int color,String title) {
        MyMarkerOptions userMarkerPositon = new MyMarkerOptions();
        userMarkerPositon.alpha(0.8f).draggable(false);
        userMarkerPositon.position(position)
                .iconColor(color)
                .title(title);
        map.addMarker(userMarkerPositon);
    }

    public void drawBuiltMarkers(ArrayList<PathHelper.MarkerInfo> builtMarkers) {

        if (builtMarkers==null || builtMarkers.isEmpty()){
            return;
        }


        String stopString = ct.getResources().getString(R.string.time_stop);

               String minutString  = ct.getResources().getString(R.string.minuts);

        for (int i =0 ;i<builtMarkers.size();i++){

            // Colour codes are 3 for the first marker, 1 for the last and 2 in between; a single
            // marker is both first and last and gets 1, because the last check runs second.
            int iconColor = 2;
            if (i==0){
                iconColor = 3;
            }

            if (i==builtMarkers.size()-1){
                iconColor = 1;
            }

            // The title numbers stops from 1, then shows the localized stop label, the stop time
            // as text, the localized minutes label and the coordinates at six decimals.
            String title = (i+1)+") "+ stopString +" " + String.format(builtMarkers.get(i).getStopTime()+"", 2.0) + " " +minutString + " "
                    +"("
                    +String.format("%.6f",builtMarkers.get(i).getPosition().latitude)+", "
                    +String.format("%.6f",builtMarkers.get(i).getPosition().longitude)+ ")"
                    ;


            MyMarkerOptions mMarker = new MyMarkerOptions()
                    .position(builtMarkers.get(i).getPosition())
                    .draggable(false)
                    .alpha(0.8f).iconColor(iconColor)
                    .title(title);
            map.addMarker(mMarker);
        }

    }
}
