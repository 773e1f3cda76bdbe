// Stand-in for io.ticofab.androidgpxparser (the GPX parser library), because no registry here serves it.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> mTrackPoints = new ArrayList<>();

    public List<TrackPoint> getTrackPoints() { return mTrackPoints; }
}
