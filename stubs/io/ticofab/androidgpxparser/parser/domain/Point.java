// Stand-in for io.ticofab.androidgpxparser (the GPX parser library), because no registry here serves it.
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

/** A GPX point; mTime is a plain field because app.track.PointTrack sets it by reflection. */
public class Point {
    private final Double mLatitude;
    private final Double mLongitude;
    private final Double mElevation;
    private DateTime mTime;
    private final String mName;

    Point(Builder builder) {
        mLatitude = builder.latitude;
        mLongitude = builder.longitude;
        mElevation = builder.elevation;
        mTime = builder.time;
        mName = builder.name;
    }

    public Double getLatitude() { return mLatitude; }

    public Double getLongitude() { return mLongitude; }

    public Double getElevation() { return mElevation; }

    public DateTime getTime() { return mTime; }

    public String getName() { return mName; }

    public static abstract class Builder {
        private Double latitude;
        private Double longitude;
        private Double elevation;
        private DateTime time;
        private String name;

        public Builder setLatitude(Double latitude) { this.latitude = latitude; return this; }

        public Builder setLongitude(Double longitude) { this.longitude = longitude; return this; }

        public Builder setElevation(Double elevation) { this.elevation = elevation; return this; }

        public Builder setTime(DateTime time) { this.time = time; return this; }

        public Builder setName(String name) { this.name = name; return this; }

        public abstract Point build();
    }
}
