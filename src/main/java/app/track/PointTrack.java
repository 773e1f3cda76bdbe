/*
 * Wraps a list of GPX points and caches two figures about it. One is the summed GeoMath distance
 * between consecutive points; the other is the time from the first point to the last. Both are
 * computed once in the constructor. resampleByInterval rewrites every point's time in place
 * through setPointTime, which writes the time field by reflection, and then refreshes only the
 * duration.
 */
package app.track;

import io.ticofab.androidgpxparser.parser.domain.Point;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.joda.time.DateTime;

import ru.obmeto.mocklocations.GeoMath;

public class PointTrack {

    private long durationMillis;
    private double distanceMeters;
    private ArrayList<Point> points;

    /**
     * Keeps the caller's list object itself. The empty branch is needed because computeDuration
     * reads the last element and would fail on an empty list.
     */
    public PointTrack(ArrayList<Point> points) {
        if (!points.isEmpty()) {
            this.durationMillis = computeDuration(points);
            this.distanceMeters = computeDistance(points);
            this.points = points;
        } else {
            this.durationMillis = 0;
            this.distanceMeters = 0;
            this.points = points;
        }
    }

    private double computeDistance(ArrayList<Point> points) {
        int size = points.size();

        if (size == 0) {
            return 0;
        }

        double distance = 0;
        GeoMath geoMath = new GeoMath();
        Point prevPoint = points.get(0);
        // prevPoint starts as element 0 and so does the loop, so the first term measures the first
        // point against itself. Each later term adds the distance from one point to the next.
        for (Point point : points) {
            distance += geoMath.distanceBetween(prevPoint.getLatitude(), prevPoint.getLongitude(),
                    point.getLatitude(), point.getLongitude());
            prevPoint = point;
        }
        return distance;
    }

    private long computeDuration(ArrayList<Point> points) {
        Point lastPoint = points.get(points.size() - 1);
        Point firstPoint = points.get(0);

        // Only the two end points are checked; times in between are ignored. Example: a first time
        // of 1000 ms and a last time of 331000 ms gives 330000.
        if (firstPoint.getTime() == null || lastPoint.getTime() == null) {
            return 0;
        }

        return lastPoint.getTime().getMillis() - firstPoint.getTime().getMillis();
    }

    // Point has no setter for its time, so the private field is set by reflection.
    private Point setPointTime(Point point, DateTime time) {
        Field mTime = null;
        // Takes the first declared field whose name contains mTime. The point passed in is changed
        // and the same object is returned.
        for (Field field : Point.class.getDeclaredFields()) {
            if (field.getName().contains("mTime")) {
                mTime = field;
                break;
            }
        }
        mTime.setAccessible(true);

        try {
            mTime.set(point, time);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return point;
    }

    // Re-times the points: the first one gets the current time, each further one the previous
    // time plus the rounded distance divided by the given value.
    public void resampleByInterval(Float interval) {
        ArrayList<Point> newPoints = new ArrayList<>();
        GeoMath geoMath = new GeoMath();

        for (int i = 0; i < points.size(); i++) {
            if (!newPoints.isEmpty()) {
                Point gpsPoint1 = points.get(i);
                // The previous point's time was already rewritten in this loop, so times
                // accumulate from the start. Example: with interval 2 and a distance of 25, the
                // quotient 12.5 rounds to 13 seconds after the previous point.
                Point gpsPoint0 = newPoints.get(newPoints.size() - 1);
                double distance = geoMath.distanceBetween(gpsPoint0.getLatitude(),
                        gpsPoint0.getLongitude(),
                        gpsPoint1.getLatitude(),
                        gpsPoint1.getLongitude());
                DateTime pointTime = gpsPoint0.getTime().plusSeconds((int) Math.round(distance / interval));
                Point newPoint = setPointTime(gpsPoint1, pointTime);
                newPoints.add(newPoint);
            } else {
                // Reads the current clock, so two calls give different start times.
                DateTime startTime = new DateTime();
                newPoints.add(setPointTime(this.points.get(0), startTime));
            }
        }
        this.points = newPoints;
        // distanceMeters is kept because positions are unchanged. An empty track keeps 0.
        this.durationMillis = newPoints.isEmpty() ? 0 : computeDuration(newPoints);
    }

    public double getDistance() {
        return this.distanceMeters;
    }

    public long getDuration() {
        return durationMillis;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    /**
     * Looks only at the first point's time and returns false for an empty track.
     */
    public Boolean hasStartTime() {
        if (points.isEmpty() || points.get(0).getTime() == null) {
            return false;
        }
        return true;
    }
}
