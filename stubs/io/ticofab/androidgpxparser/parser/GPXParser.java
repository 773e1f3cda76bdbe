// Stand-in for io.ticofab.androidgpxparser (the GPX parser library), because no registry here serves it.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Point;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/** Reads tracks (trk/trkseg/trkpt) and waypoints (wpt) with lat, lon, ele, time and name. */
public class GPXParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            Gpx gpx = new Gpx();
            TrackSegment segment = null;
            Point.Builder point = null;
            String text = "";
            // Skips routes (rte), metadata and extensions, which the library parses.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    if (name.equals("trk")) {
                        gpx.getTracks().add(new Track());
                    } else if (name.equals("trkseg") && !gpx.getTracks().isEmpty()) {
                        segment = new TrackSegment();
                        gpx.getTracks().get(gpx.getTracks().size() - 1).getTrackSegments().add(segment);
                    } else if (name.equals("trkpt") || name.equals("wpt")) {
                        point = name.equals("wpt") ? new WayPoint.Builder() : new TrackPoint.Builder();
                        point.setLatitude(Double.valueOf(parser.getAttributeValue(null, "lat")));
                        point.setLongitude(Double.valueOf(parser.getAttributeValue(null, "lon")));
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG && point != null) {
                    if (name.equals("ele")) {
                        point.setElevation(Double.valueOf(text));
                    } else if (name.equals("time")) {
                        point.setTime(ISODateTimeFormat.dateTimeParser().parseDateTime(text));
                    } else if (name.equals("name")) {
                        point.setName(text);
                    } else if (name.equals("trkpt")) {
                        if (segment != null) segment.getTrackPoints().add((TrackPoint) point.build());
                        point = null;
                    } else if (name.equals("wpt")) {
                        gpx.getWayPoints().add((WayPoint) point.build());
                        point = null;
                    }
                }
            }
            return gpx;
        } finally {
            in.close();
        }
    }
}
