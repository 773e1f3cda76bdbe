/*
 * Reads GPX files with the androidgpxparser library and turns their points into map shapes.
 * importFile parses a file into a Gpx object, extractTrackPoints flattens it into one list of
 * points, and the polyline and marker builders convert that list into LatLng-based map options.
 * Track points take priority; waypoints are used only when no track holds any point.
 */
package ru.obmeto.mocklocations.core2016;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Point;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import ru.obmeto.mocklocations.provider.MyPolylineOptions;

public class GpxHelper {
    /**
     * Extensions accepted for import; only GPX is listed.
     */
    public static final String[] AVALIBLE_FORMATS = {".gpx"};
    private File saveFile;
    private File importedFile;

    public static Gpx importFile(File f) {
        // Stays null when opening or parsing throws, so callers must check for null before passing
        // the result to the extract methods.
        Gpx parsedGpx = null;
        GPXParser parser = new GPXParser();
        try {
            InputStream in = new FileInputStream(f);
            parsedGpx = parser.parse(in); // consider using a background thread
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        if (parsedGpx == null) {
            Logger.log("error parsing track");
        }
        return parsedGpx;
    }

    public static ArrayList<Point> extractTrackPoints(Gpx parseGpx) {
        Logger.log("GPX: " + parseGpx.toString());
        ArrayList<Point> result = new ArrayList<Point>();
        // Points keep file order: tracks, then the segments of each track, then the points of each
        // segment, all joined into one list with nothing marking where a segment ends.
        for (Track track : parseGpx.getTracks()) {
            for (TrackSegment segment : track.getTrackSegments()) {
                List<TrackPoint> trackPoints = segment.getTrackPoints();
                result.addAll(trackPoints);
            }
        }
        // Waypoints are a fallback only; a file with 120 track points and 3 waypoints yields a
        // list of 120.
        if (result.isEmpty()) {
            for (WayPoint p : parseGpx.getWayPoints()) {
                result.add(p);
            }
        }
        Logger.log("Result "+result.size());
        return result;

    }

    public static MyPolylineOptions extractPolyline(Gpx parseGpx) {
        return trackPointsToPolyline(extractTrackPoints(parseGpx));
    }

    /**
     * Each point becomes one vertex in list order; an empty list gives a polyline with no points.
     */
    public static MyPolylineOptions trackPointsToPolyline(List<Point> trackPoints) {
        MyPolylineOptions polylineOptions = new MyPolylineOptions();
        Iterator<Point> iterator = trackPoints.iterator();
        while (iterator.hasNext()) {
            Point point = iterator.next();
            polylineOptions.addPoints(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        return polylineOptions;
    }

     /**
      * One marker per extracted point, carrying only a position and no title.
      */
     public static ArrayList<MarkerOptions> extractMapPoints(Gpx parseGpx) {
        ArrayList<MarkerOptions> result = new ArrayList<MarkerOptions>();

        ArrayList<Point> extractTrackPoints = extractTrackPoints(parseGpx);

        for (Point point : extractTrackPoints) {
            MarkerOptions marker = new MarkerOptions().position(new LatLng(point.getLatitude(), point.getLongitude()));
            result.add(marker);
        }
        return result;
    }
}
