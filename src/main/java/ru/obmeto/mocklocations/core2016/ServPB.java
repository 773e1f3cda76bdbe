/*
 * A background service that replays a GPX track point by point through LocationSimulator and
 * broadcasts progress and run state to the app. onStartCommand takes the route file and speed from
 * the intent, or from saved settings when the intent is null, which happens when the system
 * restarts the service. A worker thread then imports the file, optionally resamples it, and runs
 * playRoute while holding a wake lock. playRoute fills each pair of points with interpolated
 * points sleepTime seconds apart and saves its step indices so a restart resumes there. The
 * playbackState field, written by the state receiver, is polled by the worker to stop, pause and
 * resume.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.maps.model.LatLng;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Point;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.GeoMath;
import ru.obmeto.mocklocations.LocationSimulator;
import ru.obmeto.mocklocations.ServSE;
import app.track.PointTrack;

public class ServPB extends Service
    implements LocationSimulator.SimulatorListener {
  /**
   * Seconds between interpolated points; also the step time used while paused.
   */
  private double sleepTime = 1.0;
  private ServiceNotifier notifier;
  private PowerManager.WakeLock wakeLock;
  private PowerManager powerManager;
  private LocationSimulator routePlayer;
  private BroadcastReceiver stateReceiver, stopReceiver;
  private Gpx gpx;
  private File routeFile;
  /**
   * Control code from the state receiver: 1 and 5 stop, 3 pauses, 4 resumes, and 6 asks for a
   * run-state broadcast.
   */
  private int playbackState;
  private Context appContext;
  private int runState = 0;
  /**
   * -1 means the track keeps its own timing and is not resampled.
   */
  private float speed = -1;
  private SettingsStore prefs;
  private Files files;

  /**
   * Sends up to 10 broadcasts with semsg 1, 500 ms apart, and stops as soon as ServSE is no longer
   * running. It runs on the calling thread, so onStartCommand can be held for up to about 5 s. An
   * interrupted sleep only skips to the next attempt.
   */
  private void pingService(Context context) {
    int i = 0;
    do {
      if (i >= 10 || !files.isServiceRunning(ServSE.class)) return;

      try {
        context.sendBroadcast(new Intent("com.example.fakegpsrouteandlocation.ServSE")
                                  .setPackage(getPackageName())
                                  .putExtra("semsg", 1));
        TimeUnit.MILLISECONDS.sleep(500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      i++;
    } while (true);
  }

  /** Acquire a CPU WakeLock so playback isn't interrupted by device sleep. */
  private void acquireWakeLock() {
    // acquire() with no timeout holds the lock until releaseWakeLock runs. Any failure is only
    // logged, and playback goes on without the lock.
    try {
      powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                          this.getPackageName() + ":ML_WakeLock");
      if (wakeLock != null) {
        wakeLock.acquire();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Release the CPU WakeLock acquired during playback. */
  private void releaseWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Send the last played point to {@link ServSE}. */
  private void sendLocation(Point lastPoint) {
    if (!files.isSendLastLocation()) {
      return;
    }

    double networkAccurasy = files.getNetworkAccuracy();
    double gpsAccurasy = files.getGpsAccuracy();

    // Starts ServSE with the point, its elevation, both accuracies and sleepTime.
    Intent intent = new Intent(appContext, ServSE.class);

    intent.putExtra("se_location",
                     new LatLng(lastPoint.getLatitude().doubleValue(),
                                lastPoint.getLongitude().doubleValue()));
    intent.putExtra("se_altitude", lastPoint.getElevation());
    intent.putExtra("se_gps_accurasy", gpsAccurasy);
    intent.putExtra("se_network_accurasy", networkAccurasy);
    intent.putExtra("se_time_sleep", sleepTime);
    appContext.startService(intent);
  }

  /** @return the number of seconds between two GPX points (using their timestamps). */
  private double secondsBetween(Point first, Point second) {
    // A null second point counts as 0 s. From 12:00:00.000 to 12:00:02.500 the result is 2.5.
    if (second == null) {
      return 0;
    }

    long sequencialTime = second.getTime().getMillis() - first.getTime().getMillis();

    return (double)sequencialTime / 1000.0;
  }

  /** Listen for playback control messages. */
  private BroadcastReceiver createStateReceiver() {
    return new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        // An intent without msg leaves the state unchanged, but a state already at 6 still
        // triggers a broadcast.
        if (intent.hasExtra("msg")) {
          playbackState = intent.getIntExtra("msg", 0);
        }

        if (playbackState == 6) {
          broadcastRunState();
        }
      }
    };
  }

  /** Listen for requests to re-broadcast the current run state to the UI. */
  private BroadcastReceiver createStopReceiver() {
    return new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        broadcastRunState();
      }
    };
  }

  /** Play route points with timing interpolation, listening for pause/stop/resume signals. */
  private void playRoute(ArrayList<Point> points,
                         int start,
                         int startInner,
                         double totalDistance) {
    // Kept in a field so that broadcastRunState can report its total distance.
    routePlayer = new LocationSimulator(this);
    routePlayer.setListener(this);
    // -1e8 turns the altitude jitter off, so the points' own elevations are sent.
    routePlayer.setNoiseRange(-1e8f, -1e8f);
    // On a restart this is the saved passed distance, so the distance count continues.
    routePlayer.setTotalDistance(totalDistance);
    int count = points.size();
    Point lastPlayedPoint = null;
    // An empty list, or a start index at or past the end, skips the loop; lastPlayedPoint then
    // stays null and nothing is sent to ServSE.
    for (int i = start; i < count; i++) {
      // Stop / pause flags set from outside via broadcasts; 1 and 5 end playback.
      prefs.putInt("saved_playback_route_step", i);
      if (playbackState == 1 ||
          playbackState == 5) {
        break;
      }
      int next = i + 1;

      // The last route point is played once, with step 0 and no interpolation. A one-point route
      // comes straight here.
      if (next >= count) {
        // End of route: play final point.
        routePlayer.setStepDistance(0.0);
        routePlayer.playPoint(points.get(i));
        broadcastPosition(routePlayer.getMeasuredSpeed(), routePlayer.getTotalDistance(),
                          routePlayer.currentPosition);
        break;
      }

      Point a = points.get(i);
      Point b = points.get(next);
      ArrayList<Point> interpolated = interpolatePoints(a, b);
      // Only the segment playback resumed in starts at the saved inner step.
      for (int j = (i == start) ? startInner : 0; j < interpolated.size(); j++) {
        if (playbackState == 1 ||
            playbackState == 5)
          break;
        prefs.putInt("saved_playback_route_mid_step", j);

        lastPlayedPoint = interpolated.get(j);

        int nextJ = j + 1;
        // The value is a time in seconds: the gap to the next interpolated point or, for the last
        // one, to b.
        double distance =
            (nextJ <
             interpolated.size()) ? secondsBetween(interpolated.get(j), interpolated.get(nextJ)) :
                                    secondsBetween(interpolated.get(j), b);
        routePlayer.setStepDistance(distance);
        routePlayer.playPoint(lastPlayedPoint);
        broadcastPosition(routePlayer.getMeasuredSpeed(), routePlayer.getTotalDistance(),
                          routePlayer.currentPosition);

        // Keep replaying this point while playback is paused.
        waitWhilePaused(lastPlayedPoint);
        if (playbackState == 3) {
          // paused inside inner loop: rewind by one to replay this point next cycle
          j--;
          setRunState(2);
        }
        // playbackState stays 4 after a resume, so every following point rebroadcasts run state 1.
        if (playbackState == 4) setRunState(1);
      }
    }
    // The simulator is stopped whether the route finished or was stopped. lastPlayedPoint holds
    // the last interpolated point, not the final point played in the end branch.
    routePlayer.stop();
    if (lastPlayedPoint != null) sendLocation(lastPlayedPoint);
  }

  /** Update and broadcast the run state (0 stopped, 1 running, 2 paused). */
  private void setRunState(int state) {
    runState = state;
    broadcastRunState();
  }

  /** Block the caller until the user resumes or stops playback. */
  private void waitWhilePaused(Point pointWhilePaused) {
    if (playbackState == 3) {
      setRunState(2);
      int currentState;
      // The same point is replayed with step time sleepTime each round, so the position stays
      // fixed. The loop exits on 4, 1 or 5, and run state 1 is set even when stopping; playRoute's
      // own checks then break out.
      do {
        routePlayer.setStepDistance(sleepTime);
        routePlayer.playPoint(pointWhilePaused);
        broadcastPosition(routePlayer.getMeasuredSpeed(), routePlayer.getTotalDistance(),
                          routePlayer.currentPosition);
        currentState = playbackState;
      } while (currentState != 4 &&
               currentState != 1 &&
               currentState != 5);
      setRunState(1);
    }
  }

  private void finishPlayback() { notifier.showArrival(); }

  /** Broadcast the current position so the UI can move its map marker. */
  private void broadcastPosition(double spd, double distance, LatLng pos) {
    // Saving the passed distance first lets a restart with a null intent resume the distance from
    // it.
    prefs.putFloat(SettingsStore.passDistanceKey, (float)distance);
    Intent intent = new Intent("ru.obmeto.mocklocations.sendbr");
    intent.putExtra("spd", spd);
    intent.putExtra("passdistance", distance);
    intent.putExtra("lat", pos.latitude);
    intent.putExtra("lng", pos.longitude);
    intent.setPackage(appContext.getPackageName());
    sendBroadcast(intent);
  }

  /** Broadcast the current run state to the UI so it can update its buttons. */
  private void broadcastRunState() {
    Intent broadcast = new Intent("pb_run_roue");
    broadcast.setPackage(this.getPackageName());
    broadcast.putExtra("pb_run_roue", runState);
    // end_route_distance is added only when stopped and once a player exists.
    if (runState == 0 && routePlayer != null) {
      broadcast.putExtra("end_route_distance", routePlayer.getTotalDistance());
    }
    sendBroadcast(broadcast);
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
  public IBinder onBind(Intent arg0) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    notifier = new ServiceNotifier(getApplicationContext(), this);
    stateReceiver = createStateReceiver();
    stopReceiver = createStopReceiver();
    // Both receivers are registered once per service instance and unregistered in onDestroy.
    registerAppReceiver(stateReceiver,
                        new IntentFilter("com.example.fakegpsrouteandlocation.ServFL"));
    registerAppReceiver(stopReceiver, new IntentFilter("get_pb_run_roue"));
  }

  /** Register a receiver that only accepts broadcasts from this app. */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // The flag argument exists from API 33 (TIRAMISU); earlier versions use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (stateReceiver != null) {
      unregisterReceiver(stateReceiver);
    }
    if (stopReceiver != null) {
      unregisterReceiver(stopReceiver);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    appContext = this;
    files = new Files(this);

    prefs = new SettingsStore(this.getBaseContext());
    pingService(this);
    int startIndex = 0;
    int startMidIndex = 0;
    double distFrom = 0;
    // A null intent means the system restarted the service, so the file, speed, step indices and
    // distance all come from saved settings. A new request starts at step 0 instead.
    if (intent == null) {
      startIndex = prefs.getInt("saved_playback_route_step", 0);
      startMidIndex = prefs.getInt("saved_playback_route_mid_step", 0);
      distFrom = prefs.getFloat(SettingsStore.passDistanceKey, 0);
      String routeFileName = prefs.getString("saved_playback_route_file", "");
      routeFile = new File(routeFileName);
      speed = prefs.getFloat(SettingsStore.playbackSpeedKey, -1);
    } else {
      String path = intent.getStringExtra("imported_file_name");
      routeFile = new File(path);
      prefs.putString("saved_playback_route_file", routeFile.toString());

      float speedFromRequest = intent.getFloatExtra("speed", -1);
      speed = speedFromRequest;
      prefs.putFloat(SettingsStore.playbackSpeedKey, speedFromRequest);
    }
    // Copied into final locals so the anonymous Runnable can read them.
    final int startStep = startIndex;
    final int startMidStep = startMidIndex;
    final double startDist = distFrom;
    // Playback runs off the main thread because playRoute blocks until the route ends or is
    // stopped.
    new Thread(new Runnable() {
        @Override
        public void run() {
          gpx = GpxHelper.importFile(routeFile);
          PointTrack pointTrack = new PointTrack(GpxHelper.extractTrackPoints(gpx));

          // Only a requested speed triggers resampling; -1 keeps the file's points.
          if (speed != -1) pointTrack.resampleByInterval(speed);

          startSatelliteTracking();
          setRunState(1);
          acquireWakeLock();
          playRoute(pointTrack.getPoints(), startStep, startMidStep, startDist);
          releaseWakeLock();
          setRunState(0);
          finishPlayback();
          stopSelf();
        }
      })
        .start();
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a followed by points placed every sleepTime seconds along the bearing from a to b; b
   * itself is left out. With a 5 s gap and sleepTime 1, ccTime takes 1, 2, 3 and 4, giving 5
   * points in all.
   */
  public ArrayList<Point> interpolatePoints(Point a,
                                            Point b) {
    ArrayList<Point> interpolateds = new ArrayList<>();
    interpolateds.add(a);
    double duration = secondsBetween(a, b);
    // Gaps of sleepTime seconds or less keep only a.
    if (duration > sleepTime) {
      GeoMath geoMath = new GeoMath();
      double distanceAB = geoMath.distanceBetween(
          a.getLatitude(),
          a.getLongitude(),
          b.getLatitude(), b.getLongitude());
      double bearingAB = geoMath.bearing(
          a.getLatitude(), a.getLongitude(),
          b.getLatitude(), b.getLongitude());

      double distanceSkaler = distanceAB / duration;
      double distanceCurrentScaler = distanceSkaler * sleepTime / 1000.0;

      double ccTime = sleepTime;
      // currentDistans grows by the same amount each round, so the k-th added point lies k equal
      // steps from a along bearingAB.
      double currentDistans = distanceCurrentScaler;
      while (ccTime < duration) {

        LatLng interpolatedPoint = geoMath.destination(
            new LatLng(a.getLatitude(), a.getLongitude()),
            bearingAB, currentDistans);
        double interpolatedElevation = 0.0;
        if (b.getElevation() != null && a.getElevation() != null) {
          // Elevation is interpolated linearly by time: at 2 s of a 5 s gap from 100 m to 110 m it
          // is 104 m. If either elevation is missing it stays 0.
          double deltaElevation = ccTime / duration * (b.getElevation() - a.getElevation());
          interpolatedElevation = a.getElevation() + deltaElevation;
        }

        int currentTime = (int)(ccTime * 1000.0);
        TrackPoint.Builder pointBuilder = new TrackPoint.Builder();
        pointBuilder.setElevation(interpolatedElevation);
        pointBuilder.setLatitude(interpolatedPoint.latitude);
        pointBuilder.setLongitude(interpolatedPoint.longitude);
        pointBuilder.setName(a.getName());
        // The time is a's timestamp plus ccTime in milliseconds, so secondsBetween on consecutive
        // points gives sleepTime again.
        pointBuilder.setTime(a.getTime().plusMillis(currentTime));
        TrackPoint interpolatedPointGpx = pointBuilder.build();

        currentDistans += distanceCurrentScaler;
        interpolateds.add(interpolatedPointGpx);
        ccTime += sleepTime;
      }
    }
    return interpolateds;
  }

  /**
   * Only asks the notifier to show its start notification.
   */
  void startSatelliteTracking() { notifier.showStart(); }
}
