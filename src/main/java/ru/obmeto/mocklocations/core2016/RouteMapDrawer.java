/*
 * Draws point markers, stop markers and polylines on a map that may not be ready yet. Each drawing
 * call wraps its work in a one-argument function and passes it to whenMapReady. That method runs
 * the function at once if a MapManager is stored, or queues it otherwise. onMapReady stores the
 * map and replays the queue in order. pointCount is shared by clear and addPoint; it numbers point
 * markers 1, 2, 3 and so on until a clear resets it.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.provider.MapManager;
import ru.obmeto.mocklocations.provider.MyMarkerOptions;
import ru.obmeto.mocklocations.provider.MyPolylineOptions;

public final class RouteMapDrawer {

    private final ArrayList<LatLng> points = new ArrayList<>();
    private final ArrayList<?> markerList = new ArrayList<>();
    private final ArrayList<?> polylineList = new ArrayList<>();
    private final ArrayList<?> stopList = new ArrayList<>();
    private final ArrayList<ArrayList<LatLng>> segments = new ArrayList<>();
    private int pointCount;
    private final Context context;
    private MapManager map;
    /**
     * Holds the actions issued before a map arrives; onMapReady replays them and then empties it.
     */
    private List<Function1<MapManager, Unit>> pendingActions = new ArrayList<>();

    public RouteMapDrawer(Context ct) {
        super();
        context = ct;
    }

    /**
     * These static accessors let the local action classes read and update the drawer's context and
     * counter.
     */
    public static final Context getContext(RouteMapDrawer drawer) {
        return drawer.context;
    }

    public static final int getPointCount(RouteMapDrawer drawer) {
        return drawer.pointCount;
    }

    public static final void setPointCount(RouteMapDrawer drawer, int count) {
        drawer.pointCount = count;
    }

    // Runs the action now if the map is ready, otherwise queues it until onMapReady.
    private void whenMapReady(final Function1<? super MapManager, Unit> action) {

        // Wraps the caller's function so it can be stored in pendingActions as a Function1 over
        // MapManager; invoking it just forwards the map to the wrapped function.
        class QueuedAction extends Lambda implements Function1 {
            final Function1<MapManager, Unit> delegate;

            public QueuedAction(Function1<? super MapManager, Unit> delegate) {
                super(1);
                this.delegate = (Function1<MapManager, Unit>) delegate;
            }

            public final void applyMap(MapManager map) {
                delegate.invoke(map);
            }

            @Override
            public Object invoke(Object o) {
                applyMap((MapManager) o);
                return Unit.INSTANCE;
            }
        }


        MapManager readyMap = map;
        // map stays null until onMapReady, so everything issued before then waits in the queue.
        if (readyMap == null) {
            pendingActions.add(new QueuedAction(action));
        } else {
            action.invoke(readyMap);
        }
    }

    public final void clear() {

        class ClearAction extends Lambda implements Function1 {

            ClearAction() {
                super(1);
            }

            public final void apply(MapManager it) {
                // The counter resets when the action runs, not when clear is called. A clear
                // queued before the map is ready therefore resets numbering in order with the
                // queued addPoint calls.
                setPointCount(RouteMapDrawer.this, 0);
                it.clearOverlays();
            }

            @Override
            public Object invoke(Object o) {
                apply((MapManager) o);
                return Unit.INSTANCE;
            }

        }


        whenMapReady(new ClearAction());
    }

    public final void addStops(final ArrayList<PathHelper.PathPoint> stops) {
        class AddStopsAction extends Lambda implements Function1 {
            final ArrayList<PathHelper.PathPoint> stops;
            final RouteMapDrawer drawer;

            AddStopsAction(ArrayList<PathHelper.PathPoint> stops, RouteMapDrawer owner) {
                super(1);
                this.stops = stops;
                drawer = owner;
            }

            public final void drawStops(MapManager it) {
                ArrayList<PathHelper.PathPoint> stops = this.stops;
                if (stops == null || stops.isEmpty()) {
                    return;
                }
                String timeStop = getContext(drawer).getResources().getString(R.string.time_stop);
                String minutes = getContext(drawer).getResources().getString(R.string.minuts);

                int i = 0;
                for (int size = stops.size(); i < size; ++i) {
                    // The z-index orders the stops: first 3, middle 2, last 1, so three stops get
                    // 3, 2 and 1. A single stop gets 1, because the last-stop check runs after the
                    // first-stop check.
                    int z = 2;
                    if (i == 0) {
                        z = 3;
                    }
                    if (i == stops.size() - 1) {
                        z = 1;
                    }
                    MyMarkerOptions options = new MyMarkerOptions().setPosition(stops.get(i).getPosition()).setDraggable(false).setAlpha(0.8F).setZIndex(z);
                    StringBuilder binding = new StringBuilder();
                    binding.append(stops.get(i).getLabel());
                    // The stop label is used as a format pattern with 2.0 as its only argument, so
                    // a label such as "%.1f" yields "2.0", and a label with no specifier passes
                    // through unchanged.
                    String time = String.format(binding.toString(), 2.0D);
                    // The default locale is used, so the decimal separator can be a comma.
                    String lat = String.format("%.6f", stops.get(i).getPosition().latitude);
                    String lng = String.format("%.6f", stops.get(i).getPosition().longitude);
                    // i + 1 is added as a number before the string joins begin, so the first
                    // stop's title starts with "1) ".
                    it.addMarker(options.setTitle(i + 1 + ") " + timeStop + " " + time + " " + minutes + " (" + lat + ", " + lng + ")"));
                }
            }

            @Override
            public Object invoke(Object o) {
                drawStops((MapManager) o);
                return Unit.INSTANCE;
            }
        }
        whenMapReady(new AddStopsAction(stops, this));
    }


    public final void addPoint(final LatLng point) {

        class AddPointAction extends Lambda implements Function1 {

            AddPointAction() {
                super(1);
            }

            public final void apply(MapManager it) {
                RouteMapDrawer drawer = RouteMapDrawer.this;
                // The counter goes up when the action runs, so the first point drawn after a reset
                // is titled 1.
                drawer.pointCount++;
                String pointLabel = getContext(drawer).getResources().getString(R.string.point_number);
                String lat = String.format("%.6f", point.latitude);
                String lng = String.format("%.6f", point.longitude);
                String title = pointLabel + drawer.pointCount + " (" + lat + ", " + lng + ")";

                // The lower alpha and z-index 0 keep point markers beneath the stop markers, whose
                // z-index is 1 to 3.
                MyMarkerOptions options = new MyMarkerOptions().setPosition(point).setDraggable(false).setAlpha(0.5F).setZIndex(0).setTitle(title);
                it.addMarker(options);
            }

            @Override
            public Object invoke(Object o) {
                apply((MapManager) o);
                return Unit.INSTANCE;
            }
        }
        whenMapReady(new AddPointAction());
    }

    public final void addPoints(ArrayList<LatLng> newPoints) {
        if (newPoints.isEmpty()) {
            return;
        }
        // Each point gets its own action, so markers are numbered in list order whether drawn now
        // or replayed later.
        for (final LatLng p : newPoints) {
            addPoint(p);
        }
    }

    public final void addPolyline(ArrayList<LatLng> line) {

        class AddPolylineAction extends Lambda implements Function1 {

            final ArrayList<LatLng> line;

            public AddPolylineAction(ArrayList<LatLng> line) {
                super(1);
                this.line = line;
            }

            public final void drawPolyline(MapManager it) {
                ArrayList<LatLng> line = this.line;
                // A null or empty line draws nothing; otherwise the whole list becomes one
                // polyline of width 5.
                if (line == null || line.isEmpty()) {
                    return;
                }

                MyPolylineOptions options = new MyPolylineOptions();
                options.setWidth(5);
                options.addPointList(this.line);
                it.addPolyline(options);
            }

            @Override
            public Object invoke(Object o) {
                drawPolyline((MapManager) o);
                return Unit.INSTANCE;
            }
        }


        whenMapReady(new AddPolylineAction(line));
    }

    /**
     * The map is stored before the queue is replayed, so calls made from now on draw immediately.
     * Queued actions run in the order they were added, once: a later map does not get them again.
     */
    public final void onMapReady(MapManager m) {
        map = m;
        for (Function1<MapManager, Unit> item : pendingActions) {
            item.invoke(map);
        }
        pendingActions.clear();
    }

}
