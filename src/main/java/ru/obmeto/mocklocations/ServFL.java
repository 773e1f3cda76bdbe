/*
 * Replays stored route segments as a stream of mock GPS and network locations, one fix per update
 * interval, on a worker thread while a partial wake lock is held. onCreate reads settings and
 * registers receivers, and onStartCommand builds the LocationMocker and starts the worker. The
 * worker runs RouteSimulator.runSimulation, then stops mocking, sets status 0 and stops the
 * service. RouteSimulator moves along each segment's points at a speed taken from an external
 * broadcast, a turn-aware random model or bounded noise, and pauses at each segment's ends. It
 * saves its segment index, point index and distance through Files, so a later run can resume. The
 * commandState field is written by the command receiver and polled by the simulation loops to
 * stop, hold or release movement.
 */
package ru.obmeto.mocklocations;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.obmeto.mocklocations.core2016.Logger;
import ru.obmeto.mocklocations.core2016.FloatingStandHelper;
import ru.obmeto.mocklocations.core2016.ServiceNotifier;

/**
 * Implements MockStateListener so LocationMocker can report when mocking stops working and when it
 * recovers; each case changes the notification.
 */
public class ServFL extends Service implements LocationMocker.MockStateListener {
    // 1 — остановка, 3 — стоять на месте, 4 — прервать ожидание
    public int commandState = 0;
    String minSpeedKey = "minspeed";
    String maxSpeedKey = "maxspeed";
    String pointArrayKey = "pointarray";
    String beginStopTimeKey = "beginstoptime";
    String endStopTimeKey = "endstoptime";
    String SE_pathPoints; // поинты пути
    String SE_path;
    String SE_buf;
    private Context appContext;
    private Files prefs;
    private BroadcastReceiver commandReceiver;
    // интервал обновления в секундах
    private double updateInterval;
    /**
     * When true, runSimulation wraps back to the first segment after the last, so it ends only on
     * a stop command or an empty steps list.
     */
    private boolean routeRepeat = false;
    /**
     * Makes the simulation use nextSpeed instead of speedNoise when no external speed has arrived.
     */
    private boolean speedRandomMode = false;
    private PowerManager powerManager;
    /**
     * Held from onCreate until onDestroy so the CPU keeps running the worker's sleeps and sends
     * while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    private ServiceNotifier notifier; // Объект класса нотифи
    /**
     * Every batch of sends is wrapped in release() before and reset() after, as is each
     * LocationMocker creation.
     */
    private MockLocationChecker guard;
    private BroadcastReceiver sensorBroadcast; // получатель скорости
    private String logTag = "MyLog";
    private FirebaseAnalytics analytics;
    private boolean storedFlag;
    private RouteSimulator route;
    /**
     * Rebuilt on each onStartCommand; the worker thread uses whichever instance is current.
     */
    LocationMocker locationSender;

    public ServFL() {
        SE_pathPoints = "pathpoints";
        SE_path = "path";
        SE_buf = "bufname";

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * Blocks until the whole route finishes or a stop command arrives, so it runs only on the
     * worker thread.
     */
    private void runRoute() {
        route.runSimulation();
    }

    /**
     * Shows the arrival notification; runSimulation calls it after a segment's movement unless a
     * stop command ended it.
     */
    private void stopEngine() {

        notifier.showArrival();
    }

    /**
     * Shown when movement resumes after a start stop and when a new segment begins.
     */
    private void updateEngine() {
        notifier.showContinued();
    }

    /**
     * Called from onStartCommand right after the worker thread starts.
     */
    void startEngine() {
        notifier.showStart();
    }

    private long previousStamp = 0;

    /**
     * Stores the elapsed-realtime clock in nanoseconds; it is called after every tick's sleep.
     */
    private void updateTimestamp() {
        long currentStamp = 0;
        if (previousStamp != 0)
            currentStamp = SystemClock.elapsedRealtimeNanos();
        previousStamp = SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Broadcasts semsg=1 to ServSE up to ten times, 500 ms apart, and returns as soon as ServSE is
     * no longer running. Because it sleeps, the onCreate that calls it can take up to about five
     * seconds.
     */
    private void sendStartPings(Context context) {
        for (int attempt = 0; attempt < 10; ++attempt) {

            if (!prefs.isServiceRunning(ServSE.class))
                return;
            // setPackage keeps the broadcast inside this app.
            Intent i = new Intent("com.example.fakegpsrouteandlocation.ServSE").setPackage(appContext.getPackageName()).putExtra("semsg", 1);
            context.sendBroadcast(i);// послали посылаку

            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void acquireWakeLock() {
        // Exceptions are printed and swallowed, which can leave wakeLock null; releaseWakeLock
        // handles that.
        try {

            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, appContext.getPackageName() + ":ML_WakeLock");
            if (wakeLock != null) wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseWakeLock() {
        try {

            // The isHeld check matters because releasing a wake lock that is not held throws.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cleanup steps after runRoute stop mocking and clear the status to 0 before stopSelf
     * leads to onDestroy.
     */
    void startWorkerThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runRoute();
                guard.release();
                locationSender.stopMocking();
                guard.reset();
                prefs.setStatus(0);
                stopSelf();
            }
        });

        thread.start();
    }

    private boolean standUpAtStart = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // prefs must exist before sendStartPings, which checks through it whether ServSE is
        // running. The settings read below stay fixed for this service instance.
        prefs = new Files(getApplicationContext());
        notifier = new ServiceNotifier(appContext, this);
        analytics = FirebaseAnalytics.getInstance(appContext);
        sendStartPings(this);

        // Status 4 is written at creation; the worker thread writes 0 when the route ends.
        prefs.setStatus(4);

        updateInterval = prefs.getUpdateInterval();
        routeRepeat = prefs.isRouteRepeat();
        speedRandomMode = prefs.isSpeedRandomMode();
        storedFlag = prefs.getStoredFlag();
        // RouteSimulator restores its segment index, point index and passed distance from settings
        // when it is constructed.
        route = new RouteSimulator(getApplicationContext());
        guard = new MockLocationChecker(getApplicationContext());
        acquireWakeLock();

        // The speed receiver is registered only when external speed is enabled; otherwise gpsSpeed
        // stays -1 and the simulation generates its own speed.
        if (prefs.isExternalSpeedEnabled()) {
            sensorBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra yields -1, which keeps speed generation internal. Any other
                    // value is multiplied by 3.6, the same factor nextPoint later divides out, so
                    // 10 becomes 36.
                    gpsSpeed = intent.getDoubleExtra("speed", -1);
                    if (gpsSpeed != -1)
                        gpsSpeed *= 3.6;
                }
            };
            // Other apps send the speed, so this receiver is exported.
            ContextCompat.registerReceiver(this, sensorBroadcast, new IntentFilter("ru.obmeto.mocklocations.action.SET_GPS_SPEED_BROADCAST"),
                    ContextCompat.RECEIVER_EXPORTED);
        }

        // Any msg value overwrites commandState, including 0 when the extra is absent. The
        // RouteSimulator loops poll it on their next tick.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commandState = intent.getIntExtra("msg", 0);
            }
        };
        IntentFilter commandFilter = new IntentFilter("com.example.fakegpsrouteandlocation.ServFL");
        // From API 33 the not-exported flag is passed, so only this app's broadcasts reach the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, commandFilter);
        }
    }

    /**
     * -1 means no external speed. The receiver writes it and the worker reads it each tick.
     */
    private double gpsSpeed = -1;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover receivers that were never registered. Releasing the wake lock lets
        // the CPU sleep again.
        guard.reset();
        if (commandReceiver != null)
            unregisterReceiver(commandReceiver);
        if (sensorBroadcast != null)
            unregisterReceiver(sensorBroadcast);
        releaseWakeLock();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean enableGPS = prefs.isGpsEnabled();

        // A null intent, as on a sticky restart, keeps the previous standUpAtStart value.
        if (intent != null) {
            standUpAtStart = intent.getBooleanExtra("is_standup_in_start_point", false);
        }
        // If building LocationMocker throws, a Toast is shown and construction is retried once
        // after 500 ms. A second failure is not caught and leaves onStartCommand.
        try {
            guard.release();
            locationSender = new LocationMocker(this.getApplicationContext(), enableGPS);
            locationSender.setListener(this);
            guard.reset();
        } catch (Exception e) {
            Toast.makeText(this, "Error MockLocation", Toast.LENGTH_LONG).show();

            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            guard.release();
            locationSender = new LocationMocker(this.getApplicationContext(), enableGPS);
            locationSender.setListener(this);
            guard.reset();
            e.printStackTrace();
        }

        // The rounding setting reaches LocationMocker before the worker starts sending.
        locationSender.setDecimalPlaces(prefs.getRoundsLocation());
        startWorkerThread();
        startEngine();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onMockLost() {
        Logger.log("Вышла ошибка не включена эмуляция");
        notifier.showLocationSettingsNeeded();
    }

    @Override
    public void onMockRestored() {
        notifier.cancelNotification();
    }

    /**
     * Holds route progress and noise state. Its loops run on the worker thread and read the
     * service's commandState, updateInterval and gpsSpeed.
     */
    private class RouteSimulator {
        /**
         * One entry per route segment, holding its speed, altitude and accuracy ranges, stop times
         * and point file name.
         */
        private ArrayList<StepPoints> steps = new ArrayList<>();
        private ArrayList<LatLng> points = new ArrayList<>();
        /**
         * Index of the current segment; it is saved so a later run resumes there.
         */
        private int routeIndex;
        /**
         * Index of the next point nextRoutePoint returns; it is saved after each advance.
         */
        private int pointIndex;
        /**
         * interpolatePosition receives this divided by 1000 as the limit of the sideways shift.
         */
        private double offset;
        private double phase;

        RouteSimulator(Context context) {
            prefs = new Files(context);
            routeIndex = prefs.getRouteIndex();
            pointIndex = prefs.getPointIndex();
            distanceTotal = prefs.getPassedDistance();
            offset = 3.0;
            phase = 0;
            smoothMode = prefs.isSmoothMode();
            steps = prefs.loadBufferRoutes();
            points = loadRoutePoints(routeIndex);
        }

        /**
         * Returns how far the heading turns at corner, from 0 to 180 degrees, comparing bearing
         * start→corner with corner→end. For example 170 and -170 differ by 340, which folds to 20.
         */
        private float bearingChange(LatLng start, LatLng end, LatLng corner) {
            Location p = new Location("tmp");
            Location q = new Location("tmp");
            Location r = new Location("tmp");
            p.setLatitude(start.latitude);
            p.setLongitude(start.longitude);
            q.setLatitude(end.latitude);
            q.setLongitude(end.longitude);
            r.setLatitude(corner.latitude);
            r.setLongitude(corner.longitude);
            float b1 = p.bearingTo(r);
            float b2 = r.bearingTo(q);
            float d = Math.abs(b2 - b1);
            return (d > 180) ? 360 - d : d;
        }

        /**
         * Distance in metres via Location.distanceTo.
         */
        private float distanceBetween(LatLng a, LatLng b) {
            Location p = new Location("tmp");
            Location q = new Location("tmp");
            p.setLatitude(a.latitude);
            p.setLongitude(a.longitude);
            q.setLatitude(b.latitude);
            q.setLongitude(b.longitude);
            return p.distanceTo(q);
        }

        /**
         * Random-walk speed that brakes before turns. Vmax is the interval in seconds, so each
         * change scales with tick length. With interval 1, minSpeed 20, maxSpeed 60, Vn 18 and no
         * turn, diff is 1 to 10, giving 19 to 28. Values above maxSpeed are capped; values below
         * minSpeed/4 become minSpeed/4 plus up to 6.
         */
        private double nextSpeed(LatLng loc, double minSpeed, double maxSpeed, double Vn, double Un) {
            double Vmax = updateInterval;
            double a = minSpeed / 4;
            // Vn also serves as the look-ahead distance, in metres, for the turn check.
            boolean turning = isTurning(loc, Vn);
            double diff = (turning)
                    ? randomBetween(-10, -5) * Vmax
                    : (Vn < minSpeed)
                    ? randomBetween(1, 10) * Vmax
                    : randomBetween(-10, 10) * Vmax;
            Vn += diff;
            if (Vn > maxSpeed) Vn = maxSpeed;
            if (Vn < a) Vn = a + Math.random() * 6;
            return Vn;
        }

        /**
         * Builds the polyline ahead of start: route points from the vertex being approached
         * onward, skipping consecutive duplicates. It stops once the summed length exceeds
         * distance or the points run out.
         */
        private ArrayList<LatLng> routeWindow(LatLng start, double distance) {
            ArrayList<LatLng> list = new ArrayList<>();
            if (start == null) return list;
            // nextRoutePoint advances pointIndex after returning a point, so pointIndex-1 is the
            // vertex now being approached. Math.max keeps the index at 0 at the start.
            int i = Math.max(pointIndex - 1, 0);
            double len = 0;
            list.add(start);
            while (distance >= len) {
                LatLng p = points.get(i);
                // A duplicate point would add a zero-length leg with a meaningless bearing.
                if (!p.equals(list.get(list.size() - 1))) {
                    list.add(p);
                    LatLng p1 = list.get(list.size() - 1);
                    LatLng p2 = list.get(list.size() - 2);
                    len += distanceBetween(p1, p2);
                }
                ++i;
                if (i > points.size() - 1) break;
            }
            return list;
        }

        // сумма углов поворота вдоль точек
        private double turnAngleSum(ArrayList<LatLng> pts) {
            // A single point has no corner, and the loop test i+2 != size would never be met for
            // it.
            if (pts.size() < 2) return 0;
            double len = 0;
            int i = 0;
            // Each pass scores the corner at pts[i+1] between its neighbours; four points give two
            // corners, two points give none.
            while (i + 2 != pts.size()) {
                LatLng p = pts.get(i++);
                LatLng p1 = pts.get(i);
                LatLng p2 = pts.get(i + 1);
                len += bearingChange(p, p2, p1);
            }
            return len;
        }

        /**
         * A null location, as on the first tick, counts as no turn. Otherwise the bearing changes
         * in the look-ahead window must sum to more than 70 degrees.
         */
        private boolean isTurning(LatLng loc, double Vn) {
            if (loc == null) return false;
            ArrayList<LatLng> forecast = routeWindow(loc, Vn);
            double totalTurn = turnAngleSum(forecast);
            final double TurningThreshold = 70;
            return totalTurn > TurningThreshold;
        }

        /**
         * Uniform value in [MinValue, MaxValue).
         */
        private double randomBetween(double MinValue, double MaxValue) {
            return Math.random() * (MaxValue - MinValue) + MinValue;
        }

        /**
         * Sends the final fix to ServSE only when that setting is on. At the call site Un is the
         * update interval, sent as se_time_sleep.
         */
        private void sendServiceIntent(LatLng localT, double alt, double GPS_acc, double NET_acc, double Un) {
            if (!prefs.isSendLastLocation()) return;
            Intent intent = new Intent(appContext, ServSE.class);
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("se_location", localT);
            intent.putExtra("se_altitude", alt);
            intent.putExtra("se_gps_accurasy", GPS_acc);
            intent.putExtra("se_network_accurasy", NET_acc);
            intent.putExtra("se_time_sleep", Un);
            appContext.startService(intent);
        }

        private GeoMath geo = new GeoMath();
        private LatLng origin;
        private boolean smoothMode = false;

        /**
         * In smooth mode, shifts v sideways. Adding 90 to the bearing from the first point seen to
         * v gives a perpendicular direction, and jitter keeps the shift within ±radiusMeters. With
         * smooth mode off or a zero radius, v is returned unchanged.
         */
        private LatLng interpolatePosition(LatLng v, double radiusMeters, double delaySec) {
            if (!smoothMode) return v;
            if (radiusMeters == 0) return v;
            // origin is set only once, on the first call, so the perpendicular is always taken
            // from that first point.
            if (this.origin == null) this.origin = v;
            double bearing = geo.bearing(origin.latitude, origin.longitude, v.latitude, v.longitude) + 90;
            double shift = jitter(radiusMeters, phase, delaySec);
            return geo.destination(v, bearing, shift);
        }

        /**
         * An IndexOutOfBoundsException is retried up to Limit times, one second apart, by
         * recursion; after that an empty list is returned. retries goes back to 0 only on success.
         */
        private ArrayList<LatLng> loadRoutePoints(int routeIndex) {
            ArrayList<LatLng> list = new ArrayList<>();
            try {
                String fileName = steps.get(routeIndex).nameFilePoints;
                list = prefs.loadPoints(fileName);
                retries = 0;
            } catch (IndexOutOfBoundsException ex) {
                if (retries < Limit) {
                    ++retries;
                    try {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    list = loadRoutePoints(routeIndex);
                }
            }
            return list;
        }

        private long lastSent;
        private long tickStart;
        /**
         * Returns the sleep left in this tick: the duration minus the work time from tickStart to
         * lastSent, never negative. With a 1 s interval and 120 ms of work it returns 880; if the
         * work overran, 0.
         */
        private long computeDelay(int durationMillis) {
            long duration = lastSent - tickStart;
            long delay = durationMillis - duration;
            return (delay >= 0) ? delay : 0;
        }

        /**
         * Each call adds one interval in seconds, and the trigger fires once the sum exceeds
         * threshold (1), then restarts. With a 1 s interval it fires every second call, with 0.5 s
         * every third.
         */
        private boolean shouldChangeAltitude() {
            altitudeCounter += updateInterval;
            boolean trigger = altitudeCounter > threshold;
            if (trigger) altitudeCounter = 0;
            return trigger;
        }

        /**
         * Same counter pattern, but only about 20% of triggers change the GPS accuracy.
         */
        private boolean shouldChangeGpsAccuracy() {
            gpsAccuracyCounter += updateInterval;
            boolean trigger = gpsAccuracyCounter > threshold;
            if (trigger) gpsAccuracyCounter = 0;
            return trigger && Math.random() >= 0.8;
        }

        /**
         * Only about 10% of triggers change the network accuracy.
         */
        private boolean shouldChangeNetworkAccuracy() {
            networkAccuracyCounter += updateInterval;
            boolean trigger = networkAccuracyCounter > threshold;
            if (trigger) networkAccuracyCounter = 0;
            return trigger && Math.random() >= 0.9;
        }

        /**
         * speedNoise applies its own 80% draw on top of this trigger.
         */
        private boolean shouldChangeSpeed() {
            speedCounter += updateInterval;
            boolean trigger = speedCounter > threshold;
            if (trigger) speedCounter = 0;
            return trigger;
        }

        // стоянка в точке loc, Un — время в минутах
        private void standAt(final LatLng loc, final double alt, double minGpsAccuracy, double maxGpsAccuracy, double minNetworkAccuracy, double maxNetworkAccuracy, double Un) {
            // The tick count is Un minutes times 60 over the interval, so 2 minutes at 1 s gives
            // 120 ticks. A Un of 0 skips the loop.
            long i = 0;
            long time = (long) (60 * Un / updateInterval);
            // Produces wandering fixes around loc, stepped at the update interval.
            final FloatingStandHelper locationSource = new FloatingStandHelper(appContext);
            locationSource.setCentralPoint(loc);
            locationSource.setRandomizeTime(threshold);
            locationSource.setTimeSleep(updateInterval);
            // Zeroing both makes computeDelay return a full tick before the first fix.
            tickStart = lastSent = 0;
            while (i < time) {
                // State 1 stays set so the route loops stop as well. State 4 is consumed here and
                // movement resumes. State 3 resets the count to a very large total on every tick
                // while it persists.
                if (commandState == 1)
                    break;
                if (commandState == 4) {
                    commandState = 0;
                    break;
                }
                if (commandState == 3) {
                    time = (long) (8586549 / updateInterval);
                    i = 0;
                }
                // Tick length in milliseconds, truncated; 0.5 s gives 500.
                int rate = (int) (1000 * updateInterval);
                long sleepTime = computeDelay(rate);
                try {
                    TimeUnit.MILLISECONDS.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                updateTimestamp();
                tickStart = SystemClock.elapsedRealtime();

                double GPS_acc = gpsNoise(minGpsAccuracy, maxGpsAccuracy);
                LatLng chunkLoc = locationSource.getNewLocation();
                double lat = chunkLoc.latitude;
                double lng = chunkLoc.longitude;

                guard.release();

                // The network fix uses the exact stop point, while the GPS fix wanders and reports
                // speed 0.
                publishPosition(loc, minNetworkAccuracy, maxNetworkAccuracy);

                locationSender.sendGpsLocation(lat, lng, alt, (float) GPS_acc, 0f);

                guard.reset();

                Intent intent = new Intent("ru.obmeto.mocklocations.sendbr");
                intent.putExtra("passdistance", distanceTotal);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                // Remaining stop time in milliseconds: 120 ticks with 20 done at a 1 s interval
                // gives 100000.
                long toFinish = (long) ((time - i) * 1000 * updateInterval);
                intent.putExtra("lts", toFinish);
                intent.putExtra("spd", 0.0);
                intent.setPackage(appContext.getPackageName());
                sendBroadcast(intent);
                // Marks the end of this tick's work so the next computeDelay subtracts it.
                lastSent = SystemClock.elapsedRealtime();
                ++i;
            }
        }

        /**
         * Sends the GPS fix after the optional sideways shift. offset/1000 (0.003) is the shift
         * limit, and speed scales the jitter step.
         */
        private void moveTo(LatLng v, double alt, double GPS_acc, double speed) {
            v = interpolatePosition(v, this.offset / 1000.0, speed);
            locationSender.sendGpsLocation(v.latitude, v.longitude, alt, (float) GPS_acc, (float) speed);
        }

        /**
         * Network accuracy is drawn from the given range. Non-system installs send coordinates
         * rounded to three decimals, so 55.75581 becomes 55.756; system installs send full
         * precision.
         */
        private void publishPosition(LatLng v, double vn, double vk) {
            double NET_acc = networkNoise(vn, vk);
            if (guard.isSystemApp()) locationSender.sendNetworkLocation(v.latitude, v.longitude, (float) NET_acc);
            else {
                double lat_3 = Math.round(v.latitude * 1000d) / 1000d;
                double lng_3 = Math.round(v.longitude * 1000d) / 1000d;
                locationSender.sendNetworkLocation(lat_3, lng_3, (float) NET_acc);
            }
        }

        public LatLng nextPoint(double speed) {

            // Converts km/h into metres per tick: 36 km/h at 1 s is 10 m. The first call only
            // loads the first two points and returns the first one without moving.
            double nextD = updateInterval * (speed / 3.6);

            int k;
            if (v1 == null) {
                v1 = nextRoutePoint();
                v2 = nextRoutePoint();
                k = 0;
            } else {
                k = 1;
            }

            // With no second point the segment is finished or has one point, and null ends the
            // movement loop.
            if (v2 == null) return null;

            // If the rest of the current leg is longer than nextD, v1 moves nextD toward v2. If
            // shorter, the leg is used up and the walk continues from v2; if equal, v1 lands on
            // v2. For example, nextD 10 with a 4 m leg and then a 15 m leg ends 6 m into the
            // second leg.
            while (k != 0) {
                double d = new GeoMath().distanceBetween(v1.latitude, v1.longitude, v2.latitude, v2.longitude);
                if (d > nextD) {
                    v1 = new GeoMath().interpolate(v1.latitude, v1.longitude, v2.latitude, v2.longitude, nextD);
                    k = 0;
                }
                if (d < nextD) {
                    nextD -= d;
                    v1 = v2;
                    v2 = nextRoutePoint();
                    // Running out of points here returns the last vertex; the following call
                    // returns null.
                    k = (v2 != null) ? 1 : 0;
                }
                if (d == nextD) {
                    v1 = v2;
                    v2 = nextRoutePoint();
                    k = 0;
                }
            }
            // Both points are saved so the position outlives the service.
            prefs.setCurrentPoint(v1);
            prefs.setNextPoint(v2);
            return v1;
        }

        private int retries = 0;
        private final int Limit = 3;

        /**
         * When the altitude trigger fires, altitude moves by up to ±5% of threshold times speed,
         * so ±2 at speed 40. The result is always clamped into [minAlt, maxAlt].
         */
        public double adjustAltitude(double minAlt, double maxAlt, double prevAlt, double speed) {
            double threshold_now = threshold;

            if (shouldChangeAltitude())
                prevAlt += (0.1 * Math.random() - 0.05) * threshold_now * speed;

            if (prevAlt < minAlt)
                prevAlt = minAlt;
            if (prevAlt > maxAlt)
                prevAlt = maxAlt;
            return prevAlt;
        }

        public double gpsNoise(double minValue, double maxValue) {
            double newValue;
            // jitterValue 0 means no value has been chosen, so a rounded value in the range is
            // picked. Later calls keep it until shouldChangeGpsAccuracy allows a new one. A range
            // that rounds to 0 picks again on every call.
            if (jitterValue == 0) {
                newValue = Math.round(minValue + (maxValue - minValue) * Math.random());
                jitterValue = newValue;
                return newValue;
            }

            if (shouldChangeGpsAccuracy()) {
                newValue = Math.round(minValue + (maxValue - minValue) * Math.random());
                jitterValue = newValue;
                return newValue;
            }
            return jitterValue;
        }

        public double networkNoise(double minValue, double maxValue) {
            double newValue;
            // Same scheme as gpsNoise, using noiseValue and the 10% gate.
            if (noiseValue == 0) {
                newValue = Math.round(minValue + (maxValue - minValue) * Math.random());
                noiseValue = newValue;
                return newValue;
            }
            if (shouldChangeNetworkAccuracy()) {
                newValue = Math.round(minValue + (maxValue - minValue) * Math.random());
                noiseValue = newValue;
                return newValue;
            }
            return noiseValue;
        }

        /**
         * When the speed trigger fires and an 80% draw passes, speed shifts by up to ±10 times
         * threshold, so 30 with a shift of 4.2 becomes 34.2. The result is always clamped into the
         * range.
         */
        public double speedNoise(double minValue, double maxValue, double currValue, double speedK) {
            double shift = 0;
            if (shouldChangeSpeed() && Math.random() < 0.8) {
                shift = 20.0 * Math.random() - 10.0;
            }
            currValue += shift * threshold;
            if (currValue < minValue)
                currValue = minValue;
            if (currValue > maxValue)
                currValue = maxValue;
            return currValue;
        }

        public LatLng nextRoutePoint() {

            // Returns null once every point is used. Otherwise it saves the advanced index, so a
            // resumed run continues after the last point handed out.
            if (pointIndex == points.size()) return null;
            LatLng res = points.get(pointIndex);
            ++pointIndex;
            prefs.setPointIndex(pointIndex);
            return res;

        }

        /**
         * 0 in this field and in jitterValue marks a value not yet chosen.
         */
        private double noiseValue = 0;
        private double jitterValue = 0;
        private double speedCounter = 0;
        /**
         * Seconds the counters must exceed. It also scales the speed and altitude steps and sets
         * the randomisation time for standing.
         */
        private double threshold = 1;
        private double gpsAccuracyCounter = 0;
        private double networkAccuracyCounter = 0;
        private double altitudeCounter = 0;

        /**
         * Adds a small random step, scaled by the interval and speedK, to p and clamps the result
         * into [-multiply, multiply]. With p 0, interval 1 and speedK 50 the step is within
         * ±0.005, then clamped to ±0.003 when multiply is 0.003.
         */
        public double jitter(double multiply, double p, double speedK) {
            double variation;
            double limit;
            variation = (Math.random() * 0.0002 - 0.0001) * updateInterval * speedK;
            limit = -1d * multiply;
            p += variation;
            if (p < limit)
                p = limit;
            if (p > multiply)
                p = multiply;
            return p;
        }

        /**
         * For each segment: stand at its first point, move tick by tick until nextPoint returns
         * null, stand at its last point, then advance routeIndex.
         */
        public void runSimulation() {
            // Setting state 3 before the first stand makes the start stop last until a 4 or 1
            // command. The broadcast reaches this service's own receiver, which sets the same
            // value.
            if (standUpAtStart) {
                commandState = 3;
                Intent i = new Intent("com.example.fakegpsrouteandlocation.ServFL").setPackage(appContext.getPackageName()).putExtra("msg", 3);
                sendBroadcast(i);
                standUpAtStart = false;
            }

            LatLng prevLoc = null;
            double altitude = 0;
            double minGpsAccuracy = 0;
            double minNetworkAccuracy = 0;

            while (commandState != 1) {
                // Ends when there are no steps or routeIndex has passed the last segment.
                if (steps == null || (routeIndex + 1) > steps.size())
                    break;

                boolean keepGoing = true;
                points = loadRoutePoints(routeIndex);
                double minSpeed = steps.get(routeIndex).minSpeed;
                double maxSpeed = steps.get(routeIndex).maxSpeed;
                double minAltitude = steps.get(routeIndex).minAltitude;
                double maxAltitude = steps.get(routeIndex).maxAltitude;
                minGpsAccuracy = steps.get(routeIndex).minGpsAccuracy;
                double maxGpsAccuracy = steps.get(routeIndex).maxGpsAccuracy;
                minNetworkAccuracy = steps.get(routeIndex).minNetworkAccuracy;
                double maxNetworkAccuracy = steps.get(routeIndex).maxNetworkAccuracy;
                if (points != null && !points.isEmpty()) {
                    // beginStopTime is in minutes, as standAt expects.
                    standAt(points.get(0), minAltitude, minGpsAccuracy, maxGpsAccuracy, minNetworkAccuracy, maxNetworkAccuracy, steps.get(routeIndex).beginStopTime);
                }

                if (steps != null && steps.size() > routeIndex && steps.get(routeIndex).beginStopTime != 0)
                    ServFL.this.updateEngine();

                // Movement starts at minSpeed. Altitude starts from maxAltitude, and
                // adjustAltitude clamps it.
                double prevSpeed = minSpeed;
                double prevAltitude = maxAltitude;
                altitude = minAltitude;
                while (keepGoing) {

                    tickStart = SystemClock.elapsedRealtime();
                    if (commandState == 1)
                        break;
                    double speed;
                    // Speed sources in order of priority: external broadcast, the turn-aware
                    // random model, then bounded noise.
                    if (gpsSpeed != -1) {
                        speed = gpsSpeed;
                    } else if (speedRandomMode) {
                        speed = nextSpeed(prevLoc, minSpeed, maxSpeed, prevSpeed, 0);
                    } else {
                        speed = speedNoise(minSpeed, maxSpeed, prevSpeed, 0);
                    }
                    prevSpeed = speed;
                    prevLoc = route.nextPoint(speed);
                    altitude = adjustAltitude(minAltitude, maxAltitude, prevAltitude, speed);
                    double gpsAccuracyDynamic = gpsNoise(minGpsAccuracy, maxGpsAccuracy);

                    // A null from nextPoint ends the segment: continue skips sending, and the loop
                    // test then fails.
                    keepGoing = prevLoc != null;
                    if (!keepGoing) {
                        prevAltitude = altitude;
                        continue;
                    }
                    guard.release();
                    // The network fix goes out before the GPS fix, both between release() and
                    // reset(). Max accuracy is passed first here, but the draw formula covers the
                    // same range either way.
                    publishPosition(prevLoc, maxNetworkAccuracy, minNetworkAccuracy);
                    moveTo(prevLoc, altitude, gpsAccuracyDynamic, speed);
                    guard.reset();

                    // A hold command stops movement here for 5940 minutes (99 hours). Inside
                    // standAt, state 3 keeps extending the stop until a 1 or 4 arrives.
                    if (commandState == 3) {
                        standAt(prevLoc, altitude, minGpsAccuracy, maxGpsAccuracy, minNetworkAccuracy, maxNetworkAccuracy, 5940.0);
                    }

                    // p1 carries over between segments, so only the first tick of a run adds no
                    // distance.
                    if (p1 != null) {
                        Location location = new Location("temp");
                        location.setLatitude(prevLoc.latitude);
                        location.setLongitude(prevLoc.longitude);
                        distanceTotal += location.distanceTo(p1);
                        prefs.setPassedDistance(distanceTotal);
                        Intent intent = new Intent("ru.obmeto.mocklocations.sendbr").setPackage(appContext.getPackageName());
                        intent.putExtra("passdistance", distanceTotal);
                        intent.putExtra("lat", prevLoc.latitude);
                        intent.putExtra("lng", prevLoc.longitude);
                        intent.putExtra("spd", prevSpeed);
                        sendBroadcast(intent);
                    }
                    p1 = new Location("temp");
                    p1.setLatitude(prevLoc.latitude);
                    p1.setLongitude(prevLoc.longitude);

                    // Marks the end of work so the sleep below fills the rest of the tick.
                    lastSent = SystemClock.elapsedRealtime();
                    int rate = (int) (1000 * updateInterval);
                    long sleepTime = computeDelay(rate);
                    try {
                        TimeUnit.MILLISECONDS.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    updateTimestamp();
                    prevAltitude = altitude;
                }

                // The arrival notification is skipped after a stop command.
                if (commandState != 1)
                    stopEngine();
                double restTime = 0;
                if (points != null && !points.isEmpty()) {
                    if (steps != null && steps.size() >= (routeIndex + 1)) {
                        restTime = steps.get(routeIndex).endStopTime;
                    }
                    standAt(points.get(points.size() - 1), altitude, minGpsAccuracy, maxGpsAccuracy, minNetworkAccuracy, maxNetworkAccuracy, restTime);
                }

                // The pre-increment moves to the next segment, and the continued notification is
                // shown unless that was the last one. In that case repeating mode wraps the index
                // to 0.
                if (++routeIndex != steps.size())
                    updateEngine();
                if (routeRepeat && routeIndex == steps.size()) {
                    routeIndex = 0;
                    updateEngine();
                }
                // Clearing v1 makes nextPoint load the first two points of the next segment.
                pointIndex = 0;
                v1 = null;
                prefs.setRouteIndex(routeIndex);
                prefs.setPointIndex(pointIndex);
            }
            // End of run: report the total distance, clear saved progress so the next start begins
            // at the first segment, and send the last position to ServSE.
            Intent tmp = new Intent("ru.obmeto.mocklocations.sendbr").setPackage(appContext.getPackageName());
            tmp.putExtra("enddist", Double.valueOf(distanceTotal));
            tmp.putExtra("endroute", true);
            sendBroadcast(tmp);
            prefs.setRouteIndex(0);
            prefs.setPointIndex(0);
            prefs.setPassedDistance(0);
            // Movement normally ends with prevLoc null; only a stop command during movement leaves
            // the last sent point.
            if (prevLoc == null && points != null && !points.isEmpty()) {
                prevLoc = points.get(points.size() - 1);
            }
            sendServiceIntent(prevLoc, altitude, minGpsAccuracy, minNetworkAccuracy, updateInterval);
        }

        /**
         * v1 is the current position on the leg, and v2 the vertex being approached.
         */
        private LatLng v1, v2;
        /**
         * The previous tick's fix, used to add up the distance travelled.
         */
        private Location p1 = null;
        /**
         * Metres covered so far, restored from settings and saved after each moving tick.
         */
        private double distanceTotal;
        /**
         * A separate Files instance from the service's, created in the constructor.
         */
        private Files prefs;

    }
}
