/*
 * Holds an azimuth and a speed value and passes them between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the two doubles in the same order, azimuth
 * first.
 */
package ru.obmeto.mocklocations.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Control implements Parcelable {

    private double azimuth = 0.0d;
    private double percentSpeed = 0.0d;

    public  Control() {

    }

    public Control(double azimuth, double percentSpeed) {
        this.azimuth = azimuth;
        this.percentSpeed = percentSpeed;
    }

    /**
     * Values below 0.1 are reported as zero, so a stored 0.05 gives 0.0, while 0.1 and above pass
     * through unchanged. The field keeps the raw value, and toString and writeToParcel both use
     * that raw value.
     */
    public double getPercentSpeed() {

        if (percentSpeed < 0.1) {
            return 0.0;
        }
        return percentSpeed;

    }

    public double getAzimuth() {
        return azimuth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    public void setPercentSpeed(double percentSpeed) {
        this.percentSpeed = percentSpeed;
    }

    @Override
    public String toString() {
        return "Control [azimuth=" + azimuth + ", percentSpeed="
                + percentSpeed + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(azimuth);
        dest.writeDouble(percentSpeed);
    }

    protected Control(Parcel in) {
        azimuth = in.readDouble();
        percentSpeed = in.readDouble();
    }

    public static final Creator<Control> CREATOR = new Creator<Control>() {
        @Override
        public Control createFromParcel(Parcel in) {
            return new Control(in);
        }

        @Override
        public Control[] newArray(int size) {
            return new Control[size];
        }
    };
}
