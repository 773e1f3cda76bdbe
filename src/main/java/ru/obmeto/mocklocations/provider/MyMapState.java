/*
 * Bundles map contents, meaning lists of marker and polyline options plus a camera target, bearing
 * and zoom, so they travel as one Parcelable. The fields are public and are replaced wholesale
 * when read back, and the Parcel constructor must follow the write order exactly.
 */
package ru.obmeto.mocklocations.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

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
        // Markers, polylines, then the camera, which restoreMapState moves to.
        dest.writeTypedList(markers);
        dest.writeTypedList(polylines);
        dest.writeParcelable(settings.target, flags);
        dest.writeFloat(settings.bearing);
        dest.writeFloat(settings.zoom);
    }

    public MyMapState() {
    }

    protected MyMapState(Parcel in) {
        markers = in.createTypedArrayList(MyMarkerOptions.CREATOR);
        polylines = in.createTypedArrayList(MyPolylineOptions.CREATOR);
        // settings keeps the instance created by its field initialiser, and only its target,
        // bearing and zoom are read into it. These are the only three CameraPosition2 fields this
        // Parcel format carries.
        settings.target = in.readParcelable(LatLng.class.getClassLoader());
        settings.bearing = in.readFloat();
        settings.zoom = in.readFloat();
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
