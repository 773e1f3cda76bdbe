/*
 * Checks that a track built from an empty list reports no start time and, after resampling at
 * interval 10, has zero duration and no points.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;

/** A GPX file without points gives an empty track, which the playback screen still times and draws. */
public class PointTrackTest {
    @Test
    public void anEmptyTrackHasNoStartTimeAndResamplesToNothing() {
        PointTrack track = new PointTrack(new ArrayList<>());
        assertFalse(track.hasStartTime());
        // Resampling must complete on zero points.
        track.resampleByInterval(10f);
        assertEquals(0, track.getDuration());
        assertEquals(0, track.getPoints().size());
    }
}
