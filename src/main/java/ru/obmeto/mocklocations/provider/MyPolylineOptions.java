/*
 * Collects polyline points and a line width through chainable methods. It parcels the points as a
 * typed list of LatLng followed by the width as a float.
 */
package ru.obmeto.mocklocations.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class MyPolylineOptions  implements Parcelable {

    ArrayList<LatLng> points = new ArrayList<>();
    float width = 5;

    /**
     * Appends each given point in order. Duplicates are kept, and a call with no arguments leaves
     * the list unchanged.
     */
    public MyPolylineOptions addPoints(LatLng... pp) {
        for (LatLng p : pp) {
            points.add(p);
        }
        return this;
    }

    public MyPolylineOptions(){}

    public MyPolylineOptions addPointList(ArrayList<LatLng> pp) {
        points.addAll(pp);
        return this;
    }

    /**
     * Takes an int, so a fractional width such as 2.5 cannot be set here, although the field is a
     * float with a default of 5.
     */
    public MyPolylineOptions setWidth(int w) {
        width = w;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.points);
        dest.writeFloat(this.width);
    }

    protected MyPolylineOptions(Parcel in) {
        this.points = in.createTypedArrayList(LatLng.CREATOR);
        this.width = in.readFloat();
    }

    public static final Creator<MyPolylineOptions> CREATOR = new Creator<MyPolylineOptions>() {
        @Override
        public MyPolylineOptions createFromParcel(Parcel source) {
            return new MyPolylineOptions(source);
        }

        @Override
        public MyPolylineOptions[] newArray(int size) {
            return new MyPolylineOptions[size];
        }
    };
}
