/*
 * Pushes mock locations into the fused location provider through a GoogleApiClient that starts
 * connecting in the constructor. Connection is asynchronous: onConnected turns mock mode on, and
 * mockLocation and getLastLocation act only while the client reports connected, so earlier calls
 * do nothing. getGPSLocation keeps the previous GPS fix in LastLocation and uses it for the next
 * fix's bearing. stop turns mock mode off, then disconnects.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

import ru.obmeto.mocklocations.GeoMath;

public class Spoofer implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

	private GoogleApiClient mGoogleApiClient; 
	private Context ct;
	private int i=0;
	private boolean isConnected=false;
	/**
	 * Previous fix built by getGPSLocation; null until the first call, which is why that first fix
	 * gets speed 0.
	 */
	private Location LastLocation =null;

	public Spoofer(Context ct){
		this.ct=ct;

		if(mGoogleApiClient==null){
			mGoogleApiClient = new GoogleApiClient.Builder(this.ct)
									.addConnectionCallbacks(this)
	                                .addOnConnectionFailedListener(this)
	                                .addApi(LocationServices.API)
	                                .build();
		}

		// connect() returns at once; until onConnected runs, mockLocation calls are dropped.
		mGoogleApiClient.connect();
	}

	public void stop(){
		// Mock mode is turned off first, and the client is disconnected only after that call. The
		// call needs a connected client, as in onConnected, so it is skipped while not connected.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.setMockMode(mGoogleApiClient, false);
		}
		mGoogleApiClient.disconnect();

	}

	public Location getLastLocation(){
		Location l=null;
		if(mGoogleApiClient.isConnected()) {
			l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}else{
			// When the client is not connected, null is returned; the fused API may also return
			// null while connected.
			Log.d("MyLog", "Google servises не готов");
		}
			return l;


	}

	public void mockGPSLocation(LatLng d, double altitude, float accuracy, float speed, Bundle extra){

		Location m= getGPSLocation( d,  altitude, accuracy,  speed,  extra);
		mockLocation(m) ;


	}
	public void mockNETWORKLocation(LatLng d, float accuracy, Bundle extra){

		Location m= getNETWORKLocation( d,  accuracy, extra);
		mockLocation(m) ;

	}


	/**
	 * Every call replaces LastLocation, even if the result is never mocked, so it moves the
	 * bearing reference. Bearing is set only when both latitude and longitude change. A move due
	 * north keeps the same longitude, so it leaves the bearing unset.
	 */
	Location getGPSLocation(LatLng d, double altitude, float accuracy, float speed, Bundle extra) {
		Location m = new Location(LocationManager.GPS_PROVIDER);
		m.setLatitude(d.latitude);
		m.setLongitude(d.longitude);
		m.setAltitude(altitude);
		m.setAccuracy(accuracy);

		m.setTime(System.currentTimeMillis());
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			// Elapsed-realtime nanos exist only from API 17, hence the SDK check; wall-clock time
			// is set on every level.
			m.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}


		if(LastLocation==null){
			//При старте устанавливаем скорость принудительно
			m.setSpeed(0);
		}else{
			m.setSpeed(speed);
			if (LastLocation.getLatitude()!=(m.getLatitude()) & LastLocation.getLongitude()!=(m.getLongitude())) {
				GeoMath myG=new GeoMath();
				// Bearing runs from the previous fix to this one.
				m.setBearing((float) myG.bearing(LastLocation.getLatitude(), LastLocation.getLongitude(), m.getLatitude(), m.getLongitude()));
			}
		}
		LastLocation =m;
		return m;
	}

	public Location getNETWORKLocation(LatLng d, float accuracy, Bundle extra) {

		Location m = new Location(LocationManager.NETWORK_PROVIDER);
		m.setLatitude(d.latitude);
		m.setLongitude(d.longitude);
		m.setAccuracy(accuracy);

		m.setTime(System.currentTimeMillis());
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			m.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}
		return m;
	}


	/**
	 * Drops the location without error when the client is not connected.
	 */
	public boolean mockLocation(Location m) {
        Boolean result=false;
        if(mGoogleApiClient.isConnected()){

            LocationServices.FusedLocationApi.setMockLocation(mGoogleApiClient, m);
        }

		return result;
	}
	
	

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		isConnected=false;
		Log.d( "MyLog","Google servises ConnectionFailed");

	}
	
	@Override
	public void onConnected(Bundle arg0) {
		// Mock mode must be on before setMockLocation calls take effect, so it is enabled as soon
		// as the connection is ready.
		LocationServices.FusedLocationApi.setMockMode(mGoogleApiClient, true);
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		isConnected=false;
		Log.d( "MyLog","Google servises ConnectionSuspended");

	}

	private void waitConnect(){
		sleep(1);

	}

	/**
	 * Blocks the calling thread. An interrupt is printed and swallowed, which clears the thread's
	 * interrupted flag.
	 */
	private void sleep(double sec){
		try {
			TimeUnit.MILLISECONDS.sleep((long)(sec* 1000));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a fixed test point to both providers with longitude 52 and latitude 40+i. i rises once
	 * per call, so the first call gives latitude 40 and the second gives 41. Unlike mockLocation,
	 * it does not check the connection first.
	 */
	public void setLoc(){

        Location GPSLocation = new Location(LocationManager.GPS_PROVIDER);
        GPSLocation.setLatitude(40+i);
        GPSLocation.setLongitude(52d);
        GPSLocation.setAltitude(123d);
		GPSLocation.setAccuracy(10);


		GPSLocation.setTime(System.currentTimeMillis());
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			//Check SDK
			GPSLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}


		Location NetworkLocation = new Location(LocationManager.NETWORK_PROVIDER);
		NetworkLocation.setLatitude(40+i);
		i++;
		NetworkLocation.setLongitude(52d);
		NetworkLocation.setAltitude(123d);
		NetworkLocation.setAccuracy(10);

		NetworkLocation.setTime(System.currentTimeMillis());
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			NetworkLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}


        LocationServices.FusedLocationApi.setMockMode(mGoogleApiClient, true);
        LocationServices.FusedLocationApi.setMockLocation(mGoogleApiClient, GPSLocation);
		LocationServices.FusedLocationApi.setMockLocation(mGoogleApiClient, NetworkLocation);


	}



}
