/*
 * Watches Google Play services fused location updates for a single fix whose mock-provider flag
 * differs from the fixes on both sides of it, such as real-mock-real. Each such fix is recorded,
 * the gap in nanoseconds since the previous recorded one is computed, and a "jamp" broadcast
 * carries that fix's elapsed-realtime time and the gap. The client connects in onCreate, requests
 * updates once onConnected reports a connection, and disconnects in onDestroy. processLocation is
 * the single point every received fix passes through.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class JampObserver extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient=null;
    /**
     * A sliding window of the three newest fixes, with index 0 the newest.
     */
    private Location[] lastLocation={null,null,null};
    private long prewTime=0;
    /**
     * Middle fixes of each detected pattern, in the order they were found.
     */
    private ArrayList<Location> jamptimes=new ArrayList<>();
    /**
     * Gaps in nanoseconds between consecutive detected fixes, so this list is always one shorter
     * than the list of detected fixes.
     */
    private ArrayList<Double> dtimesJamps=new ArrayList<>();
    private long nextJampTime=0;
    public JampObserver() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The client is built only once, even if onCreate runs again on the same instance.
        if (apiClient==null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        apiClient.connect();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        apiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so only starting the service is expected.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest locationRequest=new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is in milliseconds, so 1 asks for updates as often as the provider can
        // deliver them.
        locationRequest.setInterval(1);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult==null)
                    return;
                // A result can batch several fixes; each is fed through the window in order.
                for (Location location : locationResult.getLocations()) {
                    processLocation(location);

                }
            }
        }, null);
    }

    /**
     * The window is shifted before the check, so every fix is the middle entry exactly once, two
     * calls later.
     */
    private void processLocation(Location location) {
        boolean mock=location.isFromMockProvider();
        lastLocation[2]=lastLocation[1];
        lastLocation[1]=lastLocation[0];
        lastLocation[0]=location;

        // The first two fixes only fill the window.
        if (lastLocation[0]!=null && lastLocation[1]!=null && lastLocation[2]!=null) {
            // For example, flags (newest to oldest) false, true, false match, while false, true,
            // true do not. Alternating flags such as false, true, false, true match on every fix
            // from the third on.
            if ( (lastLocation[0].isFromMockProvider()==lastLocation[2].isFromMockProvider())
                && (lastLocation[0].isFromMockProvider()!=lastLocation[1].isFromMockProvider())) {
                //   jamp
                jamptimes.add(lastLocation[1]);
                prewTime=lastLocation[1].getElapsedRealtimeNanos();
                double dtime=0;
                // The first detected fix keeps a gap of 0. Later ones get the time between the
                // last two detected fixes, for example 5e9 ns for five seconds.
                if (jamptimes.size()>1) {
                    dtime=(jamptimes.get(jamptimes.size() - 1).getElapsedRealtimeNanos() - jamptimes.get(jamptimes.size() - 2).getElapsedRealtimeNanos());
                    dtimesJamps.add(dtime); //nanosec
                }
                if (dtimesJamps.size()>0) {
                    long sum=0;
                    for (double gap:dtimesJamps) {
                        sum+=gap;
                    }
                    long averageTimeStep=sum/dtimesJamps.size();
                }
                if (jamptimes.size()>0)
                {
                    String lastJamp=jamptimes.get(jamptimes.size() - 1).toString();
                }

                long newTime=lastLocation[1].getElapsedRealtimeNanos()-lastLocation[2].getElapsedRealtimeNanos();
                newTime=newTime/(1000*1000*1000);
                long curSystemTime=lastLocation[1].getElapsedRealtimeNanos();


                nextJampTime=lastLocation[1].getElapsedRealtimeNanos()+((long)dtime);
                // "baseJumpTime" is a long from getElapsedRealtimeNanos, and "beforeJumpTime" is
                // the double gap, which is 0 on the first detection.
                Intent broadcastIntent = new Intent("jamp");
                broadcastIntent.putExtra("baseJumpTime",lastLocation[1].getElapsedRealtimeNanos());
                broadcastIntent.putExtra("beforeJumpTime",dtime);
                sendBroadcast(broadcastIntent);
            }

        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
