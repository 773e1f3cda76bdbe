/*
 * Tracks satellite status from the GPS provider and reports counts to one registered callback. It
 * can also save the last satellite list it saw as JSON through PrefHelper. Registering a callback
 * starts GPS updates and a status listener once. Each later satellite status event refreshes
 * gpsStatus and passes the total and used-in-fix counts to the callback. saveSatellites writes
 * nothing before the first such event.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

public class SatellitesHelper {

    public interface GpsStatusChangeListener {
        /**
         * Receives the raw status plus the number of satellites listed and the number used in the
         * current fix.
         */
        void onChange(GpsStatus mGpsStatus, int scanned, int used);
    }

    Context ct;
    LocationManager mLocationManager;
    private final Gson gson;
    private PrefHelper mPrefHelper;
    /**
     * Only one callback is kept; a new registration replaces the previous one.
     */
    GpsStatusChangeListener mGpsStatusChangeListener;


    public SatellitesHelper(Context context) {
        ct = context;
        mLocationManager = (LocationManager) ct.getSystemService(Context.LOCATION_SERVICE);

        gson = new GsonBuilder().create();
        mPrefHelper = new PrefHelper(ct);
    }

    public void addOnGpsStatusChangeListener(GpsStatusChangeListener gpsStatusChangeListener) {
        // The callback is stored before getGpsStatus registers listeners, because status events
        // call it without a null check.
        mGpsStatusChangeListener = gpsStatusChangeListener;
        getGpsStatus();
    }

    /**
     * Guards against registering a second pair of listeners on repeat calls.
     */
    private boolean listenersRegistered;

    public void getGpsStatus() {
        // The listeners are registered once; the status listener reads mGpsStatusChangeListener, so
        // a later addOnGpsStatusChangeListener only swaps the callback.
        if (listenersRegistered) return;
        LocationListener mlocListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Logger.log("extras " + extras.toString());
            }
        };
        // Requesting GPS updates (every 10 000 ms or 10 m) keeps the provider running while the
        // listener ignores the locations; without location permission this throws
        // SecurityException.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10,
                mlocListener);

        mLocationManager.addGpsStatusListener(getGpsStatusListener());
        listenersRegistered = true;
    }

    /**
     * Last status seen by the listener and shared with saveSatellites; it stays null until the
     * first satellite status event.
     */
    private GpsStatus gpsStatus;

    private GpsStatus.Listener getGpsStatusListener() {
        return new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                int satelliteCount;
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // Passing null makes the manager allocate a new GpsStatus object for each
                        // event.
                        gpsStatus = mLocationManager.getGpsStatus(null);
                        // Count visible satellites and those used in the fix
                        satelliteCount = 0;

                        int satellitesUsed = 0;
                        // Example: 9 satellites listed with 6 used in the fix gives
                        // onChange(status, 9, 6).
                        for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                            satelliteCount++;
                            if (satellite.usedInFix()) {
                                satellitesUsed++;
                            }
                        }
                        mGpsStatusChangeListener.onChange(gpsStatus, satelliteCount, satellitesUsed);
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;

                }
            }
        };
    }

    public String satellitesToJSON(GpsStatus mGpsStatus) {
        // Returns at once when there is no status to serialize.
        if (mGpsStatus == null) return "";

        gson.toJson(mGpsStatus);

        // Copies the satellites into a list so that Gson serializes them as a JSON array.
        Iterable<GpsSatellite> tmpIterable = mGpsStatus.getSatellites();
        ArrayList<GpsSatellite> arrayList;
        arrayList = new ArrayList<GpsSatellite>();
        Iterator<GpsSatellite> tmpIterator = tmpIterable.iterator();
        while (tmpIterator.hasNext()) {
            GpsSatellite currentSv = tmpIterator.next();
            arrayList.add(currentSv);
        }


        return gson.toJson(arrayList);
    }

    public ArrayList<GpsSatellite> JSONtoSatellites(String json) {
        ArrayList<GpsSatellite> listFromJson = new ArrayList<GpsSatellite>();
        TypeToken<ArrayList<GpsSatellite>> token = new TypeToken<ArrayList<GpsSatellite>>() {
        };
        // Gson fills GpsSatellite fields directly by reflection; null json yields null, which
        // replaces the empty list made above.
        listFromJson = gson.fromJson(json, token.getType());

        return listFromJson;
    }

    public void saveSatellites() {
        if (gpsStatus == null) return;

        String s = satellitesToJSON(gpsStatus);
        // Stored in the private preferences file under SATELLITES_ARRAY, replacing any earlier
        // list.
        mPrefHelper.putString(PrefHelper.SATELLITES_ARRAY, s);

    }

    public void loadSatellites() {

        String s = mPrefHelper.getString(PrefHelper.SATELLITES_ARRAY, "");
        Logger.log("получили " + s);

    }

    public void test() {
        new GpsStatusEx();
    }
}
