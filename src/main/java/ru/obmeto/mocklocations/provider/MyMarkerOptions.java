/*
 * Describes a map marker through setters that each return this, so calls can be chained. It copies
 * position, draggable flag, alpha, z-index and title into a Parcel and back in that fixed order.
 * The reading constructor must follow writeToParcel byte for byte, including the null markers used
 * for draggable and alpha.
 */
package ru.obmeto.mocklocations.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class MyMarkerOptions  implements Parcelable {

    /**
     * Defaults are position 0,0, not draggable, fully opaque, z-index 0 and an empty title. Boxed
     * Boolean and Float allow null, and the Parcel format keeps that null.
     */
    LatLng position = new LatLng(0,0);
    Boolean draggable = false;
    Float alpha = 1.0f;
    int zIndex = 0;
    String title = "";

    public MyMarkerOptions() {
    }

    public MyMarkerOptions setAlpha(Float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MyMarkerOptions setDraggable(Boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public Float getAlpha() {
        return alpha;
    }

    public int getZIndex() {
        return zIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public MyMarkerOptions setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public Boolean getDraggable() {
        return draggable;
    }

    public MyMarkerOptions setPosition(LatLng position) {
        this.position = position;
        return this;
    }

    public MyMarkerOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    // The core2025 map's marker details (not parcelled).
    String snippet = "";
    boolean infoWindowShown = false;
    String tag = "";

    public MyMarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MyMarkerOptions showInfoWindow(boolean shown) {
        this.infoWindowShown = shown;
        return this;
    }

    public MyMarkerOptions tag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.position, flags);
        // draggable is packed into one byte: 0 for null, 1 for true, 2 for false. On reading, 0
        // becomes null and any other byte is compared with 1, so 2 reads back as false.
        dest.writeByte(this.draggable == null ? (byte) 0 : this.draggable ? (byte) 1 : (byte) 2);
        // alpha is written as a presence byte, followed by the float only when it is non-null. A
        // null alpha therefore takes one byte and reads back as null.
        if (this.alpha == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(this.alpha);
        }
        dest.writeInt(this.zIndex);
        dest.writeString(this.title);
    }

    protected MyMarkerOptions(Parcel in) {
        this.position = in.readParcelable(LatLng.class.getClassLoader());
        byte tmpDraggable = in.readByte();
        this.draggable = tmpDraggable == 0 ? null : tmpDraggable == 1;
        if (in.readByte() == 0) {
            this.alpha = null;
        } else {
            this.alpha = in.readFloat();
        }
        this.zIndex = in.readInt();
        this.title = in.readString();
    }

    public static final Creator<MyMarkerOptions> CREATOR = new Creator<MyMarkerOptions>() {
        @Override
        public MyMarkerOptions createFromParcel(Parcel source) {
            return new MyMarkerOptions(source);
        }

        @Override
        public MyMarkerOptions[] newArray(int size) {
            return new MyMarkerOptions[size];
        }
    };
}
