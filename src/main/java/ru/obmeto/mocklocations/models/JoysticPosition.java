/*
 * Holds a position as width and height percentages, both starting at 0.0, and passes it between
 * Android components as a Parcelable. writeToParcel writes width and then height, and the Parcel
 * constructor reads them in that order; swapping either side would swap the two values on arrival.
 */
package ru.obmeto.mocklocations.models;

import android.os.Parcel;
import android.os.Parcelable;

public class JoysticPosition implements Parcelable {

    private double widthPercent = 0.0;
    private double heightPercent = 0.0;

    public JoysticPosition() {

    }

    public JoysticPosition(double widthPercent, double heightPercent) {

        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;

    }

    public double getHeightPercent() {
        return heightPercent;
    }

    public double getWidthPercent() {
        return widthPercent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setHeightPercent(double heightPercent) {
        this.heightPercent = heightPercent;
    }

    public void setWidthPercent(double widthPercent) {
        this.widthPercent = widthPercent;
    }

    @Override
    public String toString() {
        return "JoysticPosition [widthPercent=" + widthPercent
                + ", heightPercent=" + heightPercent + "]";
    }

    // Записываем Поле в Parcel
    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeDouble(widthPercent);
        p.writeDouble(heightPercent);
    }
    // Конструктор, используя Parcel
    protected JoysticPosition(Parcel p) {
        widthPercent = p.readDouble();
        heightPercent = p.readDouble();
    }
    /**
     * Android looks up this static CREATOR field to rebuild instances. createFromParcel delegates
     * to the Parcel constructor, and newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<JoysticPosition> CREATOR =
            new Parcelable.Creator<JoysticPosition>() {
                public JoysticPosition createFromParcel(Parcel in) {
                    return new JoysticPosition(in);
                }
                public JoysticPosition[] newArray(int size) {
                    return new JoysticPosition[size];
                }
            };

}
