/*
 * Checks GeoMath.bearing as compass degrees clockwise from north: due east is 90, due south 180,
 * due west 270 rather than -90, and two equal points give 0.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoMathTest {
    @Test
    public void bearingPointsEastSouthAndWest() {
        GeoMath geo = new GeoMath();
        assertEquals(90.0, geo.bearing(55.0, 37.0, 55.0, 37.5), 1e-6);
        assertEquals(180.0, geo.bearing(55.0, 37.0, 54.5, 37.0), 1e-6);
        assertEquals(270.0, geo.bearing(55.0, 37.0, 55.0, 36.5), 1e-6);
        assertEquals(0.0, geo.bearing(55.0, 37.0, 55.0, 37.0), 1e-6);
    }
}
