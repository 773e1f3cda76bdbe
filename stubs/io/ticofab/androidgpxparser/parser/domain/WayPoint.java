// Stand-in for io.ticofab.androidgpxparser (the GPX parser library), because no registry here serves it.
package io.ticofab.androidgpxparser.parser.domain;

public class WayPoint extends Point {
    WayPoint(Builder builder) { super(builder); }

    public static class Builder extends Point.Builder {
        @Override
        public WayPoint build() { return new WayPoint(this); }
    }
}
