/*
 * Stores a named map point with a time value and converts it both to and from JSON through a
 * GsonWrapper and to and from a Parcel. The JSON constructor takes the name from its argument and
 * copies only position and time from the parsed text, so any name inside the JSON is dropped. The
 * Parcel order is name, then position, then time, and the Parcel constructor reads them back in
 * that same order.
 */
package ru.obmeto.mocklocations.models;

import json.GsonWrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class FavoritePoint implements Parcelable {
    private String name;
    private long currentTime;

    private LatLng latLng;
    public FavoritePoint(String name, LatLng latLng, long currentTime) {
        this.name = name;
        this.latLng = latLng;
        this.currentTime = currentTime;
    }

    public FavoritePoint(String name, String json) {
        GsonWrapper mGsonWrapper = new GsonWrapper();
        FavoritePoint fp = mGsonWrapper.getGson().fromJson(json, FavoritePoint.class);
        this.name = name;
        this.latLng = fp.getLatLng();
        this.currentTime = fp.getCurrentTime();
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getName() {
        return name;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Serialises all three fields, including name, even though the JSON constructor later replaces
     * that name with its own argument.
     */
    public String toJSON() {
        GsonWrapper mGsonWrapper = new GsonWrapper();
        return mGsonWrapper.getGson().toJson(this);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public FavoritePoint(Parcel input) {
            this.name = input.readString();
            // LatLng's class loader is passed so the nested Parcelable can be rebuilt. It pairs
            // with writeParcelable in writeToParcel, so the two must change together.
            this.latLng = input.readParcelable(LatLng.class.getClassLoader());
            this.currentTime = input.readLong();
    }

    @Override
    public void writeToParcel(Parcel pc, int flags) {
        pc.writeString(name);
        pc.writeParcelable(this.latLng, flags);
        pc.writeLong(this.getCurrentTime());
    }

    @Override
    public String toString() {
        return "FavoritePoint{" + "name='" + name + '\'' + ", latLng=" + latLng +'}';
    }

    public static final Creator CREATOR = new Creator(){
        public FavoritePoint createFromParcel(Parcel pc) {
            return new FavoritePoint(pc);
        }
        public FavoritePoint[] newArray(int size) {
            return new FavoritePoint[size];
        }
     };
}
