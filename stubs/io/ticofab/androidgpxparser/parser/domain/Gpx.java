// Stand-in for io.ticofab.androidgpxparser (the GPX parser library), because no registry here serves it.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Gpx {
    private final List<Track> mTracks = new ArrayList<>();
    private final List<WayPoint> mWayPoints = new ArrayList<>();

    public List<Track> getTracks() { return mTracks; }

    public List<WayPoint> getWayPoints() { return mWayPoints; }
}
