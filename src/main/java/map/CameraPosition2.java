/*
 * Holds a mutable map camera state of target point, bearing and zoom, starting at latitude and
 * longitude zero with no rotation or zoom.
 */
package map;

import com.google.android.gms.maps.model.LatLng;

public class CameraPosition2
{
    public LatLng target;
    public float bearing;
    public float zoom;

    public CameraPosition2()
    {
        target = new LatLng(0.0d, 0.0d);
        bearing = 0.0f;
        zoom = 0.0f;
    }


    @Override
    public String toString() {
        return "MyCameraPosition{" +
                "target=" + target +
                ", bearing=" + bearing +
                ", zoom=" + zoom +
                '}';
    }



}
