// Stand-in for io.ticofab.androidgpxparser (the GPX parser library), because no registry here serves it.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Track {
    private final List<TrackSegment> mTrackSegments = new ArrayList<>();

    public List<TrackSegment> getTrackSegments() { return mTrackSegments; }
}
