/*
 * Runs the main map screen of a mock-location app. A long-press on the map adds a point. From the
 * second point on, a background SegmentRouteTask asks RouteBuilder for a path from the previous
 * point, appends it to pathHelper and saves the whole path as buffer file "B"+bufFileNum. Play
 * opens SetPathActivity (request 121), and start launches the ServFL service; three broadcast
 * receivers then feed back progress, pause state and purchase events. A status integer kept in
 * Files decides in onResume which buttons show, and statuses 2 and 4 count as playback in
 * progress. The map arrives later through onProviderReady, so redraws asked for before that are
 * deferred with a pending flag.
 */
package ru.obmeto.mocklocations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.main.GoogleAccuracyDialog;
import app.main.NavigationDrawerController;
import map.CameraPosition2;
import map.MapSwitcher;
import nb.TrialManager;
import startup.ActivityPreparer;
import ru.obmeto.mocklocations.core2016.AdController;
import ru.obmeto.mocklocations.core2016.Logger;
import ru.obmeto.mocklocations.core2016.BillingRepository;
import ru.obmeto.mocklocations.core2016.DistanceUnits;
import ru.obmeto.mocklocations.core2016.OsrmServerConfig;
import ru.obmeto.mocklocations.core2016.PathHelper;
import ru.obmeto.mocklocations.core2016.PermissionsHelper;
import ru.obmeto.mocklocations.core2016.RecommendedAppChecker;
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper;
import ru.obmeto.mocklocations.core2016.RootHelper2017;
import ru.obmeto.mocklocations.core2016.RouteBuilder;
import ru.obmeto.mocklocations.core2016.RouteMapDrawer;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.fragments.ChooseActivityFragment;
import ru.obmeto.mocklocations.provider.MapManager;
import ru.obmeto.mocklocations.provider.MyMapState;
import ru.obmeto.mocklocations.provider.MyMarkerOptions;
import ru.obmeto.mocklocations.provider.MyPolylineOptions;
import ru.obmeto.mocklocations.ui.DeviceInfoActivity;
import ru.obmeto.mocklocations.ui.DonateActivity;
import ru.obmeto.mocklocations.ui.EnableMockDialog;
import ru.obmeto.mocklocations.ui.ExtendTrialActivity;
import ru.obmeto.mocklocations.ui.FavoritesActivity;
import ru.obmeto.mocklocations.ui.ImportExportActivity;
import ru.obmeto.mocklocations.ui.RenamedActivity;

/**
 * Implements ChooseActivityFragment.ChooseActivityListener so the drawer can switch to the
 * manual-control or playback screens, and MapSwitcher.ProviderCallback so it receives the
 * MapManager once the map has loaded.
 */
public class MainActivity extends AppCompatActivity
        implements ChooseActivityFragment.ChooseActivityListener, MapSwitcher.ProviderCallback {

    protected static ArrayList<Integer> ArrPoint = new ArrayList<>();
    /**
     * Event names passed to analytics.logEvent. The app*, repack and notRepack keys are logged at
     * launch, flServiceKey when the route service starts, and standPointSearchKey when playback
     * starts straight after a save.
     */
    public static String startServiceKey = "start_servise";
    public static String serviceNameKey = "servise_name";
    public static String flServiceKey = "servFL";
    public static String mcServiceKey = "servMC";
    public static String pbServiceKey = "servPB";
    public static String appRootKey = "app_root";
    public static String appNoRootKey = "app_no_root";
    public static String appXposKey = "app_xpos";
    public static String repackKey = "r_is_repack";
    public static String notRepackKey = "r_is_not_repack";
    public static String standPointSearchKey = "use_stand_point_in_search";

    /**
     * Map controller abstraction layer.
     */
    private MapManager mapController;
    private MapSwitcher mapFragment;
    /**
     * Id matched in onCreateDialog to build the dialog asking to update Google Play services.
     */
    private final int dialogUpdateId = 112;
    private OrientationHelper orientationLock;

    private Button playButton;
    private Button destroyButton;

    private TextView speedLabel;
    private TextView topLabel;
    private BroadcastReceiver routeReceiver;
    /**
     * -1 means no route is loaded; RouteLoadTask sets it to 0 and onClickDestory sets it back to
     * -1.
     */
    private long lastRouteId = -1;
    /**
     * Set only after routeReceiver is registered, so onDestroy does not unregister a receiver that
     * onCreate never reached.
     */
    private boolean receiverRegistered = false;
    private TimeFormatter timeFormatter;
    private DistanceUnits unitFormatter;
    private Files files;
    private SettingsStore settings;
    private Context appContext;
    /**
     * Set when mock location is off on a non-system install, or when the Xposed one-day timeout
     * fires; it stops openStartActivity from forwarding to ManualControlActivity.
     */
    private boolean trialExpiredFlag = false;
    private Menu optionsMenu;
    private CheckBox checkbox;
    private String logTag = "MyLog";
    /**
     * Cached overlay options that survive in the instance state and can be replayed onto a new map
     * by redrawMapOverlays; SegmentRouteTask adds one polyline per segment, and onClickDestory and
     * the playback statuses in onResume clear them.
     */
    private ArrayList<MyMarkerOptions> markerOptionsList = new ArrayList<>();
    private ArrayList<MyPolylineOptions> polylineOptionsList = new ArrayList<>();
    MyPolylineOptions currentPolyline;
    SegmentRouteTask routeTask;
    private BroadcastReceiver bayReceiver;
    /**
     * One Intent to SetPathActivity that is reused; startRouteSetup and startOnePointRoute
     * overwrite all its extras before each launch.
     */
    private Intent setPathIntent;
    private PathHelper pathHelper;
    private RouteMapDrawer routeOverlay;
    private LinearLayout compassLayout;
    /**
     * Last simulated position from the route broadcast; it is 0,0 when the broadcast carries no
     * coordinates.
     */
    private double currentLat, currentLng;
    /**
     * savedPlayEnabled stays null until the play button state is first captured, so null means
     * "don't restore". restoredFlag makes the next onResume skip its status switch once, after
     * onRestoreInstanceState brought back the overlay lists for an unchanged status.
     */
    private Boolean savedPlayEnabled = null, restoredFlag = false;
    private LinearLayout adLayout;
    private NavigationDrawerController drawerToggle;
    ProgressDialog progressDialog;
    private AdController adHelper;
    private PermissionsHelper permissionHelper;
    private BroadcastReceiver serviceReceiver;
    private RemoteConfigHelper remoteConfig;
    /**
     * Set when a search or save result has just positioned the camera, so the next
     * restoreCameraPosition skips once instead of jumping back to the stored position.
     */
    private boolean cameraRestored = false;
    private MyMapState savedMapState;
    private boolean pendingMapClear = false;
    private boolean pendingMapRedraw = false;
    private boolean firstRun = true;
    private EnableMockDialog mockDialog;

    private FirebaseAnalytics analytics;
    /**
     * Distance in metres reported by the route service while playing.
     */
    private double passedDistance = 0;
    /**
     * Number in the buffer route file name "B"+n. It is 0 after a reset, parsed from the last
     * saved step after a save, and incremented in onResume when status 3 is seen.
     */
    private int bufFileNum;
    /**
     * Time of the last map touch or long-press; camera following stays off until 20 seconds after
     * it.
     */
    private long lastTouchTime;

    /**
     * For installs that are time-limited and not full, this opens PurchaseActivity with nameextra
     * 4 and finishes once more than 86,400,000 ms have passed since the limit start. A start time
     * of 0 means the limit has not started, and nothing happens.
     */
    private void checkTrialExpired() {
        // 1 means the full version
        if (files.getPurchaseState() == 1) return;
        if (!files.isTimeLimited()) return;
        long current = Calendar.getInstance().getTimeInMillis();
        long trial = files.getLimitStartTime();
        if (trial == 0)
            return;
        // 1000 ms to sec 60 sec to min 60 min to hour 24 hours  = 1 day
        if ((current - trial) > 1000 * 60 * 60 * 24) {
            startActivity(new Intent(this, PurchaseActivity.class)
                    .putExtra("nameextra", 4));
            finish();
        }
    }

    private void showBackspaceButton() {
        findViewById(R.id.btbackspace).setVisibility(View.VISIBLE);
    }

    /**
     * Switches the route provider from "no" to "google_directions_api" when a Directions key
     * longer than 10 characters is stored. Any provider already chosen is left alone. It runs on
     * every onResume.
     */
    private void updateRouteProvider() {
        String providerKey = settings.getStringByScope(
                "RouteProvider", "no", Boolean.TRUE);
        String googleKey = settings.getStringByScope(
                "GoogleDirectionsKey", "", Boolean.TRUE);
        if (providerKey.equals("no") && googleKey.length() > 10) {
            settings.putStringByScope(
                    "RouteProvider",
                    "google_directions_api",
                    Boolean.TRUE);
        }
    }

    /**
     * btdestory and btstop share one slot: this shows destroy and showStopButton shows stop.
     */
    private void showDestroyButton() {
        findViewById(R.id.btdestory).setVisibility(View.VISIBLE);
        findViewById(R.id.btstop).setVisibility(View.INVISIBLE);
    }

    /**
     * Each of the four show*Button methods makes exactly one of btstart, btplay, btpause and
     * btendpause visible. This one shows the button that ends a pause.
     */
    private void showEndPauseButton() {
        findViewById(R.id.btstart).setVisibility(View.INVISIBLE);
        findViewById(R.id.btplay).setVisibility(View.INVISIBLE);
        findViewById(R.id.btpause).setVisibility(View.INVISIBLE);
        findViewById(R.id.btendpause).setVisibility(View.VISIBLE);
    }

    /**
     * On the first run it opens HelpActivity with request 356 and stores the flag at once, so help
     * shows only once; permissions are then asked from handleRequestCode after help returns. Later
     * runs ask for permissions here directly. The trial-extension offer is checked either way.
     */
    private void showHelpOnFirstRun() {
        if (!settings.getBooleanByScope("show_help", false, Boolean.TRUE)) {
            Intent i = new Intent(this, HelpActivity.class);
            startActivityForResult(i, 356);
            settings.putBooleanByScope("show_help", true, Boolean.TRUE);
        } else {
            this.permissionHelper.requestPermissions();
        }
        new TrialManager(this).showExtendTrialIfNeeded();
    }

    /**
     * Shown while playback runs; tapping it pauses through onClickPause.
     */
    private void showPauseButton() {
        findViewById(R.id.btstart).setVisibility(View.INVISIBLE);
        findViewById(R.id.btplay).setVisibility(View.INVISIBLE);
        findViewById(R.id.btpause).setVisibility(View.VISIBLE);
        findViewById(R.id.btendpause).setVisibility(View.INVISIBLE);
    }

    /**
     * The field is always set to null in the finally block, so later calls are no-ops. Any
     * exception from dismissing is swallowed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Shown while a route is being edited; the play button's enabled state is managed separately.
     */
    private void showPlayButton() {
        findViewById(R.id.btstart).setVisibility(View.INVISIBLE);
        findViewById(R.id.btplay).setVisibility(View.VISIBLE);
        findViewById(R.id.btpause).setVisibility(View.INVISIBLE);
        findViewById(R.id.btendpause).setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the mock accuracy: 1.0 only when the mock-location setting is off, the app is a system
     * app, and the purchase state is full or a trial is active; otherwise 1000.0. For example, a
     * system install on trial with mock off gets 1.0, and a normal install always gets 1000. It
     * also raises trialExpiredFlag (never clearing it) and records the first start for system
     * apps. It always returns true.
     */
    private boolean applyMockSettings() {

        MockLocationChecker checker = new MockLocationChecker(this);
        if (!checker.isMockLocationEnabled() && !checker.isSystemApp()) {
            trialExpiredFlag = true;
        }

        if (checker.isSystemApp()) {
            checkDailyTrial();
        }

        boolean isActiveFullOrTrail = files.getPurchaseState() == 1
                | files.isTrial(); // full || trial
        // Both operands of the non-short-circuit & are evaluated; the result is the same as with
        // &&.
        boolean needRarAceuracy = isActiveFullOrTrail & checker.isSystemApp();

        if (!checker.isMockLocationEnabled() & needRarAceuracy) {
            files.setMockAccuracy(1.0f);
        } else {
            files.setMockAccuracy(1000.0f);
        }

        return true;
    }

    private void refreshAdBanner() {
        adHelper.showBanner();
    }

    /**
     * Adapter for the drawer lambda, which expects a kotlin.Unit result; it returns null after
     * opening manual control.
     */
    private kotlin.Unit manualControlAction() {
        openManualControl();
        return null;
    }

    /**
     * Shown after a saved route is loaded (status 3 in onResume) or when backspacing leaves a
     * single point.
     */
    private void showStartButton() {
        findViewById(R.id.btstart).setVisibility(View.VISIBLE);
        findViewById(R.id.btplay).setVisibility(View.INVISIBLE);
        findViewById(R.id.btpause).setVisibility(View.INVISIBLE);
        findViewById(R.id.btendpause).setVisibility(View.INVISIBLE);
    }

    /**
     * Same kind of adapter as manualControlAction, for the playback screen.
     */
    private kotlin.Unit playbackAction() {
        openPlayback();
        return null;
    }

    private void showStopButton() {
        findViewById(R.id.btdestory).setVisibility(View.INVISIBLE);
        findViewById(R.id.btstop).setVisibility(View.VISIBLE);
    }

    /**
     * Replaces pathHelper with the instance saved under "ph" and attaches this activity as its
     * context. The saved map state is kept until onProviderReady or onResume applies it.
     */
    private void restorePathState(Bundle savedInstanceState) {
        pathHelper = savedInstanceState.getParcelable("ph");
        pathHelper.setContext(this);
        savedMapState = savedInstanceState.getParcelable("mapstate");
    }

    /**
     * Without a map yet, it only sets pendingMapClear instead of clearing.
     */
    private void clearMapOverlays() {
        if (mapController != null) {
            mapController.clearOverlays();
        } else {
            pendingMapClear = true;
        }
    }

    /**
     * Moves the camera at zoom 10 to the position that onPause stored under "camera_position". It
     * is skipped once after cameraRestored was set, and any failure reading the stored object is
     * printed and ignored. It is called from both onProviderReady and onResume.
     */
    private void restoreCameraPosition() {
        if (cameraRestored) {
            cameraRestored = false;
            return;
        }
        try {
            CameraPosition2 position = (CameraPosition2) settings.getObject(
                    "camera_position", CameraPosition2.class);
            if (position != null) {
                mapController.moveCamera(position.target, 10.0F);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Remembers the first start and reports whether it was less than a day ago
    private boolean checkDailyTrial() {
        // The window is 86,400,000 ms. When no first start is stored, the current time is stored,
        // so the first call always returns true. Example: first start at T, called at T+25 h gives
        // a difference of 90,000,000 ms, so the first-day flag is set to false.
        long timeCurrent = Calendar.getInstance().getTimeInMillis();
        long timeFirstStart = files.getFirstStartTime();
        if (timeFirstStart == 0) {
            timeFirstStart = Calendar.getInstance().getTimeInMillis();
            files.setFirstStartTime(timeFirstStart);
        }

        if ((timeCurrent - timeFirstStart) > 1000 * 60 * 60 * 24) {
            files.setFirstDay(false);
            return false;
        } else {
            files.setFirstDay(true);
            return true;
        }
    }

    /**
     * 356 is the request code used for HelpActivity in showHelpOnFirstRun.
     */
    private void handleRequestCode(int requestCode) {
        if (requestCode == 356) {
            this.permissionHelper.requestPermissions(); // after help
        }
    }

    /**
     * Needs at least one of fine or coarse location to be granted, and a ready map. The listener
     * ignores the location passed in and reads getLastLocation instead.
     */
    private void enableLocationTracking() {
        // Guard: permissions might not be granted yet
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mapController == null) return;
        mapController.setTrackingEnabled(Boolean.TRUE);
        mapController.setMyLocationButtonEnabled(Boolean.TRUE);
        mapController.startLocationTracking(new MapManager.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location myLocation) {

                Location loc = mapController.getLastLocation();
                if (loc == null) {
                    speedLabel.setText(R.string.no_speed);
                    return;
                }
                // With follow-my-location on, the camera recentres at zoom 16 only during playback
                // (status 2 or 4) and only if the map was last touched more than 20 s ago.
                // Example: touched at t, update at t+15 s, so the camera does not move.
                final int status = files.getStatus();
                if (files.isFollowMyLocation()) {
                    // follow the location only when the map was not touched for 20 seconds
                    boolean usualMode = (lastTouchTime + 1000 * 20) < System.currentTimeMillis();
                    boolean playing = (status == 4 || status == 2);
                    if (usualMode & playing)
                        mapController.moveCamera(new LatLng(loc.getLatitude(), loc.getLongitude()),
                                16.0F);
                }
            }
        });

    }

    /**
     * Replays the cached marker and polyline options onto the map. Without a map it sets
     * pendingMapRedraw instead, and redrawIfPending repeats the redraw from onProviderReady.
     */
    private void redrawMapOverlays() {
        if (mapController != null && markerOptionsList != null) {
            for (MyMarkerOptions mark : markerOptionsList)
                mapController.addMarker(mark);
        }

        if (mapController != null && polylineOptionsList != null) {
            for (MyPolylineOptions rt : polylineOptionsList) {
                mapController.addPolyline(rt);
            }
        }
        if (mapController == null) {
            pendingMapRedraw = true;
        }
    }

    private void redrawIfPending() {
        if (pendingMapRedraw) {
            redrawMapOverlays();
            pendingMapRedraw = false;
        }
    }

    /**
     * Taps do nothing except record the time, which pauses camera following for 20 s.
     */
    MapManager.OnMapClickListener mapClickListener = new MapManager.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng point) {
            lastTouchTime = System.currentTimeMillis();
        }
    };

    /**
     * The map state is written only when a map exists; pathHelper is always written so
     * restorePathState can read "ph" back.
     */
    private void saveMapState(Bundle outState) {
        if (mapController != null) {
            MyMapState state = mapController.getMapState();
            outState.putParcelable("mapstate", state);
        }
        outState.putParcelable("ph", pathHelper);
    }

    /**
     * 2 means manual control and 3 means playback; openStartActivity reads the value on the next
     * launch, and the default is 1, which stays on this screen.
     */
    private void saveStartActivity(int fragment) {
        settings.putInt("start_activity", fragment);
    }

    /**
     * Stored as "EedRouteShow" in the default preferences and read by isRouteShowEnabled; commit
     * writes synchronously.
     */
    private void saveRouteShowPref(boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("EedRouteShow", b);
        ed.commit();
    }

    /**
     * Forwards to the screen chosen last and finishes this one: manual control only while
     * trialExpiredFlag is clear, playback always.
     */
    private void openStartActivity() {
        int startActivityNumber = settings.getInt("start_activity", 1);
        if (startActivityNumber == 2 && !trialExpiredFlag) {
            startActivity(new Intent(this, ManualControlActivity.class));
            finish();
        }
        if (startActivityNumber == 3) {
            startActivity(new Intent(this, PlaybackActivity.class));
            finish();
        }
    }

    /**
     * Logs exactly one launch event: the root key for system apps, otherwise the Xposed or the
     * no-root key.
     */
    private void trackLaunchEvent() {
        RootHelper2017 rootHelper = new RootHelper2017(this);
        if (rootHelper.isSystemApp()) {
            analytics.logEvent(MainActivity.appRootKey, new Bundle());
        } else {
            if (files.isXposed()) {
                analytics.logEvent(MainActivity.appXposKey, new Bundle());
            } else {
                analytics.logEvent(MainActivity.appNoRootKey, new Bundle());
            }
        }
    }

    /**
     * The distance arrives in metres and is divided by 1000 before unit conversion, so 2500 m
     * shows as 2.500 in kilometre units. String.format uses the default locale, so the decimal
     * separator can differ. The text goes to a dialog unless the user turned that off, in which
     * case it is shown in a toast.
     */
    private void showRouteCompleted(double distance) {
        String message = getResources().getString(R.string.completed)
                + " " + String.format("%.3f", unitFormatter.toDisplayDistance(distance / 1000)) +
                " " + unitFormatter.getDistanceLabel();
        if (isRouteShowEnabled())
            showRouteCompletedDialog(message);
        else
            Toast.makeText(this, getResources().getString(R.string.route_completed) + ". " + message, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the switcher and loads the map into map1; the ready map comes back through
     * onProviderReady.
     */
    private void initMapFragment() {
        mapFragment = new MapSwitcher(this);
        mapFragment.reloadMap(findViewById(R.id.map1), this);
    }

    /**
     * Runs before each long-press point is added. The trial check may finish the activity, and
     * RecommendedAppChecker may open ExperementalModeActivity.
     */
    private void checkExperimentalMode() {

        checkTrialExpired();

        RecommendedAppChecker recommendedApp = new RecommendedAppChecker(this);
        if (recommendedApp.shouldOpenExperementalMode()) {
            startActivity(new Intent(getApplicationContext(), ExperementalModeActivity.class));
        }
    }

    /**
     * Shows the saved totals plus the last segment. Example: getDistance 3000 m plus
     * getLastDistance 500 m shows "3.500". The "in <time>" suffix is left out when the combined
     * time is 0.
     */
    private void updateRouteLabel() {

        topLabel.setText("");
        String s = "";
        long time = pathHelper.getTime() + pathHelper.getLastTime();
        if (time != 0) {
            s = " " + getResources().getString(R.string.in)
                    + " " + timeFormatter.formatDuration(time);
        }
        double distance = pathHelper.getDistance() + pathHelper.getLastDistance();
        topLabel.setText(getResources().getString(R.string.route)
                + " " + String.format("%.3f", unitFormatter.toDisplayDistance(distance / 1000)) +
                " " + unitFormatter.getDistanceLabel() + s);
    }

    /**
     * Replaces the progressDialog field; touches outside do not dismiss it, so it stays until a
     * task's onPostExecute calls dismissProgress.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Resets the current route and tells the service to stop through onClickDestory before
     * switching, and remembers manual control as the start screen.
     */
    private void openManualControl() {
        onClickDestory(null);
        saveStartActivity(2);
        Intent intent = new Intent(this, ManualControlActivity.class);
        startActivity(intent);
    }

    /**
     * Same steps as openManualControl, for the playback screen with code 3.
     */
    private void openPlayback() {
        onClickDestory(null);
        saveStartActivity(3);
        Intent intent = new Intent(this, PlaybackActivity.class);
        startActivity(intent);
    }

    /**
     * Restricted to this package so only this app receives it; the "semsg" value 1 is the stop
     * message.
     */
    private void broadcastStopService() {
        Intent intentPlaybackStop = new Intent("com.example.fakegpsrouteandlocation.ServSE")
                .setPackage(getPackageName())
                .putExtra("semsg", 1);
        sendBroadcast(intentPlaybackStop);
    }

    /**
     * The event name combines the stored purchase state with the AppInfo flag read by getFromSD;
     * purchase state 0, for example, gives a name starting "a0_b".
     */
    private void reportAppInfo() {

        int isFull = files.getPurchaseState();
        Files.AppInfo info = files.new AppInfo();
        info.getFromSD();
        String growKey = "a" + isFull + "_b" + info.getIsFulVersion();
        Logger.log("Взлом " + growKey);

        analytics.logEvent(growKey, new Bundle());
    }

    /**
     * Applies only to Xposed installs that are not full. On the first such run the current time is
     * stored as the last-run time, and it is only written when 0, so the day counts from that run.
     * After more than 86,400,000 ms it opens PurchaseActivity with nameextra 2, raises
     * trialExpiredFlag and finishes.
     */
    private void checkPurchaseTimeout() {
        if (!files.isXposed())
            return;
        int version = files.getPurchaseState();
        if (version == 1)
            return;
        long current = Calendar.getInstance().getTimeInMillis();
        long trial = files.getLastRunTime();
        if (trial == 0) {
            trial = Calendar.getInstance().getTimeInMillis();
            files.setLastRunTime(trial);
        }
        // 1000 ms to sec 60 sec to min 60 min to hour 24 hours  = 1 day
        if ((current - trial) > 1000 * 60 * 60 * 24) {
            startActivity(new Intent(this, PurchaseActivity.class)
                    .putExtra("nameextra", 2));
            trialExpiredFlag = true;
            finish();
        }
    }

    /**
     * Reloads the whole route into pathHelper off the main thread, then redraws the route
     * polyline, stop markers and label on the UI thread. onPreExecute locks orientation unless
     * rotation is allowed and shows progress; onPostExecute dismisses progress and unlocks.
     */
    class RouteLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            pathHelper.clear();
            pathHelper.load();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            routePoints = files.loadBufferRoutes();
            lastRouteId = 0;

            if (routeOverlay == null) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            routeOverlay.clear();
            routeOverlay.addPolyline(pathHelper.getRoutePoints());
            routeOverlay.addStops(pathHelper.getEndPoints());
            // This label counts only pathHelper's stored time and distance and always appends the
            // "in" suffix.
            String s = " " + timeFormatter.formatDuration(pathHelper.getTime());
            topLabel.setText(getResources().getString(R.string.route)
                    + " " + String.format("%.3f", unitFormatter.toDisplayDistance(pathHelper.getDistance() / 1000)) +
                    " " + unitFormatter.getDistanceLabel() + " "
                    + getResources().getString(R.string.in) + s);
            dismissProgress();
            orientationLock.unlockOrientation();

        }

        @Override
        protected void onPreExecute() {
            if (!files.isRotationAllowed()) {
                orientationLock.lockOrientation();
            }
            showProgress(getResources().getString(R.string.get_marsrut));
            super.onPreExecute();
        }

    }

    /**
     * Long-press is the way to add route points; the experimental-mode and trial check runs first.
     */
    MapManager.OnMapLongClickListener mapLongClickListener = new MapManager.OnMapLongClickListener() {

        @Override
        public void onMapLongClick(LatLng point) {
            checkExperimentalMode();
            addRoutePoint(point);
        }

    };

    /**
     * Both buttons finish the activity; the positive one first opens the Play Store page for
     * Google Play services.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    Intent gmshintent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.gms"));
                    startActivity(gmshintent);

                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    finish();

                    break;
            }
        }
    };

    /**
     * Removes the last segment off the main thread and rewrites the buffer file under the file
     * number pathHelper reports. onPostExecute then redraws everything from pathHelper, or resets
     * the whole route when no point is left.
     */
    class BackspaceTask extends AsyncTask<Void, Void, ArrayList<LatLng>> {


        @Override
        protected ArrayList<LatLng> doInBackground(Void... params) {
            pathHelper.removeLastSegment();

            // lastPoint moves back only when a point remains; the empty case is reset by
            // onClickDestory in onPostExecute.
            if (pathHelper.getLastPoint() != null)
                lastPoint = pathHelper.getLastPoint();

            bufFileNum = pathHelper.getLastFileNumber();
            files.saveRoute("B" + bufFileNum,
                    pathHelper.getPathPoints());

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<LatLng> result) {
            super.onPostExecute(result);

            if (pathHelper.getLastPoint() == null) {
                onClickDestory(null);
            } else {
                routeOverlay.clear();
                if (!pathHelper.isOnePoint())
                    routeOverlay.addPolyline(pathHelper.getPathPoints());
                // When a route and a begin point exist, the first marker point is left out before
                // drawing the points.
                ArrayList<LatLng> r = pathHelper.getMarkerPoints();
                if (r != null && !r.isEmpty()
                        && !pathHelper.getRoutePoints().isEmpty()
                        && pathHelper.getBeginPoint() != null)
                    r.remove(0);
                routeOverlay.addPoints(r);

                routeOverlay.addStops(pathHelper.getEndPoints());
                routeOverlay.addPolyline(pathHelper.getRoutePoints());
                // A single remaining point can only be played as a one-point route, so the start
                // button replaces play.
                if (pathHelper.isOnePoint()) {
                    showStartButton();
                }
                updateRouteLabel();
            }

            dismissProgress();
            orientationLock.unlockOrientation();

        }

        @Override
        protected void onPreExecute() {
            if (!files.isRotationAllowed()) {
                orientationLock.lockOrientation();
            }
            showProgress(getResources().getString(R.string.get_marsrut));
            super.onPreExecute();
        }

    }

    // Adds a point on long click unless a route is being played
    private void addRoutePoint(LatLng point) {
        lastTouchTime = System.currentTimeMillis();
        final int status = files.getStatus();
        // Statuses 2 and 4 mean playback is running, so long-presses are ignored then.
        if (status != 4 && status != 2) {
            routeOverlay.addPoint(point);
            // With a previous point, the segment between them is fetched in the background; the
            // very first point is only stored in pathHelper and drawn as a marker.
            if (lastPoint != null) {
                routeTask = new SegmentRouteTask();
                routeTask.execute(lastPoint, point);
                playButton.setEnabled(true);
                showPlayButton();
                savedPlayEnabled = playButton.isEnabled();
            } else {
                pathHelper.addPoint(point);
                playButton.setEnabled(true);
                savedPlayEnabled = playButton.isEnabled();
                showPlayButton();
            }

            // Updated immediately, before the segment task ends, so quick long-presses each start
            // from the newest point.
            lastPoint = point;
        }
    }

    /**
     * Sent only to this package. Values used here are 1 on reset, 3 to pause and 4 to end a pause.
     * serviceReceiver listens on the same action, so 3 and 4 also reach it and set the matching
     * buttons.
     */
    public void sendFlMessage(int message) {
        Intent intent = new Intent("com.example.fakegpsrouteandlocation.ServFL");
        intent.putExtra("msg", message);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * From API 23 on it always returns true. Below that it scans launcher activities for the Play
     * services and Maps packages, and opens gmsDowload when either is missing. Only Play services
     * decides the result, so with Play services present and Maps missing the download screen opens
     * but the app carries on.
     */
    public boolean checkGoogleServices() {
        if (Build.VERSION.SDK_INT >= 23) {
            return true;
        }

        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
        boolean gmsFound = false;
        boolean gmaps = false;
        for (ResolveInfo resolvi : pkgAppsList) {
            if (resolvi.activityInfo.packageName.equals("com.google.android.gms")) {
                gmsFound = true;
            }
            if (resolvi.activityInfo.packageName.equals("com.google.android.apps.maps")) {
                gmaps = true;
            }
        }
        if (!gmsFound | !gmaps) {
            Intent i = new Intent(this, gmsDowload.class);
            i.putExtra("gms", gmsFound);
            i.putExtra("gmaps", gmaps);
            startActivity(i);
        }
        return gmsFound;

    }

    /**
     * Starts playback without the stand-at-start-point option.
     */
    public void onClickStart(View v) {
        startRouteService(Boolean.FALSE);
    }

    /**
     * params[0] is the previous point and params[1] the new one. RouteBuilder's points and
     * distance go into pathHelper, and the buffer file is resaved in the background. onPostExecute
     * draws the new last segment and caches it in polylineOptionsList so it can be restored later.
     */
    class SegmentRouteTask extends AsyncTask<LatLng, Void, ArrayList<LatLng>> {

        @Override
        protected ArrayList<LatLng> doInBackground(LatLng... params) {
            Logger.log("params[0]=" + params[0] + " params[1]=" + params[1]);
            RouteBuilder googlePath = new RouteBuilder(params[0], params[1], appContext);
            ArrayList<LatLng> resultPath = googlePath.getPoints();
            double resultDistance = googlePath.getTotalDistance();
            pathHelper.addSegment(resultPath, resultDistance);
            files.saveRoute("B" + bufFileNum,
                    pathHelper.getPathPoints());

            return resultPath;
        }

        @Override
        protected void onPostExecute(ArrayList<LatLng> result) {
            super.onPostExecute(result);

            routeOverlay.addPolyline(pathHelper.getLastSegment());
            currentPolyline = new MyPolylineOptions().addPointList(pathHelper.getLastSegment());
            polylineOptionsList.add(currentPolyline);
            updateRouteLabel();

            dismissProgress();
            orientationLock.unlockOrientation();
        }

        @Override
        protected void onPreExecute() {
            if (!files.isRotationAllowed()) {
                orientationLock.lockOrientation();
            }
            showProgress(getResources().getString(R.string.get_marsrut));
            super.onPreExecute();
        }

    }

    /**
     * Builds the non-cancelable Play services update dialog for id 112; both buttons go to
     * dialogClickListener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == dialogUpdateId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.title_update_google_serv);
            builder.setMessage(R.string.text_update_google_serv);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.button_update_google_serv, dialogClickListener);
            builder.setNegativeButton(R.string.dialog_cansel, dialogClickListener);
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * A true result from showIfNeeded means the mock-enable dialog was shown, so play stops there.
     * A one-point path goes straight to the one-point setup; otherwise setup opens only in status
     * 0 or 1, that is, not during playback.
     */
    public void onClickPlay(View v) {
        if (mockDialog.showIfNeeded())
            return;
        restoredFlag = false;
        if (pathHelper.isOnePoint()) {
            startOnePointRoute();
        } else {
            int status = files.getStatus();
            if (status == 0 || files.getStatus() == 1)
                startRouteSetup();
        }
    }

    /**
     * Fills the shared intent for SetPathActivity: a begin point of (0,0) when pathHelper has
     * none, the last segment's distance as the step distance, and the totals. Request 121 is
     * answered in onActivityResult.
     */
    public void startRouteSetup() {
        LatLng latlngDef = new LatLng(0, 0);
        LatLng pointBegin;
        if (pathHelper.getBeginPoint() != null)
            pointBegin = pathHelper.getBeginPoint();
        else
            pointBegin = latlngDef;
        setPathIntent.putExtra(MainActivity.routeNameExtra, "B" + bufFileNum);
        setPathIntent.putExtra(MainActivity.beginPointExtra, pointBegin);
        setPathIntent.putExtra(MainActivity.endPointExtra, pathHelper.getEndPoint());
        setPathIntent.putExtra(MainActivity.distanceStepExtra, pathHelper.getLastDistance());
        setPathIntent.putExtra("alltime", pathHelper.getTime());
        setPathIntent.putExtra("alldistance", pathHelper.getAllDistance());
        setPathIntent.putExtra("onepointroute", false);

        startActivityForResult(setPathIntent, 121);
    }


    /**
     * startcode 0 during playback (status 2 or 4), 1 when bufFileNum is 0, and 2 otherwise;
     * request 281 is handled in onActivityResult.
     */
    public void onClickSave(View view) {

        Intent i = new Intent(this, SaveActivity.class);
        int status = files.getStatus();
        if (status == 2 || status == 4) {
            i.putExtra("startcode", 0);
        } else {
            if (bufFileNum == 0)
                i.putExtra("startcode", 1);
            else
                i.putExtra("startcode", 2);
        }
        startActivityForResult(i, 281);

    }

    /**
     * Saves a buffer file holding only the begin point and sends it as both begin and end, with
     * zero step, time and distance, before opening SetPathActivity with request 121.
     */
    public void startOnePointRoute() {

        ArrayList<LatLng> pathPoints = new ArrayList<>();
        pathPoints.add(pathHelper.getBeginPoint());
        files.saveRoute("B" + bufFileNum,
                pathPoints);
        setPathIntent.putExtra(MainActivity.routeNameExtra, "B" + bufFileNum);
        setPathIntent.putExtra(MainActivity.beginPointExtra, pathHelper.getBeginPoint());
        setPathIntent.putExtra(MainActivity.endPointExtra, pathHelper.getBeginPoint());
        setPathIntent.putExtra(MainActivity.distanceStepExtra, 0);
        setPathIntent.putExtra("alltime", 0);
        setPathIntent.putExtra("alldistance", 0);
        setPathIntent.putExtra("onepointroute", true);

        startActivityForResult(setPathIntent, 121);
    }

    /**
     * Extra keys shared with SetPathActivity through setPathIntent.
     */
    public static String routeNameExtra = "BName";
    public static String beginPointExtra = "BeginPoint";
    public static String endPointExtra = "EndPoint";
    public static String distanceStepExtra = "DistanceStep";

    @Override
    public void openManualControlActivity() {
        openManualControl();
    }

    @Override
    public void openPlaybackActivity() {
        openPlayback();
    }

    /**
     * Nothing to do, since this is already the main screen.
     */
    @Override
    public void openMainActivity() {
    }

    /**
     * mapController is assigned first, because tracking, the camera, the redraw and the state
     * restore that follow all use it.
     */
    @Override
    public void onProviderReady(MapManager manager) {
        mapController = manager;
        routeOverlay.onMapReady(manager);
        mapController.setMapType(files.getMapType());
        enableLocationTracking();
        mapController.setZoomControlsEnabled(Boolean.TRUE);
        mapController.setMapLongClickListener(mapLongClickListener);
        mapController.setMapClickListener(mapClickListener);
        // The compass only moves between GONE and INVISIBLE: bearing 0 turns INVISIBLE into GONE,
        // and any rotation turns GONE into INVISIBLE; a VISIBLE compass is left as it is.
        mapController.setMapStateListener(new MapManager.OnMapStateListener() {
            @Override
            public void onStateChanged(CameraPosition2 position) {
                // the compass is only needed while the map is rotated
                if (position.bearing == 0.0F) {
                    if (compassLayout.getVisibility() == View.INVISIBLE) {
                        compassLayout.setVisibility(View.GONE);
                    }
                } else if (compassLayout.getVisibility() == View.GONE) {
                    compassLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        restoreCameraPosition();
        redrawIfPending();
        // Applied last so a restored map state overrides the stored camera position, then cleared
        // so it is used once.
        if (savedMapState != null) {
            mapController.restoreMapState(savedMapState);
            savedMapState = null;
        }
    }

    /**
     * The dialog's checkbox means "don't show again": a checked box stores false for the
     * route-completed preference. The checkbox field is assigned before the dialog is shown, so
     * the button listener reads this dialog's box.
     */
    public void showRouteCompletedDialog(String message) {
        View checkBoxView = getLayoutInflater().inflate(R.layout.end_route_win, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.route_completed)
                .setView(checkBoxView)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveRouteShowPref(!checkbox.isChecked());
                        dialog.cancel();
                    }
                }
                );
        TextView textView = checkBoxView.findViewById(R.id.end_route_textView);
        checkbox = checkBoxView.findViewById(R.id.end_route_checkBox);
        textView.setText(message);
        builder.create().show();
    }

    /**
     * Message 4 resumes playback; the pause button returns.
     */
    public void onClickEndPause(View view) {
        sendFlMessage(4);
        showPauseButton();
    }

    /**
     * Message 3 pauses playback; the end-pause button replaces pause.
     */
    public void onClickPause(View view) {
        sendFlMessage(3);
        showEndPauseButton();
    }

    /**
     * Resets everything to an empty editing state: a new PathHelper, cleared overlays, buffer and
     * caches, status 0 and zero distance. It also restores the edit buttons and labels and tells
     * the service to stop with message 1 and the stop broadcast. It runs on the destroy button, at
     * route end, on service message 5, from the exit menu item and before switching screens.
     */
    public void onClickDestory(View view) {
        savedMapState = null;
        pathHelper = new PathHelper(this);
        if (this.routeOverlay == null) {
            try {
                TimeUnit.SECONDS.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (routeOverlay != null) {
            routeOverlay.clear();
        }
        files.clearBuffer();
        polylineOptionsList.clear();
        markerOptionsList.clear();
        bufFileNum = 0;
        files.setStatus(0);
        files.setPassedDistance(0.0);
        passedDistance = 0.0;
        playButton.setEnabled(false);
        showPlayButton();
        showDestroyButton();
        showBackspaceButton();
        lastPoint = null;
        pathHelper.clear();
        lastRouteId = -1L;
        topLabel.setText(R.string.help_1);
        speedLabel.setText(R.string.no_speed);
        sendFlMessage(1);
        speedLabel.setVisibility(View.INVISIBLE);
        broadcastStopService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 72 is shared by search and favorites; the orientation lock from onClickSearch is
        // released here. A found position moves the camera to zoom 16, and the setting can add it
        // as a route point.
        if (requestCode == 72) { // search
            orientationLock.unlockOrientation();
            if (data != null) {
                cameraRestored = true;
                LatLng newPosition = data.getParcelableExtra("findlocation");
                if (newPosition == null)
                    return;

                if (mapController != null)
                    mapController.moveCamera(newPosition, 16.0F);
                if (savedPlayEnabled != null)
                    playButton.setEnabled(savedPlayEnabled);
                if (settings.getBoolean("add_marker_after_search", false))
                    addRoutePoint(newPosition);

            }
        }
        // After a successful save, the camera goes to the first step's begin point and lastPoint
        // to the last step's end point, so new points continue the saved route.
        if (requestCode == 281 && resultCode == RESULT_OK) { // save
            cameraRestored = true;
            ArrayList<StepPoints> bufferSteps = files.loadBufferRoutes();
            if (mapController != null)
                mapController.moveCamera(bufferSteps.get(0).beginPoint, 16.0F);
            lastPoint = bufferSteps.get(bufferSteps.size() - 1).endPoint;

            // The file number is the last step's file name without its first "B"; "B3", for
            // example, gives 3.
            bufFileNum = Integer.parseInt(bufferSteps.get(bufferSteps.size() - 1)
                    .nameFilePoints.replaceFirst("B", ""));
            // Status 3 makes the next onResume increment bufFileNum (3 to 4 in the example),
            // reload the route, and set the status to 1.
            files.setStatus(3);

            // playback after save
            if (data != null && data.getBooleanExtra("is_standup_to_start_point", false)) {
                Bundle bundle = new Bundle();
                analytics.logEvent(MainActivity.standPointSearchKey, bundle);
                startRouteService(Boolean.TRUE);
            }
        }
        // After route setup succeeds, the mock-enable and Google accuracy dialogs appear if
        // needed.
        if (requestCode == 121 && resultCode == RESULT_OK) { // Set Mockup
            mockDialog.showIfNeeded();

            GoogleAccuracyDialog googleAccuracyDialog = new GoogleAccuracyDialog(this);
            googleAccuracyDialog.showIfNeeded();
        }
        handleRequestCode(requestCode);
        if (data == null)
            return;
        // Any returning screen can close this activity by setting "fin" to true.
        if (data.getBooleanExtra("fin", false))
            finish();
    }


    /**
     * Shares request 72 with search, so a picked favorite is handled like a search result.
     */
    public void onClickFavorites(View view) {
        startActivityForResult(new Intent(this, FavoritesActivity.class), 72);
    }

    public void onClickBackspace(View view) {
        new BackspaceTask().execute();
    }

    /**
     * Orientation stays locked until the 72 result arrives in onActivityResult.
     */
    public void onClickSearch(View view) {
        orientationLock.lockOrientation();
        Intent i = new Intent(this, SearchActivity.class);
        startActivityForResult(i, 72);
    }

    private ArrayList<StepPoints> routePoints;
    /**
     * Last point added; the next long-press builds its segment from here, and null means the route
     * is empty.
     */
    private LatLng lastPoint = null;

    private int counter = 0;

    /**
     * Checks come first: the mock-enable dialog; PurchaseActivity for non-full system installs
     * that have mock off and no trial; RenamedActivity for renamed installs, which finishes this
     * one. It then resets the point index, route index and distance, sets status 2 and starts
     * ServFL, optionally asking it to stand at the start point. Finally it switches to playback
     * buttons and shows a rewarded ad.
     */
    public void startRouteService(Boolean isStandUP) {
        if (mockDialog.showIfNeeded())
            return;
        MockLocationChecker checker = new MockLocationChecker(this);
        Intent purchaseIntent = new Intent(this, PurchaseActivity.class)
                .putExtra("nameextra", 0);
        if (files.getPurchaseState() != 1 &&
                !checker.isMockLocationEnabled()
                && checker.isSystemApp()
                && !files.isTrial()
                ) {
            startActivity(purchaseIntent);
            return;
        }

        // if rename
        if (files.isRenamed()) {
            startActivity(new Intent(this, RenamedActivity.class));
            finish();
            return;
        }

        files.setPointIndex(0);
        files.setRouteIndex(0);
        files.setPassedDistance(0.0);
        files.setStatus(2);

        Intent currIntent = new Intent(MainActivity.this, ServFL.class);
        if (isStandUP)
            currIntent.putExtra("is_standup_in_start_point", true);
        startService(currIntent);

        speedLabel.setVisibility(View.VISIBLE);
        showPauseButton();
        showStopButton();
        hideBackspaceButton();
        adHelper.showRewardedAd();

        Bundle bundle = new Bundle();
        analytics.logEvent(MainActivity.flServiceKey, bundle);
    }

    private void startRouteLoad() {
        RouteLoadTask loadTask = new RouteLoadTask();
        loadTask.execute();
    }

    /**
     * Defaults to true, so the completion dialog shows until the user ticks its checkbox.
     */
    private boolean isRouteShowEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("EedRouteShow", true);
    }

    /**
     * Helpers are built before showHelpOnFirstRun, because it uses settings and permissionHelper,
     * and analytics before the launch events. When Google services are missing it finishes without
     * a layout. Otherwise the views are found after setContentView, and the map loads now or after
     * the permission result. The purchase, timeout and mock checks and openStartActivity may each
     * redirect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        remoteConfig = new RemoteConfigHelper(this);

        mockDialog = new EnableMockDialog(this);

        appContext = getApplicationContext();
        ActivityPreparer.prepare(this);

        files = new Files(getApplicationContext());
        files.init();

        pathHelper = new PathHelper(this);
        settings = new SettingsStore(this);
        permissionHelper = new PermissionsHelper(this);
        unitFormatter = new DistanceUnits(this);
        routeOverlay = new RouteMapDrawer(this);

        showHelpOnFirstRun();

        trackLaunchEvent();

        if (files.isRepack())
            analytics.logEvent(MainActivity.repackKey, new Bundle());
        else
            analytics.logEvent(MainActivity.notRepackKey, new Bundle());

        reportAppInfo();

        if (!checkGoogleServices()) {
            finish();
        } else {
            try {
                // If the map layout cannot be inflated, the gmsDowload screen opens and this
                // activity finishes.
                setContentView(R.layout.map_win);
            } catch (Exception e) {
                startActivity(new Intent(this, gmsDowload.class));
                finish();
            }

            Toolbar toolbar = findViewById(R.id.toolbar_map_win);
            setSupportActionBar(toolbar);

            DrawerLayout drawerLayout = findViewById(R.id.drawerLayout_map_win);
            NavigationView navigationView = findViewById(R.id.navigation_view_map_win);

            drawerToggle = new NavigationDrawerController(this, toolbar, getSupportActionBar(), drawerLayout,
                    navigationView,
                    null,
                    () -> manualControlAction(), () -> playbackAction()
            );

            if (PermissionsHelper.hasPermissions(this))
                initMapFragment();
            else
                permissionHelper.requestPermissions();

            playButton = findViewById(R.id.btplay);
            playButton.setEnabled(false);
            destroyButton = findViewById(R.id.btdestory);
            topLabel = findViewById(R.id.TopLabel);
            speedLabel = findViewById(R.id.noSavedRoutesLabel);
            adLayout = findViewById(R.id.reklamaLayout);
            compassLayout = findViewById(R.id.compasLayout);

            setPathIntent = new Intent(this, SetPathActivity.class);

            timeFormatter = new TimeFormatter(getApplicationContext());
            orientationLock = new OrientationHelper(this);
            adHelper = new AdController(this, adLayout);
            refreshAdBanner();

            checkPurchase();

            checkPurchaseTimeout();
            applyMockSettings();

            openStartActivity();

            // Receives the broadcast that checkPurchase sends when a subscription is confirmed and
            // hands it to the ad controller.
            bayReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    adHelper.onAdDismissed();
                }
            };
            ContextCompat.registerReceiver(this, bayReceiver,
                    new IntentFilter("ru.obmeto.mocklocations.bayapp"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            // Handles progress broadcasts from the route service. The -1 defaults for "lts",
            // "passdistance" and "spd" mean the value is absent, and the top label changes only
            // when some text was built. Example: passdistance 1500 shows "1.500" in kilometre
            // units. On "endroute" the route is reset and a summary shown with "enddist". The
            // selection pin moves on every broadcast.
            routeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    long alltime = intent.getLongExtra("lts", -1);
                    String timetext = "";
                    if (alltime != -1) {
                        timetext = getResources().getString(R.string.left_to_stand)
                                + " " + timeFormatter.formatDurationFull(alltime) + "\n";
                    }

                    double passdistance = intent.getDoubleExtra("passdistance", -1);
                    String distancetext = "";
                    if (passdistance != -1) {
                        passedDistance = passdistance;
                        distancetext = getResources().getString(R.string.completed)
                                + " " + String.format("%.3f", unitFormatter.toDisplayDistance(passedDistance / 1000)) +
                                " " + unitFormatter.getDistanceLabel();
                    }
                    String s = timetext + distancetext;
                    if (!s.isEmpty())
                        topLabel.setText(s);

                    currentLat = intent.getDoubleExtra("lat", 0);
                    currentLng = intent.getDoubleExtra("lng", 0);

                    double speed = intent.getDoubleExtra("spd", -1);
                    if (speed != -1) {
                        speedLabel.setText(String.format("%.1f", unitFormatter.toDisplaySpeed(speed)) + " " +
                                unitFormatter.getSpeedLabel());
                    }
                    boolean endroute = intent.getBooleanExtra("endroute", false);
                    double enddist = intent.getDoubleExtra("enddist", 0);
                    if (endroute) {
                        onClickDestory(null);
                        showRouteCompleted(enddist);
                    }

                    if (mapController != null)
                        mapController.setSelectionPin(new LatLng(currentLat, currentLng));
                }
            };
            IntentFilter intentFilter = new IntentFilter(
                    "ru.obmeto.mocklocations.sendbr");
            ContextCompat.registerReceiver(this, routeReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;

            // Service control messages: 5 resets the route, 4 shows the pause button and 3 the
            // end-pause button. Values sent by sendFlMessage on the same action arrive here too.
            serviceReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    int message = intent.getIntExtra("msg", 0);
                    switch (message) {
                        case 5:
                            onClickDestory(null);
                            break;
                        case 4:
                            showPauseButton();
                            break;
                        case 3:
                            showEndPauseButton();
                            break;
                    }
                }
            };
            ContextCompat.registerReceiver(this, serviceReceiver,
                    new IntentFilter("com.example.fakegpsrouteandlocation.ServFL"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            // Replaced by showProgress before each background task; this instance is a
            // spinner-style default.
            progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
        }

        // Built on every launch, including the branch that finished early.
        new OsrmServerConfig(appContext);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar, menu);
        // Both menu resources are inflated into the same menu; onPrepareOptionsMenu sets which
        // groups are visible.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered before the stop broadcast, so this activity does not react to
        // its own teardown. The stop is sent on every destroy.
        if (receiverRegistered) {
            unregisterReceiver(routeReceiver);
        }

        // adHelper is null when onCreate finished early, and the resulting exception is ignored.
        try {
            adHelper.onAdDismissed();
        } catch (NullPointerException ignored) {
        }

        if (bayReceiver != null)
            unregisterReceiver(bayReceiver);
        if (serviceReceiver != null)
            unregisterReceiver(serviceReceiver);

        broadcastStopService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Both purchase menu items open PurchaseActivity with nameextra 1.
            case R.id.bay_full_ver:
                startActivity(new Intent(getApplicationContext(), PurchaseActivity.class).putExtra("nameextra", 1));
                return true;
            case R.id.menu_exit:
                onClickDestory(null);
                finish();
                return true;
            case R.id.menu_full_version:
                startActivity(new Intent(getApplicationContext(), PurchaseActivity.class).putExtra("nameextra", 1));
                return true;
            case R.id.menu_extend_trial:
                startActivity(new Intent(this, ExtendTrialActivity.class));
                return true;
            case R.id.experement_mode:
                startActivity(new Intent(getApplicationContext(), ExperementalModeActivity.class));
                return true;
            case R.id.help_button:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.donate_button:
                startActivity(new Intent(this, DonateActivity.class));
                return true;
            case R.id.rate_button:
                startActivity(new Intent(this, RateActivity.class));
                return true;
            case R.id.device_info:
                startActivity(new Intent(this, DeviceInfoActivity.class));
                return true;
            case R.id.import_export:
                startActivity(new Intent(this, ImportExportActivity.class));
                return true;
            case R.id.menu_privacy_polycy:
                String url = this.getResources().getString(R.string.privacy_polycy_site);
                Intent open_i = new Intent(Intent.ACTION_VIEW);
                open_i.setData(Uri.parse(url));
                startActivity(open_i);
                return true;
            // Sets the purchase state to -1 (neither full nor not-full) and asks billing again;
            // the listener then stores 1 or 0.
            case R.id.menu_restore_purchases:
                files.setPurchaseState(-1);
                checkPurchase();
                return true;
            case R.id.menu_settings:
                return true;
            case R.id.pref_buttun:
                startActivity(new Intent(this, PrefActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The camera is stored for restoreCameraPosition, and the play button state for onResume,
     * before the map pauses.
     */
    @Override
    protected void onPause() {
        if (mapController != null) {
            settings.putObject("camera_position", mapController.getCameraState());
            mapController.onPause();
        }

        savedPlayEnabled = playButton.isEnabled();
        adHelper.refreshAds();
        super.onPause();
    }


    /**
     * Skipped for repacked builds. A confirmed subscription stores purchase state 1 and broadcasts
     * to bayReceiver; otherwise 0 is stored. When the menu was already prepared, the buy group is
     * hidden for subscribers.
     */
    private void checkPurchase() {
        if (files.isRepack())
            return;
        final BillingRepository billingRepository = BillingRepository.Companion.getInstance(getApplication());
        billingRepository.connect(this);
        BillingRepository.PurchaseListener purchaseListener = new BillingRepository.PurchaseListener() {

            @Override
            public void onPurchaseResult(boolean isSubscribed, Purchase purchase) {
                // Update UI
                if (isSubscribed) {
                    files.setPurchaseState(1);
                    sendBroadcast(new Intent("ru.obmeto.mocklocations.bayapp")
                            .setPackage(getPackageName()));
                } else {
                    files.setPurchaseState(0);
                }
                if (optionsMenu != null) {
                    optionsMenu.setGroupVisible(R.id.bay_full_group, !isSubscribed);
                }
            }
        };
        billingRepository.setPurchaseListener(purchaseListener);
    }

    /**
     * Keeps the menu so the billing callback can change groups later. The purchase groups show
     * only when not full, donate only when full, and rate only after more than 7 launches and more
     * than 7 days since install.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        menu.setGroupVisible(R.id.full_group, files.getPurchaseState() != 1);
        menu.setGroupVisible(R.id.bay_full_group, files.getPurchaseState() != 1);
        menu.setGroupVisible(R.id.experemental_group, (RecommendedAppChecker.isExperementalModeAvailable()));
        menu.setGroupVisible(R.id.settings_group, false);
        menu.setGroupVisible(R.id.donate_group, files.getPurchaseState() == 1);
        menu.setGroupVisible(R.id.extended_trial_group, new TrialManager(this).isTrialActive());

        boolean rateVisible = false;
        try {
            boolean manyLaunches = (files.getLaunchCount() > 7);
            if (manyLaunches && daysSinceInstall() > 7.0) {
                rateVisible = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        menu.setGroupVisible(R.id.rate_group, rateVisible);
        return super.onPrepareOptionsMenu(menu);
    }


    // Whole days since the app was installed
    private double daysSinceInstall() {
        long current = Calendar.getInstance().getTimeInMillis();
        long firstInstallTime = 0L;
        try {
            firstInstallTime = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (current - firstInstallTime) / (1000L * 60 * 60 * 24);
    }


    /**
     * The map is initialised as soon as the needed permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionsHelper.hasPermissions(this))
            initMapFragment();
    }

    /**
     * The overlay lists are taken back only if the status saved matches the current one; otherwise
     * onResume rebuilds the screen for the new status. Lookup failures for the views show a toast,
     * and the path state is restored afterwards in any case.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            if (savedInstanceState.getInt("Status") == files.getStatus()) {
                markerOptionsList = savedInstanceState.getParcelableArrayList("MarkersList");
                polylineOptionsList = savedInstanceState.getParcelableArrayList("PolylineList");
                restoredFlag = true;
            }
            lastPoint = savedInstanceState.getParcelable("xy");

            bufFileNum = savedInstanceState.getInt("BufFileNum");
            savedPlayEnabled = savedInstanceState.getBoolean("isPlayEnabled");
            playButton.setEnabled(savedPlayEnabled);
            topLabel.setText(savedInstanceState.getString("tvTopLabel"));
            speedLabel.setVisibility(savedInstanceState.getInt("tvSpeed"));
            findViewById(R.id.btstart).setVisibility(savedInstanceState.getInt("btstart"));
            findViewById(R.id.btplay).setVisibility(savedInstanceState.getInt("btplay"));
            findViewById(R.id.btpause).setVisibility(savedInstanceState.getInt("btpause"));
            findViewById(R.id.btendpause).setVisibility(savedInstanceState.getInt("btendpause"));
            findViewById(R.id.btdestory).setVisibility(savedInstanceState.getInt("btdestory"));
            findViewById(R.id.btbackspace).setVisibility(savedInstanceState.getInt("btbackspace"));
            findViewById(R.id.btstop).setVisibility(savedInstanceState.getInt("btstop"));

        } catch (Exception e) {
            Toast.makeText(this, "Error onRestoreInstanceState", Toast.LENGTH_LONG).show();
        }

        restorePathState(savedInstanceState);

    }

    /**
     * Steps run in order: resume the map, apply any saved state, and when the map source changed,
     * save the old map's state before reloading. Then the route provider, camera, play button,
     * mock accuracy and ads are refreshed, and the touch time is reset so following waits 20 s.
     * Unless a matching instance state was just restored, the screen is rebuilt from the stored
     * status.
     */
    @Override
    protected void onResume() {
        if (mapController != null)
            mapController.onResume();

        if (savedMapState != null && mapController != null) {
            mapController.restoreMapState(savedMapState);
        }

        if (mapFragment != null && mapFragment.hasSourceChanged()) {
            // Save state from old map before switching providers
            if (mapController != null) {
                savedMapState = mapController.getMapState();
            }
            mapFragment.reloadMap(findViewById(R.id.map1), this);
        }

        updateRouteProvider();
        super.onResume();

        restoreCameraPosition();

        if (savedPlayEnabled != null)
            playButton.setEnabled(savedPlayEnabled);
        applyMockSettings();
        adHelper.resumeAds();
        lastTouchTime = System.currentTimeMillis();
        if (restoredFlag) {
            restoredFlag = false;
        } else {
            // restore the screen for the mock status stored in Files
            switch (files.getStatus()) {
                // -1 is normalised to 0, the empty editing state, with play disabled.
                case -1:
                    files.setStatus(0);
                    playButton.setEnabled(false);
                    speedLabel.setVisibility(View.INVISIBLE);
                    showPlayButton();
                    showDestroyButton();
                    showBackspaceButton();
                    break;
                // An empty route starts over at buffer file 0.
                case 0:
                    bufFileNum = 0;
                    speedLabel.setVisibility(View.INVISIBLE);
                    showPlayButton();
                    showDestroyButton();
                    showBackspaceButton();
                    break;
                case 1:
                    speedLabel.setVisibility(View.INVISIBLE);
                    break;
                // Playback is running: the route is reloaded from storage and the playback buttons
                // shown.
                case 2:
                    playButton.setEnabled(false);
                    pathHelper.clear();
                    clearMapOverlays();
                    polylineOptionsList.clear();
                    markerOptionsList.clear();
                    speedLabel.setVisibility(View.VISIBLE);
                    showPauseButton();
                    showStopButton();
                    hideBackspaceButton();
                    startRouteLoad();
                    break;
                // After a save, the next buffer file number is used, the saved route is reloaded
                // and the start button shown. The status then drops to 1, so this branch runs only
                // once.
                case 3:
                    bufFileNum++;
                    pathHelper.clear();
                    clearMapOverlays();
                    polylineOptionsList.clear();
                    markerOptionsList.clear();
                    startRouteLoad();
                    playButton.setEnabled(false);
                    showStartButton();
                    showDestroyButton();
                    showBackspaceButton();
                    speedLabel.setVisibility(View.INVISIBLE);
                    files.setStatus(1);
                    break;
                // Same rebuild as status 2, with playback buttons.
                case 4:
                    playButton.setEnabled(false);
                    showPauseButton();
                    showStopButton();
                    hideBackspaceButton();
                    pathHelper.clear();
                    clearMapOverlays();
                    polylineOptionsList.clear();
                    markerOptionsList.clear();
                    speedLabel.setVisibility(View.VISIBLE);
                    startRouteLoad();
                    break;
                // The buffer is cleared and the status reset to 0, ready for a new route.
                case 5:
                    clearMapOverlays();
                    polylineOptionsList.clear();
                    markerOptionsList.clear();
                    showBackspaceButton();
                    bufFileNum = 0;
                    files.clearBuffer();
                    files.setStatus(0);
                    speedLabel.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the button gives up its space during playback.
     */
    private void hideBackspaceButton() {
        findViewById(R.id.btbackspace).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Writes the keys that onRestoreInstanceState reads. The current status is saved so a restore
     * can tell whether the service changed the status in between.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("xy", lastPoint);
        outState.putParcelableArrayList("MarkersList", markerOptionsList);
        outState.putParcelableArrayList("PolylineList", polylineOptionsList);
        outState.putInt("BufFileNum", bufFileNum);
        savedPlayEnabled = playButton.isEnabled();
        outState.putBoolean("isPlayEnabled", savedPlayEnabled);
        outState.putString("tvTopLabel", topLabel.getText().toString());
        outState.putInt("Status", files.getStatus());
        outState.putInt("tvSpeed", speedLabel.getVisibility());
        outState.putInt("btstart", findViewById(R.id.btstart).getVisibility());
        outState.putInt("btplay", findViewById(R.id.btplay).getVisibility());
        outState.putInt("btpause", findViewById(R.id.btpause).getVisibility());
        outState.putInt("btendpause", findViewById(R.id.btendpause).getVisibility());
        outState.putInt("btdestory", findViewById(R.id.btdestory).getVisibility());
        outState.putInt("btbackspace", findViewById(R.id.btbackspace).getVisibility());
        outState.putInt("btstop", findViewById(R.id.btstop).getVisibility());

        saveMapState(outState);
    }


}
