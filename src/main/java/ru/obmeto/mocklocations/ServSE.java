/*
 * Holds the device at one fixed point, sending it as a mock location. onHandleIntent reads the
 * point, altitude, accuracies and interval from "se_" extras and calls holdPosition. That method
 * blocks the worker thread: each interval it takes a nearby point from FloatingStandHelper and
 * sends it as both a network and a GPS location through a LocationMocker created on the first
 * pass. A receiver registered in onCreate writes semState from another thread, and the loop checks
 * it once per pass. Mock-lost and mock-restored callbacks switch the settings notification.
 */
package ru.obmeto.mocklocations;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

import ru.obmeto.mocklocations.core2016.FloatingStandHelper;
import ru.obmeto.mocklocations.core2016.ServiceNotifier;

/**
 * Holds one position, jittered by FloatingStandHelper, until a broadcast sets semsg to 1.
 */
public class ServSE extends IntentService implements LocationMocker.MockStateListener {

    private BroadcastReceiver semReceiver;
    final String logTag = "MyLog";
    /**
     * Volatile because the receiver writes it and the worker loop reads it.
     */
    protected volatile int semState;
    private ServiceNotifier notifier;
    private MockLocationChecker mockChecker;
    /**
     * Supplies the root-access flag and the number of decimal places for the mocker.
     */
    private Files files;
    /**
     * Created on the first loop pass and reused after that.
     */
    private LocationMocker navigator;

    public ServSE() {
        super("servse");
    }

    private void holdPosition(LatLng currentPosition, double altitude, double accuracyGps, double accuracyNetwork, double timeSleepSege) {
        FloatingStandHelper provider = new FloatingStandHelper(this);
        provider.setCentralPoint(currentPosition);
        provider.setRandomizeTime(1);
        provider.setTimeSleep(timeSleepSege);
        // Checked once per pass, so a stop takes effect only after the current sleep and send
        // finish.
        while (semState != 1) {

            try {
                // The interval is in seconds and truncated to whole milliseconds: 1.5 becomes
                // 1500.
                long timeSleep = (long) (1000 * timeSleepSege);
                TimeUnit.MILLISECONDS.sleep(timeSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LatLng nextPosition = provider.getNewLocation();
            double lat = nextPosition.latitude;
            double lng = nextPosition.longitude;
            // Read on every pass, but used only when the mocker is first built, so a later change
            // has no effect.
            boolean needRootAccess = files.isRootAccessEnabled();
            mockChecker.release();
            if(navigator == null) {
                navigator = new LocationMocker(getApplicationContext(), needRootAccess);
                navigator.setListener(this);
                navigator.setDecimalPlaces(files.getRoundsLocation());
            }

            // The same jittered point goes out first as a network location, then as a GPS location
            // with the given altitude.
            navigator.sendNetworkLocation(lat, lng, (float) accuracyNetwork);
            navigator.sendGpsLocation(lat, lng,altitude, (float) accuracyGps, 0f);
            mockChecker.reset();
        }
        mockChecker.release();
        navigator.stopMocking();
        mockChecker.reset();
    }

    private void setupMocking() {
        notifier.showFixedLocationNotification();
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
    public void onCreate() {
        super.onCreate();
        mockChecker = new MockLocationChecker(this);
        files = new Files(this);
        Context context = getApplicationContext();
        notifier = new ServiceNotifier(context, this);
        setupMocking();
        semReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                semState = intent.getIntExtra("semsg", 0);
            }
        };
        // Registered in onCreate so the stop code reaches holdPosition while it blocks the worker
        // thread.
        ContextCompat.registerReceiver(this, semReceiver, new IntentFilter("com.example.fakegpsrouteandlocation.ServSE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the superclass teardown.
        if (semReceiver != null) {
            unregisterReceiver(semReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        double timeSleepSege;
        // A null intent, a missing "se_location" extra or a null position does nothing, and the
        // intent finishes at once.
        if (intent != null) {
            if(intent.hasExtra("se_location")) {
                LatLng position = intent.getParcelableExtra("se_location");
                if(position != null){
                    double se_altitude = intent.getDoubleExtra("se_altitude", 120);
                    double se_accurasy_gps = intent.getDoubleExtra("se_gps_accurasy", 10);
                    double se_accurasy_network = intent.getDoubleExtra("se_network_accurasy", 10);
                    // Defaults to one second between updates.
                    timeSleepSege = intent.getDoubleExtra("se_time_sleep", 1);
                    holdPosition(position, se_altitude, se_accurasy_gps, se_accurasy_network, timeSleepSege);
                }
            }
        }
    }


}
