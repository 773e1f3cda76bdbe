/*
 * Holds the route MainActivity builds as an ordered list of segments, each tagged with the number
 * of the step file it belongs to. Segments whose number equals fileNumber make up the step being
 * drawn, and all others are stored steps; every getter for points, time and distance splits the
 * list on that test. load fills the helper from the Files buffer, addPoint and addSegment extend
 * the current step, and removeLastSegment undoes segments back across stored steps. The state is
 * Parcelable without its Context, which setContext must restore before load is called again.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.StepPoints;

/**
 * The route MainActivity builds: the steps already stored in the Files buffer (files "B0".."Bn",
 * read by load) and the segments of the step being drawn, which goes to file "B" +
 * getLastFileNumber(). Distances are in metres, times in milliseconds.
 */
public class PathHelper implements Parcelable {

    /** A point of the route with its stop time in minutes. */
    public static class MarkerInfo {
        private final LatLng position;
        private final double stopTime;

        public MarkerInfo(LatLng position, double stopTime) {
            this.position = position;
            this.stopTime = stopTime;
        }

        public LatLng getPosition() {
            return position;
        }

        public double getStopTime() {
            return stopTime;
        }
    }

    /** A stop of the route as RouteMapDrawer labels it. */
    public static class PathPoint extends MarkerInfo {
        public PathPoint(LatLng position, double stopTime) {
            super(position, stopTime);
        }

        public String getLabel() {
            // Concatenation gives the double's Java text, so a stop of 5 minutes is labelled
            // "5.0".
            return "" + getStopTime();
        }
    }

    /**
     * One piece of the route: its points, length in metres, time in milliseconds, and the step
     * file number that decides whether it is stored or being drawn.
     */
    private static class Segment {
        ArrayList<LatLng> points;
        double distance;
        long time;
        int fileNumber;

        Segment(ArrayList<LatLng> points, double distance, long time, int fileNumber) {
            this.points = points;
            this.distance = distance;
            this.time = time;
            this.fileNumber = fileNumber;
        }
    }

    private Context context;
    /**
     * First point of the whole route; null while the route is empty.
     */
    private LatLng beginPoint;
    /**
     * Number of the step being drawn: segments with this number belong to it, and the rest are
     * stored steps.
     */
    private int fileNumber;
    private ArrayList<Segment> segments = new ArrayList<>();
    /**
     * Points marked on the map: those passed to addPoint or taken from load, plus the end of each
     * segment; removeLastSegment drops the last one together with its segment.
     */
    private ArrayList<LatLng> markerPoints = new ArrayList<>();
    /**
     * Stops with their stop times, filled only by load: the route's begin point and the end of
     * each stored step.
     */
    private ArrayList<PathPoint> endPoints = new ArrayList<>();

    public PathHelper(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void clear() {
        beginPoint = null;
        // Number 0 makes the next step go to file B0.
        fileNumber = 0;
        segments.clear();
        markerPoints.clear();
        endPoints.clear();
    }

    /** Rebuilds the stored steps from the Files buffer; a new step goes to the next file. */
    public void load() {
        Files files = new Files(context);
        // Nothing is cleared first, so on a helper that already holds segments the stored steps
        // are appended after them.
        for (StepPoints step : files.loadBufferRoutes()) {
            // The file name minus its first "B" must be an integer, or parseInt throws
            // NumberFormatException: "B3" gives 3.
            int number = Integer.parseInt(step.nameFilePoints.replaceFirst("B", ""));
            // Only the first step supplies the route's begin point and its stop time.
            if (beginPoint == null) {
                beginPoint = step.beginPoint;
                markerPoints.add(step.beginPoint);
                endPoints.add(new PathPoint(step.beginPoint, step.beginStopTime));
            }
            segments.add(new Segment(files.loadPoints(step.nameFilePoints), step.distanceStep, step.timeStep, number));
            markerPoints.add(step.endPoint);
            endPoints.add(new PathPoint(step.endPoint, step.endStopTime));
            // The last step read decides the number: after steps B0 and B1 it becomes 2, so the
            // next step is drawn as file B2.
            fileNumber = number + 1;
        }
    }

    public void addPoint(LatLng point) {
        // Only the first point of an empty route becomes the begin point; later ones are only
        // marked.
        if (beginPoint == null) beginPoint = point;
        markerPoints.add(point);
    }

    public void addSegment(ArrayList<LatLng> points, double distance) {
        // A new segment has time 0 and joins the step being drawn; its points must not be empty,
        // since the last one is read as its end marker.
        segments.add(new Segment(points, distance, 0, fileNumber));
        markerPoints.add(points.get(points.size() - 1));
    }

    /** Drops the last segment; with none left it drops the start point. */
    public void removeLastSegment() {
        // With no segment left, the begin point goes too, so the whole route is reset.
        if (segments.isEmpty()) {
            clear();
            return;
        }
        Segment last = segments.remove(segments.size() - 1);
        markerPoints.remove(markerPoints.size() - 1);
        // Example: with stored steps B0 and B1 and nothing drawn, fileNumber is 2 and the removed
        // segment has number 1, so number 1 becomes the step being drawn and its end stop is
        // dropped.
        if (last.fileNumber != fileNumber) {
            // a stored step was removed: it is drawn again from its start
            fileNumber = last.fileNumber;
            endPoints.remove(endPoints.size() - 1);
        }
    }

    /** Points of the step being drawn. */
    public ArrayList<LatLng> getPathPoints() {
        ArrayList<LatLng> points = new ArrayList<>();
        // Segments are joined in the order they were added.
        for (Segment s : segments) if (s.fileNumber == fileNumber) points.addAll(s.points);
        return points;
    }

    /** Points of the stored steps. */
    public ArrayList<LatLng> getRoutePoints() {
        ArrayList<LatLng> points = new ArrayList<>();
        for (Segment s : segments) if (s.fileNumber != fileNumber) points.addAll(s.points);
        return points;
    }

    public ArrayList<LatLng> getLastSegment() {
        // Returns the segment's own list, so changing it changes the route; an empty route gives a
        // new empty list.
        return segments.isEmpty() ? new ArrayList<LatLng>() : segments.get(segments.size() - 1).points;
    }

    public ArrayList<LatLng> getMarkerPoints() {
        // A copy, so callers' changes do not reach the stored markers.
        return new ArrayList<>(markerPoints);
    }

    public ArrayList<PathPoint> getEndPoints() {
        // The live list, unlike getMarkerPoints.
        return endPoints;
    }

    public LatLng getBeginPoint() {
        return beginPoint;
    }

    public LatLng getLastPoint() {
        // Without segments this is the begin point, or null on an empty route.
        return segments.isEmpty() ? beginPoint : getLastSegment().get(getLastSegment().size() - 1);
    }

    public LatLng getEndPoint() {
        return getLastPoint();
    }

    public int getLastFileNumber() {
        return fileNumber;
    }

    public boolean isOnePoint() {
        // True after the first addPoint or after every segment has been removed; one more
        // removeLastSegment then clears the route.
        return beginPoint != null && segments.isEmpty();
    }

    /** Time of the stored steps. */
    public long getTime() {
        long time = 0;
        // Segments added by addSegment carry 0, so only steps read by load add time.
        for (Segment s : segments) if (s.fileNumber != fileNumber) time += s.time;
        return time;
    }

    /** Time of the step being drawn; it has none until SetPathActivity stores the step. */
    public long getLastTime() {
        long time = 0;
        for (Segment s : segments) if (s.fileNumber == fileNumber) time += s.time;
        return time;
    }

    /** Distance of the stored steps. */
    public double getDistance() {
        double distance = 0;
        for (Segment s : segments) if (s.fileNumber != fileNumber) distance += s.distance;
        return distance;
    }

    /** Distance of the step being drawn. */
    public double getLastDistance() {
        double distance = 0;
        for (Segment s : segments) if (s.fileNumber == fileNumber) distance += s.distance;
        return distance;
    }

    public double getAllDistance() {
        // Stored plus current distance, which is the length of every segment.
        return getDistance() + getLastDistance();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; Context is not in the
     * parcel and stays null until setContext.
     */
    protected PathHelper(Parcel in) {
        beginPoint = in.readParcelable(LatLng.class.getClassLoader());
        fileNumber = in.readInt();
        markerPoints = in.createTypedArrayList(LatLng.CREATOR);
        // A count precedes the segments, and Java evaluates the constructor's arguments left to
        // right, matching the written order of points, distance, time, number.
        for (int i = in.readInt(); i > 0; i--) {
            segments.add(new Segment(in.createTypedArrayList(LatLng.CREATOR), in.readDouble(), in.readLong(), in.readInt()));
        }
        // A second count precedes the end points, each read as position then stop time.
        for (int i = in.readInt(); i > 0; i--) {
            endPoints.add(new PathPoint((LatLng) in.readParcelable(LatLng.class.getClassLoader()), in.readDouble()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts a null begin point, which reads back as null.
        dest.writeParcelable(beginPoint, flags);
        dest.writeInt(fileNumber);
        dest.writeTypedList(markerPoints);
        dest.writeInt(segments.size());
        for (Segment s : segments) {
            dest.writeTypedList(s.points);
            dest.writeDouble(s.distance);
            dest.writeLong(s.time);
            dest.writeInt(s.fileNumber);
        }
        dest.writeInt(endPoints.size());
        for (PathPoint p : endPoints) {
            dest.writeParcelable(p.getPosition(), flags);
            dest.writeDouble(p.getStopTime());
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Creator<PathHelper> CREATOR = new Creator<PathHelper>() {
        @Override
        public PathHelper createFromParcel(Parcel in) {
            return new PathHelper(in);
        }

        @Override
        public PathHelper[] newArray(int size) {
            return new PathHelper[size];
        }
    };
}
