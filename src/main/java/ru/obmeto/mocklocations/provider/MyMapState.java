package ru.obmeto.mocklocations.provider;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import map.CameraPosition2;

public class MyMapState implements Parcelable {

    public ArrayList<MyMarkerOptions> markers = new ArrayList<>();
    public ArrayList<MyPolylineOptions> polylines = new ArrayList<>();
    public CameraPosition2 settings = new CameraPosition2();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only markers then polylines are parcelled. settings is not, so a restored state keeps
        // the default CameraPosition2 from its field initializer.
        dest.writeTypedList(markers);
        dest.writeTypedList(polylines);
    }

    public MyMapState() {
    }

    protected MyMapState(Parcel in) {
        // createTypedArrayList gives null when a null list was written, so markers or polylines
        // can come back null.
        markers = in.createTypedArrayList(MyMarkerOptions.CREATOR);
        polylines = in.createTypedArrayList(MyPolylineOptions.CREATOR);
    }

    public static final Parcelable.Creator<MyMapState> CREATOR = new Parcelable.Creator<MyMapState>() {
        @Override
        public MyMapState createFromParcel(Parcel source) {
            return new MyMapState(source);
        }

        @Override
        public MyMapState[] newArray(int size) {
            return new MyMapState[size];
        }
    };
}
