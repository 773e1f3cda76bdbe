/*
 * Watches GPS satellite status and can store the latest snapshot as JSON in settings. setListener
 * stores the callback and then calls startLocationUpdates. That method first removes any earlier
 * listeners through stop, then requests GPS location updates with a listener whose callbacks do
 * nothing, and then adds a GpsStatus listener. On each satellite-status event, that listener
 * refreshes the shared satelliteStatus field, counts all satellites and those used in the fix, and
 * reports both counts. saveSatellites later serializes the same field.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GpsTracker {
  Context context;
  LocationManager locationManager;
  SatelliteListener listener;
  private final Gson gson;
  private GpsStatus satelliteStatus;
  private SettingsStore prefs;
  private LocationListener locationListener;
  private GpsStatus.Listener statusListener;

  public GpsTracker(Context context) {
    this.context = context;
    locationManager =
        (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    gson = new GsonBuilder().create();
    prefs = new SettingsStore(this.context);
  }

  public interface SatelliteListener {
    void onSatellitesUpdated(GpsStatus status,
                             int totalSatellites,
                             int usedInFix);
  }

  private GpsStatus.Listener createSatelliteListener() {
    return new GpsStatus.Listener() {
      @Override
      public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
          // getGpsStatus(null) builds a fresh GpsStatus on each event. The field keeps the latest
          // one so that saveSatellites can store it.
          satelliteStatus = locationManager.getGpsStatus(null);
          int total = 0;
          int usedInFix = 0;
          // For example, 8 listed satellites with 5 of them used in the fix are reported as total
          // 8 and usedInFix 5.
          for (GpsSatellite satellite :
               satelliteStatus.getSatellites()) {
            total++;
            if (satellite.usedInFix()) {
              usedInFix++;
            }
          }
          // listener must be non-null by the time this fires; setListener assigns it before it
          // starts the updates.
          listener.onSatellitesUpdated(satelliteStatus, total, usedInFix);
        }
      }
    };
  }

  public void setListener(SatelliteListener listener) {
    this.listener = listener;
    startLocationUpdates();
  }

  public void startLocationUpdates() {
    // A new start first removes the listeners of the previous one.
    stop();
    locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {}

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}

      @Override
      public void onProviderEnabled(String provider) {}

      @Override
      public void onProviderDisabled(String provider) {}
    };
    // Asks for fixes at most every 10000 ms or every 10 m of movement; the listener ignores the
    // fixes themselves.
    locationManager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
    statusListener = createSatelliteListener();
    locationManager.addGpsStatusListener(statusListener);
  }

  /**
   * Each listener is removed only if one was registered, so calling stop before any start, or
   * calling it twice, does no harm. Nulling the fields keeps the next start from removing them
   * again.
   */
  public void stop() {
    if (locationListener != null)
      locationManager.removeUpdates(locationListener);
    if (statusListener != null)
      locationManager.removeGpsStatusListener(statusListener);
    locationListener = null;
    statusListener = null;
  }

  /**
   * The satellites are copied from the iterable into a list so that Gson writes them as a JSON
   * array. A null status yields an empty string.
   */
  public String serializeSatellites(GpsStatus status) {
    if (status == null)
      return "";
    gson.toJson(status);
    Iterable<GpsSatellite> satellites = status.getSatellites();
    ArrayList<GpsSatellite> list = new ArrayList<GpsSatellite>();

    for (GpsSatellite satellite : satellites) {
      list.add(satellite);
    }

    return gson.toJson(list);
  }
  public void saveSatellites() {

    // Nothing is written until a satellite-status event has filled satelliteStatus.
    if (satelliteStatus == null)
      return;

    String statusStr = serializeSatellites(satelliteStatus);

    prefs.putString("satellites_array", statusStr);
  }
}
