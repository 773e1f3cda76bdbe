/*
 * Runs a joystick-driven mock route on the IntentService worker thread. onHandleIntent builds an
 * AccelerometerTracker and a LocationSimulator from the start intent, then enters simulateRoute.
 * That loop steps the simulator by the current control's azimuth and speed and broadcasts each new
 * position. Two receivers registered in onCreate update the loop from other threads: one replaces
 * joystickControl, and the other sets messageCode or maxSpeed, changes the noise range, or starts
 * the floating button. Those fields are volatile so the loop sees each change. A messageCode of 1
 * or 5 ends the loop, after which everything stops and the service stops itself.
 */
package ru.obmeto.mocklocations;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import ru.obmeto.mocklocations.core2016.Logger;
import ru.obmeto.mocklocations.core2016.FloatButtonService;
import ru.obmeto.mocklocations.core2016.ServiceNotifier;
import ru.obmeto.mocklocations.models.Control;

public class ServMC extends IntentService  implements
        AccelerometerTracker.ControlCallback, LocationSimulator.SimulatorListener {
    private ServiceNotifier notifier;
    private LocationSimulator gpsSimulator;
    private Context context;
    private BroadcastReceiver serviceReceiver;
    private BroadcastReceiver joystickReceiver;
    /**
     * Written by the service receiver and read on each pass of the route loop.
     */
    private volatile int messageCode;
    private AccelerometerTracker joystick;
    /**
     * Starts as a zero control, so the loop steps at zero speed until the tracker or a broadcast
     * supplies one.
     */
    private volatile Control joystickControl = new Control(0, 0);
    /**
     * Replaced by the start intent's value in onHandleIntent, and again by later broadcasts.
     */
    private volatile double maxSpeed = 16.67;
    /**
     * Passed to the simulator as its step distance.
     */
    private double speedFactor = .5;

    public ServMC() {
        super("servmc");
    }

    private BroadcastReceiver createServiceReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // control code; 1 or 5 ends the route loop
                if(extras.containsKey("msg")) {
                    messageCode = intent.getIntExtra("msg", 0);
                }

                // change the speed
                if(extras.containsKey("max_speed_mc")) {
                    // The value is used as the top speed: the loop multiplies it by the control's
                    // percent speed.
                    maxSpeed = intent.getDoubleExtra("max_speed_mc", 15);
                }

                // Code 23 is also stored in messageCode above, but the loop keeps running because
                // it only stops on 1 or 5.
                if (extras.containsKey("msg") && intent.getIntExtra("msg", -10) == 23) {
                    startFloatButton();
                }
                // Both keys must be present, and a broadcast that arrives before onHandleIntent
                // has created the simulator is ignored.
                if(extras.containsKey("altitude_mc") && extras.containsKey("altitude_correction_mc")){
                    if (gpsSimulator != null) {
                        gpsSimulator.setNoiseRange(intent.getFloatExtra("altitude_mc", 10),
                                intent.getFloatExtra("altitude_correction_mc", 10));
                    }
                }
            }
        };
    }

    private BroadcastReceiver createJoystickReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Control control = intent.getParcelableExtra("joystick_control");
                // Replaces the whole control, so the loop always reads one consistent azimuth and
                // speed pair.
                joystickControl = control;
            }
        };
    }

    private void broadcastLocation(double speed, LatLng latLng){
        Intent broadcastIntent = new Intent("ru.obmeto.mocklocations.sendbr");
        // Limited to this app's own package.
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtra("spd", speed);
        broadcastIntent.putExtra("lat", latLng.latitude);
        broadcastIntent.putExtra("lng", latLng.longitude);
        sendBroadcast(broadcastIntent);
    }

    private void startFloatButton(){
        Intent service = new Intent(this, FloatButtonService.class);
        startService(service);
    }

    private void simulateRoute() {
        // Each pass reads the control once; a 0.5 percent speed with maxSpeed 15 requests 7.5.
        while (messageCode != 1 && messageCode != 5) {
            double bearing = joystickControl.getAzimuth();
            double speed = joystickControl.getPercentSpeed() * maxSpeed;
            gpsSimulator.stepForward(bearing, speed);
            // The broadcast carries the speed the simulator reports, not the requested speed.
            double currentSpeed = gpsSimulator.getManualSpeed();
            broadcastLocation(currentSpeed, gpsSimulator.currentPosition);
        }
        // Cleanup runs only after a stop code; stopSelf then ends the service.
        gpsSimulator.stop();
        joystick.stop();
        stopSelf();
    }

    @Override
    public void onMockLost() {
        notifier.showLocationSettingsNeeded();
    }

    @Override
    public void onMockRestored() {
        notifier.cancelNotification();
    }

    @Override
    public void onControlChanged(Control control) {
        joystickControl = control;
    }

    void startMocking(){
        notifier.showJoystickNotification();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        notifier = new ServiceNotifier(context, this);

        joystickReceiver = createJoystickReceiver();
        // Both receivers are registered as not exported, so only broadcasts from inside the app
        // reach them.
        ContextCompat.registerReceiver(this, joystickReceiver, new IntentFilter("joystick_broadcast_name"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        serviceReceiver = createServiceReceiver();
        ContextCompat.registerReceiver(this, serviceReceiver, new IntentFilter("com.example.fakegpsrouteandlocation.ServFL"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // The notification appears when the service is created, before any intent is handled.
        startMocking();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
        }
        if (joystickReceiver != null) {
            unregisterReceiver(joystickReceiver);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The tracker reports through onControlChanged, which overwrites joystickControl just as
        // the joystick receiver does.
        joystick = new AccelerometerTracker(ServMC.this);
        joystick.setMode(1);
        joystick.start(ServMC.this);
        LatLng position = intent.getParcelableExtra("location");
        // Overwrites the field default; a broadcast can change it again while the loop runs.
        maxSpeed = intent.getDoubleExtra("max_speed_mc", 15);
        Float altitudeInicial = intent.getFloatExtra("altitude_mc", 120F);
        Float altitudeInicialCorr = intent.getFloatExtra("altitude_correction_mc", 10F);

        gpsSimulator = new LocationSimulator(this);
        gpsSimulator.setNoiseRange(altitudeInicial, altitudeInicialCorr);
        gpsSimulator.setListener(this);
        gpsSimulator.setStepDistance(speedFactor);
        // The start position must be set before the loop begins stepping from it.
        gpsSimulator.moveTo(position);
        Logger.log("onHandle intent");
        // Blocks the worker thread until a stop code arrives, so later start intents queue behind
        // it.
        simulateRoute();
    }
}
