package ru.obmeto.mocklocations;

public class Vector3D {
    private double x = 0;
    private double y = 0;
    private double z = 0;

    public Vector3D() {
    }

    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Same quadrant folding as GeoMath.bearing, in degrees. Coincident points give 0/0, which is
     * NaN.
     */
    private double angleTo(double x1, double y1, double x2, double y2) {

        double distance = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        double angle = Math.toDegrees(
                Math.acos(Math.abs(x2 - x1) / distance));
        if (x1 >= x2 & y1 >= y2) {
            angle = angle + 180;
        }
        if (x1 >= x2 & y1 <= y2) {
            angle = 180 - angle;
        }
        if (y1 >= y2 & x1 <= x2) {
            angle = 360 - angle;
        }

        return angle;
    }

    private double square(double x) {
        return Math.pow(x, 2);
    }

    /**
     * Handles two axis-aligned cases directly. Otherwise it shifts angleTo by 90 and wraps the
     * result into [0, 360).
     */
    public double bearingTo(Vector3D pt) {

        if (x == pt.x && y > pt.y) {
            return 0;
        }
        if (x > pt.x && y == pt.y) {
            return 270;
        }
        double bearing = angleTo(x, y, pt.x, pt.y) + 90;

        if (bearing >= 360) {
            bearing -= 360;
        }
        return bearing;
    }

    public double azimuth() {
        // Degrees clockwise from +y, folded to 0..360 when x is negative. A zero x and y gives
        // NaN.
        double angle = Math.toDegrees(Math.acos(y / Math.sqrt(square(x) + square(y))));

        if (x < 0) {
            angle = 360 - angle;
        }

        return angle;
    }

    /**
     * Ignores z, so this distance and length are planar.
     */
    public double distanceTo(Vector3D pt0) {
        return Math.sqrt(
                Math.pow(this.getX() - pt0.getX(), 2) +
                        Math.pow(this.getY() - pt0.getY(), 2));
    }

    public double length() {
        Vector3D startingPoint = new Vector3D();
        return distanceTo(startingPoint);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void negate() {
        x *= -1;
        y *= -1;
        z *= -1;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "Point [x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}//Vector3D
