package ru.obmeto.mocklocations;

import com.google.android.gms.maps.model.LatLng;

/**
 * Spherical-earth helpers. CartesianPoint works in metres via earthRadius, while destination reads
 * its distance in kilometres.
 */
public class GeoMath {

    public double earthRadius = 6371000.0;


    /**
     * Returns a bearing in degrees from chord lengths. real_distance is the chord along the
     * meridian only, so acos(real_distance / distance) is the angle off the north-south line.
     * Identical points give 0, which avoids 0/0.
     */
    public double bearing(double lat1, double lon1, double lat2, double lon2) {
        double distance = distanceBetween(lat1, lon1, lat2, lon2);
        double real_distance = distanceBetween(lat1, lon1, lat2, lon1);
        double bearing;

        if (distance == 0) {
            bearing = 0;
        } else {
            bearing = Math.toDegrees(
                    Math.acos((real_distance / distance)));
            // Only the first matching quadrant applies.
            if (lat1 >= lat2 & lon1 >= lon2) {
                bearing = bearing + 180;
            } else if (lat1 >= lat2 & lon1 <= lon2) {
                bearing = 180 - bearing;
            } else if (lon1 >= lon2 & lat1 <= lat2) {
                bearing = 360 - bearing;
            }
        }


        return bearing;
    }


    /**
     * Writes the angle above the x-y plane to spherical[0] and the longitude to spherical[1],
     * matching toCartesian's order, and returns the radius.
     */
    double toSpherical(double[] cartesian, double[] spherical) {
        /*
         * Input is an array containing x,y,z
         * Output is an array containing
         *   phi,theta - the usual spherical angles
         *   r, in the same units as x,y,z.
         */
        double r = Math.hypot(cartesian[0], cartesian[1]);
        spherical[1] = Math.atan2(cartesian[1], cartesian[0]);
        spherical[0] = Math.atan2(cartesian[2], r);
        return Math.hypot(r, cartesian[2]);
    }

    /**
     * dy is latitude and dx is longitude, in degrees. The result is the straight chord in metres,
     * not the arc.
     */
    public double distanceBetween(double dy0, double dx0, double dy1, double dx1) {
        CartesianPoint cp0 = new CartesianPoint(dy0, dx0);
        CartesianPoint cp1 = new CartesianPoint(dy1, dx1);

        return distance(cp0, cp1);
    }

    public double distance(CartesianPoint pt0, CartesianPoint pt1) {
        return Math.sqrt(square(pt1.x - pt0.x) +
                square(pt1.y - pt0.y) +
                square(pt1.z - pt0.z));
    }


    public LatLng destination(LatLng globalPath, double bearing, double distance) {

        double global[] = new double[2];
        double newglobal[] = new double[2];


        global[0] = Math.toRadians(globalPath.latitude);
        global[1] = Math.toRadians(globalPath.longitude);

        bearing = Math.toRadians(bearing);
        // Kilometres to angular radians, for example 1 km gives about 0.000157 rad.
        distance = distance / 6371.0;  //radiant distance


        destinationVector(global, bearing, distance, newglobal);
        return new LatLng(Math.toDegrees(newglobal[0]), Math.toDegrees(newglobal[1]));
    }

    /**
     * Linear step in degree space. newDist is in metres against the chord, for example 50 of 200 m
     * gives 0.25. The x value holds latitude. A zero-length segment divides by zero.
     */
    public LatLng interpolate(double dy0, double x0, double dy1, double x1, double newDist) {

        CartesianPoint cp0 = new CartesianPoint(dy0, x0);
        CartesianPoint cp1 = new CartesianPoint(dy1, x1);

        double fractionalDistance = newDist / distance(cp0, cp1);

        double x = (dy1 - dy0) * fractionalDistance + dy0;
        double y = (x1 - x0) * fractionalDistance + x0;

        return new LatLng(x, y);
    }

    /**
     * Rotates v in place. axis must be 1 or 2, because Java's % keeps the sign and axis 0 gives
     * index -1.
     */
    void rotate(double[] v, double theta, int axis) {
        double w[] = new double[3];
        int a0 = (axis + 1) % 3;
        int a1 = (axis - 1) % 3;

        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);

        w[a0] = (costheta * v[a0]) + (sintheta * v[a1]);
        w[a1] = (-sintheta * v[a0]) + (costheta * v[a1]);
        v[a0] = w[a0];
        v[a1] = w[a1];
    }

    void toCartesian(double[] polar, double[] cartesian) {
        double cosphi = Math.cos(polar[0]);
        cartesian[2] = Math.sin(polar[0]);     // z
        cartesian[1] = cosphi * Math.sin(polar[1]);  // y
        cartesian[0] = cosphi * Math.cos(polar[1]);  // x
    }

    void destinationVector(double[] before, double bear, double dist, double[] after) {
        /*
         * Input: a starting point, a compass bearing and a distance (in radiant units)
         *   Output: the ending point on the great-circle path
         */
        double newsphere[] = new double[2];
        double source[] = new double[3];

        // Places the end point as if starting at the north pole. The y rotation then tilts it down
        // to the start latitude and the z rotation turns it to the start longitude, in that order.
        newsphere[0] = (Math.PI / 2) - dist;
        newsphere[1] = Math.PI - bear;
        toCartesian(newsphere, source);   // Argh. math works natively with rectangular coordinates
        rotate(source, before[0] - (Math.PI / 2), 1);
        rotate(source, -before[1], 2);
        toSpherical(source, after);
    }

    public double square(double x) {
        return x * x;
    }

    /**
     * The x, y, z values of a point in Cartesian space.
     */
    public class CartesianPoint {
        public double x, y, z;

        /**
         * dy is latitude and x0 is longitude, in degrees. The result is earth-centred x, y, z in
         * metres.
         */
        CartesianPoint(double dy, double x0) {
            double rlat = Math.toRadians(dy);  //get latitude
            double rlng = Math.toRadians(x0);  //get longitude
            double cos_lat = Math.cos(rlat);
            this.x = earthRadius * cos_lat * Math.cos(rlng);
            this.y = earthRadius * cos_lat * Math.sin(rlng);
            this.z = earthRadius * Math.sin(rlat);
        }
    }
}
