/*
 * Shows a map where the user loads a GPX route and controls its playback, which runs in a separate
 * service. A picked file is parsed by GpxParseTask, and the result returns through onGpxLoaded.
 * The route is then drawn, and the start intent for ServPB carries the file path and an optional
 * speed. After that, the activity only sends broadcast messages (pause, resume, stop) and listens
 * for broadcasts that report speed, position and run state (0 stopped, 1 running, 2 paused).
 * playbackState, gpxFile, currentRoute and the marker and polyline lists hold the shared state:
 * they are saved across recreation and redrawn once the asynchronously loaded map provider
 * arrives. Starting is gated by the mock-location dialog, then by resume-from-pause, then by a
 * one-day trial or purchase check.
 */
package ru.obmeto.mocklocations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import io.ticofab.androidgpxparser.parser.domain.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import map.CameraPosition2;
import map.MapSwitcher;
import app.dialog.GpxImportDialog;
import app.dialog.SpeedSettingsFragment;
import app.main.GoogleAccuracyDialog;
import app.main.NavigationDrawerController;
import text.TextMatcher;
import nb.FilePicker;
import nb.TrialManager;
import app.track.PointTrack;

import ru.obmeto.mocklocations.core2016.AdController;
import ru.obmeto.mocklocations.core2016.BillingRepository;
import ru.obmeto.mocklocations.core2016.DistanceUnits;
import ru.obmeto.mocklocations.core2016.GpxParseTask;
import ru.obmeto.mocklocations.core2016.GpxHelper;
import ru.obmeto.mocklocations.core2016.PermissionsHelper;
import ru.obmeto.mocklocations.core2016.RecommendedAppChecker;
import ru.obmeto.mocklocations.core2016.ServPB;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.fragments.ButtonsFragment;
import ru.obmeto.mocklocations.fragments.ChooseActivityFragment;
import ru.obmeto.mocklocations.fragments.InfoLabelFragment;
import ru.obmeto.mocklocations.fragments.SpeedViewFragment;
import ru.obmeto.mocklocations.provider.MapManager;
import ru.obmeto.mocklocations.provider.MyMarkerOptions;
import ru.obmeto.mocklocations.provider.MyPolylineOptions;
import ru.obmeto.mocklocations.ui.EnableMockDialog;
import ru.obmeto.mocklocations.ui.ExtendTrialActivity;

/**
 * One instance serves as the listener for the map provider, the button and speed fragments, the
 * import and speed dialogs and the GPX parse task, so every callback below works on the same
 * fields.
 */
public class PlaybackActivity extends AppCompatActivity
        implements MapManager.OnMapLongClickListener, ButtonsFragment.OnButtonClickListener,
        SpeedViewFragment.OnSpeedLabelClickListener, SpeedSettingsFragment.SpeedSetListener, MapSwitcher.ProviderCallback,
        MapManager.OnLocationChangedListener, MapManager.OnMapClickListener, MapManager.OnMapStateListener, GpxImportDialog.ImportListener, GpxParseTask.OnGpxLoadedListener, ChooseActivityFragment.ChooseActivityListener {

    private SpeedViewFragment speedViewFragment;
    /**
     * Null until onProviderReady supplies the provider; code that runs before then checks for
     * null, and overlay drawing is deferred through pendingOverlayRedraw.
     */
    private MapManager map;
    private LinearLayout adLayout;
    private ProgressDialog progressDialog;
    /**
     * Orientation is locked while a progress dialog, the import dialog or the search screen is
     * open, and unlocked when each one ends.
     */
    private OrientationHelper progressHelper;
    private InfoLabelFragment infoLabelFragment;
    private ButtonsFragment buttonsFragment;
    /**
     * Holds the most recently shown import dialog; the reference is kept after dismiss, so dismiss
     * may be called on it again.
     */
    private GpxImportDialog chooseFileFragment;
    private BroadcastReceiver speedReceiver;
    private BroadcastReceiver purchaseReceiver;
    private BroadcastReceiver runStateReceiver;
    private AdController adManager;
    /**
     * Path handed to the service on start; assigned in loadGpxFile, cleared by resetPlayback and
     * rebuilt from the saved path after recreation.
     */
    private File gpxFile;
    /**
     * Set by onGpxLoaded; updateInfoLabel and onSpeedSet read its distance and duration and
     * resample it.
     */
    private PointTrack currentRoute;
    private MyPolylineOptions currentPolyline;
    private DistanceUnits unitsHelper;
    private SettingsStore prefs;
    private Files files;
    /**
     * Fallback speed used when the max_speed_manual_control preference has never been stored.
     */
    private final float DEFAULT_SPEED = 15;
    private FirebaseAnalytics analytics;
    private PermissionsHelper permissionHelper;
    private MapSwitcher mapSwitcher;
    private FilePicker filePicker;
    private EnableMockDialog mockDialog;
    /**
     * Time in milliseconds of the last map tap, long press or start; the initial 0 lets the camera
     * follow at once.
     */
    private long lastUserActionTime = 0;

    /**
     * Every overlay added to the map is also kept in these two lists, so they can be written to
     * the instance state as parcelables and added again to a new map.
     */
    private ArrayList<MyMarkerOptions> markers = new ArrayList<>();
    private ArrayList<MyPolylineOptions> polylines = new ArrayList<>();
    /**
     * Set when a redraw was asked for before the map existed; onProviderReady performs it later.
     */
    private boolean pendingOverlayRedraw = false;
    /**
     * 0 stopped, 1 running, 2 paused, mirrored from the service's run-state broadcasts.
     */
    private int playbackState = 0;
    /**
     * -1 means no speed was chosen in the dialog, so the start intent carries no speed extra.
     */
    private float speedValue = -1;

    /**
     * playbackState is not changed here; showStoppedState sets it to 0 afterwards. The lists are
     * replaced with new ones rather than cleared.
     */
    private void resetPlayback() {
        buttonsFragment.showPauseButton();
        buttonsFragment.disablePauseButton();
        infoLabelFragment.hideInfoLabel();

        // Because gpxFile is cleared here, a start after a reset needs a newly loaded file.
        gpxFile = null;
        currentRoute = null;
        currentPolyline = null;
        polylines = new ArrayList<>();
        markers = new ArrayList<>();

        // The lists above are replaced even when the map is not ready yet.
        if (map != null) {
            map.clearOverlays();
        }

        hideSpeedView();
        // The hint text replaces any route or distance text shown earlier.
        infoLabelFragment.showLabelText(getString(R.string.help_playback));
    }

    /**
     * Builds one polyline and start and end markers from the parsed points, and records each in
     * the lists so redrawOverlays can add them again; an empty list leaves the map and lists
     * untouched.
     */
    private void drawRoute(ArrayList<Point> points) {
        if (points.isEmpty()) {
            return;
        }

        currentPolyline = GpxHelper.trackPointsToPolyline(points);
        currentPolyline.setWidth(5);
        polylines.add(currentPolyline);
        map.addPolyline(currentPolyline);

        Point start = points.get(0);
        // With a single point, start and end are the same point and two markers end up stacked.
        Point end = points.get(points.size() - 1);

        LatLng startPos = new LatLng(start.getLatitude(), start.getLongitude());
        // The start marker gets z-index 3 and the end marker 1, so the start marker is drawn on
        // top where the two overlap, as on a loop route.
        MyMarkerOptions startMarker = new MyMarkerOptions()
                .setPosition(startPos)
                .setDraggable(false)
                .setAlpha(0.5f)
                .setZIndex(3);

        MyMarkerOptions endMarker = new MyMarkerOptions()
                .setPosition(new LatLng(end.getLatitude(), end.getLongitude()))
                .setDraggable(false)
                .setAlpha(0.5f)
                .setZIndex(1);

        map.addMarker(startMarker);
        map.addMarker(endMarker);
        markers.add(startMarker);
        markers.add(endMarker);
        // Centres on the first point at zoom 16.
        map.moveCamera(startPos, 16);
    }

    /**
     * Fires on the purchase broadcast that verifyPurchases sends after a successful billing check.
     */
    private BroadcastReceiver createPurchaseReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adManager.onAdDismissed();
            }
        };
    }

    /**
     * Handles the service's periodic update; a missing speed or distance extra reads as -1.
     */
    private BroadcastReceiver createSpeedReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                double speed = intent.getDoubleExtra("spd", -1);
                double distance = intent.getDoubleExtra("passdistance", -1);
                speedViewFragment.updateSpeedLabel(speed);

                // Distance arrives in metres and is divided by 1000 before unit conversion; for
                // example 2500 m passes 2.5, shown with three decimals using the default locale's
                // separator.
                if (distance != -1) {
                    String result = getResources().getString(R.string.completed)
                            + " "
                            + String.format("%.3f", unitsHelper.toDisplayDistance(distance / 1000))
                            + " "
                            + unitsHelper.getDistanceLabel();
                    infoLabelFragment.showLabelText(result);
                }

                // Missing coordinates default to 0, which would move the selection pin to latitude
                // 0, longitude 0.
                double lat = intent.getDoubleExtra("lat", 0);
                double lon = intent.getDoubleExtra("lng", 0);

                if (map != null) {
                    map.setSelectionPin(new LatLng(lat, lon));
                }
            }
        };
    }

    /**
     * Keeps the buttons and playbackState in step with the service; values other than 0, 1 and 2
     * are ignored.
     */
    private BroadcastReceiver createRunStateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("pb_run_roue", 0);

                // 0: stopped, 1: running, 2: paused
                switch (state) {
                    case 0:
                        // A completion distance is present only when the route ended; the dialog
                        // or toast is shown first, because showStoppedState resets the label back
                        // to the hint text.
                        double distance = intent.getDoubleExtra("end_route_distance", -1);
                        if (distance != -1) {
                            showRouteCompleted(distance);
                        }
                        showStoppedState();
                        break;
                    case 1:
                        showRunningState();
                        break;
                    case 2:
                        showPausedState();
                        break;
                }
            }
        };
    }

    /**
     * Orientation is unlocked even when no dialog exists, matching the lock taken in
     * showFileChooser.
     */
    private void hideChooseFileFragment() {
        progressHelper.unlockOrientation();

        if (chooseFileFragment == null) {
            return;
        }

        chooseFileFragment.dismiss();
    }

    private void hideSpeedView() {
        View speedView = findViewById(R.id.playback_speed_view_fragment);
        speedView.setVisibility(View.GONE);
    }

    /**
     * progressHelper is checked because this may run before any progress was shown.
     */
    private void hideProgress() {
        if (progressHelper != null) {
            progressHelper.unlockOrientation();
        }

        if (progressDialog == null) {
            return;
        }

        progressDialog.dismiss();
    }

    private boolean shouldShowPurchase() {
        // isTrialValid is evaluated here even when files.getPurchaseState() is 1, so this call can record the
        // trial start as a side effect.
        boolean trial = isTrialValid();
        int paymentStatus = files.getPurchaseState();
        // True only when the trial has expired and the stored state is not 1; for example, state 0
        // or -1 a day after first start leads to the purchase screen.
        return !trial && paymentStatus != 1;
    }

    // The trial lasts one day from the first recorded start time
    private boolean isTrialValid() {
        // 86,400,000 ms.
        final long DAY_IN_MILLI_SECONDS = 1000 * 60 * 60 * 24;

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long trialStart;

        // A stored 0 means no start time yet, so the first call records the current time and the
        // trial counts as valid.
        if (files.getFirstStartTime() == 0) {
            trialStart = Calendar.getInstance().getTimeInMillis();
            files.setFirstStartTime(trialStart);
        } else {
            trialStart = files.getFirstStartTime();
        }

        // The comparison is strict: a start at T checked at exactly T + 86,400,000 still counts as
        // valid, and one millisecond later it does not.
        return !(currentTime - trialStart > DAY_IN_MILLI_SECONDS);

    }

    /**
     * Runs the private navigation and returns null as the Unit result for the static wrappers
     * below.
     */
    private Unit navigateToMain() {
        openMain();
        return null;
    }

    private Unit navigateToManualControl() {
        openManualControl();
        return null;
    }

    /**
     * Runs from onResume and onProviderReady, moving to the target saved in onPause at a fixed
     * zoom of 10 rather than the saved zoom; a failure while reading the stored object is printed
     * and ignored.
     */
    private void restoreCameraPosition() {
        if (map == null) return;

        // The camera was just moved to a search result
        if (skipCameraUpdate) {
            skipCameraUpdate = false;
            return;
        }

        try {
            CameraPosition2 position = (CameraPosition2) prefs.getObject("camera_position", CameraPosition2.class);

            if (position != null) {
                map.moveCamera(position.target, 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any file that TextMatcher does not match against ".gpx" is ignored without a message.
     */
    private void loadGpxFile(File file) {
        if (!TextMatcher.matches(file.getName(), ".gpx")) {
            return;
        }

        // The parent directory is remembered under last_path.
        prefs.putString("last_path", file.getParentFile().getPath());
        // The reset must come before gpxFile is assigned, because resetPlayback sets gpxFile to
        // null.
        resetPlayback();
        hideChooseFileFragment();

        gpxFile = file;
        showProgress(getResources().getString(R.string.wait_please));
        // Parsing runs off the UI thread; onGpxLoaded receives the route and dismisses this
        // progress dialog.
        new GpxParseTask(this).execute(file);
    }

    private void showStoppedState() {
        buttonsFragment.selectDestroyButton();
        buttonsFragment.showPauseButton();
        buttonsFragment.disablePauseButton();
        // playbackState is set after resetPlayback, which leaves it unchanged.
        resetPlayback();
        playbackState = 0;
    }

    private void showPausedState() {
        buttonsFragment.showStartButton();
        playbackState = 2;
    }

    private void showRunningState() {
        buttonsFragment.selectStopButton();
        buttonsFragment.showPauseButton();
        buttonsFragment.enablePauseButton();
        hideChooseFileFragment();
        playbackState = 1;
        // Dismisses the progress dialog that startPlayback opened while the service was starting.
        hideProgress();
    }

    private void enableMyLocation() {
        // Returns only when neither permission is granted; either one is enough. This runs both
        // when the map arrives and after a permission result, so tracking is turned on by
        // whichever happens second.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (map == null) return;

        map.setTrackingEnabled(true);
        map.setMyLocationButtonEnabled(true);
    }

    /**
     * Adds every recorded overlay again, or only sets the pending flag when the map is missing;
     * the null checks cover lists restored from a bundle without them.
     */
    private void redrawOverlays() {
        if (map == null) {
            pendingOverlayRedraw = true;
            return;
        }

        if (markers != null) {
            for (MyMarkerOptions marker : markers) {
                map.addMarker(marker);
            }
        }

        if (polylines != null) {
            for (MyPolylineOptions polyline : polylines) {
                // Width 5 is set again because restored polylines are fresh objects.
                polyline.setWidth(5);
                map.addPolyline(polyline);
            }
        }
    }

    private void applyPendingOverlayRedraw() {
        if (pendingOverlayRedraw) {
            redrawOverlays();
            pendingOverlayRedraw = false;
        }
    }

    /**
     * 1 is written when opening the main screen and 2 when opening manual control.
     */
    private void saveStartActivity(int activity) {
        prefs.putInt("start_activity", activity);
    }

    private void showFileChooser() {
        // The dialog is refused while this screen is playing or paused, and also when the stored
        // service status is 1 or 2, which covers a service started from an earlier instance.
        if (playbackState != 0) {
            return;
        }

        int serviceState = prefs.getInt("status_serv_pb", 0);

        if (serviceState == 1 || serviceState == 2) {
            return;
        }

        // Stays locked until hideChooseFileFragment or onCancel unlocks it.
        progressHelper.lockOrientation();

        chooseFileFragment = new GpxImportDialog();
        chooseFileFragment.show(getSupportFragmentManager(), "mChooseFileFragment");
    }

    /**
     * Same metres-to-display conversion as the speed receiver; the end dialog is on by default
     * until its checkbox turns it off.
     */
    private void showRouteCompleted(double distance) {
        String result = getResources().getString(R.string.completed)
                + " "
                + String.format("%.3f", unitsHelper.toDisplayDistance(distance / 1000))
                + " "
                + unitsHelper.getDistanceLabel();

        if (prefs.getBoolean("is_show_end_dialog", true)) {
            showEndRouteDialog(result);
        } else {
            String toastText = getResources().getString(R.string.route_completed)
                    + ". "
                    + result;
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void checkExperimentalMode() {
        RecommendedAppChecker checker = new RecommendedAppChecker(this);

        if (checker.shouldOpenExperementalMode()) {
            startActivity(new Intent(getApplicationContext(), ExperementalModeActivity.class));
        }
    }

    private void showSpeedDialog() {
        // The same preference key is written by onSpeedSet, so the dialog opens at the last chosen
        // speed.
        float speed = prefs.getFloat("max_speed_manual_control", DEFAULT_SPEED);
        SpeedSettingsFragment fragment = new SpeedSettingsFragment();
        Bundle args = new Bundle();
        args.putFloat("currentSpeedInMS", speed);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "mSetSpeedFragment");
    }

    private void showSpeedView() {
        final View speedView = findViewById(R.id.playback_speed_view_fragment);
        speedView.setVisibility(View.VISIBLE);
    }

    /**
     * A new dialog is created on every call, replacing the previous reference.
     */
    private void showProgress(String message) {
        if (progressHelper == null) {
            progressHelper = new OrientationHelper(this);
        }

        progressHelper.lockOrientation();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void pickGpxFile() {
        // Any MIME type is accepted here; the .gpx name check happens in loadGpxFile, and the
        // picker's result is delivered through filePicker.onActivityResult in onActivityResult.
        filePicker.pickFile("*/*", new Function1<File, Unit>() {
            @Override
            public Unit invoke(File file) {
                loadGpxFile(file);
                return null;
            }
        });
    }

    private void openManualControl() {
        resetPlayback();
        // Message 1 stops playback before leaving, and the chosen screen is stored as the start
        // activity.
        sendServiceMessage(1);
        saveStartActivity(2);
        Intent intent = new Intent(this, ManualControlActivity.class);
        startActivity(intent);
    }

    private void openMain() {
        resetPlayback();
        sendServiceMessage(1);
        saveStartActivity(1);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void startPlaybackService(File file) {
        Intent serviceIntent = new Intent(this, ServPB.class);
        // The path string goes in as an extra; the speed extra is a float and is added only after
        // the speed dialog has set one.
        serviceIntent.putExtra("imported_file_name", file.toString());

        if (speedValue != -1) {
            serviceIntent.putExtra("speed", speedValue);
        }

        startService(serviceIntent);
    }

    /**
     * Sends semsg 1 to the ServSE action, limited to this app's package.
     */
    private void sendStopBroadcast() {
        Intent intent = new Intent("com.example.fakegpsrouteandlocation.ServSE");
        intent.putExtra("semsg", 1);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Shows route length and duration; for example, a distance of 12345 passes 12.345 to the unit
     * converter before three-decimal formatting.
     */
    private void updateInfoLabel() {
        TimeFormatter formatter = new TimeFormatter(this);
        String duration = " " + formatter.formatDuration(currentRoute.getDuration());
        String result = getResources().getString(R.string.route)
                + " "
                + String.format("%.3f", unitsHelper.toDisplayDistance(currentRoute.getDistance() / 1000))
                + " "
                + unitsHelper.getDistanceLabel()
                + " "
                + getResources().getString(R.string.in)
                + duration;
        infoLabelFragment.showLabelText(result);
    }

    /**
     * Does nothing when files.isRepack() is true. Otherwise the billing result arrives
     * asynchronously and stores 1 or 0, and a purchase also broadcasts the action that
     * purchaseReceiver handles.
     */
    private void verifyPurchases() {
        if (files.isRepack()) {
            return;
        }

        BillingRepository repository = BillingRepository.Companion.getInstance(getApplication());
        repository.connect(this);
        repository.setPurchaseListener(new BillingRepository.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean hasPurchase, Purchase purchase) {
                if (hasPurchase) {
                    files.setPurchaseState(1);
                    Intent purchaseIntent = new Intent("ru.obmeto.mocklocations.bayapp");
                    purchaseIntent.setPackage(getPackageName());
                    sendBroadcast(purchaseIntent);
                } else {
                    files.setPurchaseState(0);
                }
            }
        });
    }

    private void initAds() {
        adManager.showBanner();
    }

    @Override
    public void stopPlayback() {
        // The stored status is cleared first so that showFileChooser is not blocked by a stale 1
        // or 2.
        prefs.putInt("status_serv_pb", 0);
        sendStopBroadcast();
        sendServiceMessage(1);
        resetPlayback();
    }

    @Override
    public void onConfirm() {
        hideChooseFileFragment();
        pickGpxFile();
    }

    /**
     * Routes without a start time open the speed dialog, and its onSpeedSet resamples the route;
     * the start button is then shown and the pause button enabled.
     */
    @Override
    public void onGpxLoaded(PointTrack route) {
        currentRoute = route;

        if (!currentRoute.hasStartTime()) {
            showSpeedDialog();
        }

        drawRoute(currentRoute.getPoints());
        hideProgress();
        buttonsFragment.showStartButton();
        buttonsFragment.enablePauseButton();
        updateInfoLabel();

        GoogleAccuracyDialog googleAccuracyDialog = new GoogleAccuracyDialog(this);
        googleAccuracyDialog.showIfNeeded();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (map == null) {
            return;
        }

        // The camera position comes from the map's last known location, not from the location
        // passed in.
        Location myLocation = map.getLastLocation();

        // The camera follows the device only while playing (state 1), when a last location exists,
        // when files.isFollowMyLocation() is true, and when at least 20,000 ms have passed since the last map tap,
        // long press or start. For example, a tap at t pauses following until t + 20,000.
        if ((myLocation != null)
                && files.isFollowMyLocation()
                && lastUserActionTime + 20000 < System.currentTimeMillis()
                && playbackState == 1) {
            map.moveCamera(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 16);
        }
    }

    @Override
    public void openMainActivity() {
        openMain();
    }

    @Override
    public void openSpeedSettings() {
        pickGpxFile();
    }

    @Override
    public void onSpeedSet(double speedInKm, float altitude, float altitudeCorrection) {
        // The route is resampled in place, and the new value is stored both in preferences and in
        // speedValue for the next start intent.
        currentRoute.resampleByInterval((float) speedInKm);
        updateInfoLabel();
        prefs.putFloat("max_speed_manual_control", (float) speedInKm);
        speedValue = (float) speedInKm;
    }

    /**
     * Asks the service to report its run state; the reply arrives on the pb_run_roue action
     * handled by runStateReceiver.
     */
    public void requestRunState() {
        Intent stateBroadcast = new Intent("get_pb_run_roue");
        stateBroadcast.setPackage(this.getPackageName());
        sendBroadcast(stateBroadcast);
    }

    @Override
    public void pausePlayback() {
        // Message 3 pauses; startPlayback sends 4 to resume from pause.
        sendServiceMessage(3);
    }

    /**
     * The checks run in order: mock-location dialog, resume from pause, purchase gate, then a
     * fresh service start.
     */
    @Override
    public void startPlayback() {
        // When the dialog is shown, the loaded route is reset and nothing starts.
        if (mockDialog.showIfNeeded()) {
            resetPlayback();
            return;
        }

        // A paused run resumes without a new service start or a purchase check.
        if (playbackState == 2) {
            sendServiceMessage(4);
            return;
        }

        if (shouldShowPurchase()) {
            startActivity(new Intent(this, PurchaseActivity.class).putExtra("nameextra", 3));
            return;
        }

        // Recorded so camera following waits 20 s after start.
        lastUserActionTime = System.currentTimeMillis();
        startPlaybackService(gpxFile);
        showSpeedView();
        // This dialog stays open until the service reports state 1 and showRunningState hides it.
        showProgress(getResources().getString(R.string.servise_starting));
        adManager.showRewardedAd();
        analytics.logEvent(MainActivity.pbServiceKey, new Bundle());
    }

    @Override
    public void onSpeedLabelClicked() {

    }

    /**
     * The map becomes available here, after onCreate, so deferred overlays and the saved camera
     * are applied only now.
     */
    @Override
    public void onProviderReady(MapManager provider) {
        map = provider;
        enableMyLocation();
        map.setMapType(files.getMapType());
        map.setMapLongClickListener(this);
        map.setMyLocationButtonVisible(true);
        map.setMapClickListener(this);
        map.setMapStateListener(this);
        map.startLocationTracking(this);
        applyPendingOverlayRedraw();
        restoreCameraPosition();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        lastUserActionTime = System.currentTimeMillis();
        showFileChooser();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        lastUserActionTime = System.currentTimeMillis();
    }

    /**
     * Request code 72 is matched in onActivityResult, which also unlocks orientation.
     */
    @Override
    public void openSearch() {
        progressHelper.lockOrientation();
        startActivityForResult(new Intent(this, SearchActivity.class), 72);
    }

    @Override
    public void openPlaybackActivity() {

    }

    /**
     * The platform calls onActivityResult before onResume, so this flag stops the onResume camera
     * restore from overriding a freshly chosen search result.
     */
    private boolean skipCameraUpdate = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 72) {
            progressHelper.unlockOrientation();

            if (data != null) {
                skipCameraUpdate = true;
                LatLng point = data.getParcelableExtra("findlocation");
                if (map != null)
                    map.moveCamera(point, 16);
            }
        }

        // Every result, including the search one, is also forwarded to the file picker.
        filePicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static entry points that run the private navigation methods on a given instance and return
     * their Unit result.
     */
    public static Unit manualControlAction(PlaybackActivity activity) {
        return activity.navigateToManualControl();
    }

    public static Unit mainAction(PlaybackActivity activity) {
        return activity.navigateToMain();
    }

    /**
     * The checkbox is stored in a field so the OK handler can read it on click; checking it stores
     * false under is_show_end_dialog, and later completions then show a toast.
     */
    public void showEndRouteDialog(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.end_route_win, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.route_completed)
                .setView(dialogLayout)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.putBoolean("is_show_end_dialog", !endRouteCheckBox.isChecked());
                        dialogInterface.cancel();
                    }
                });

        TextView infoLabel = dialogLayout.findViewById(R.id.end_route_textView);
        endRouteCheckBox = dialogLayout.findViewById(R.id.end_route_checkBox);
        infoLabel.setText(message);
        builder.create().show();
    }

    private CheckBox endRouteCheckBox;

    /**
     * Message 1 is sent on stop, exit and leaving for another screen, 3 on pause and 4 on resume
     * from pause.
     */
    public void sendServiceMessage(int msg) {
        Intent intent = new Intent("com.example.fakegpsrouteandlocation.ServFL");
        intent.putExtra("msg", msg);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        progressHelper = new OrientationHelper(this);
        prefs = new SettingsStore(this);
        // Preferences and purchase state are created first, because later calls such as
        // showFileChooser read them.
        files = new Files(getApplicationContext());
        permissionHelper = new PermissionsHelper(this);
        permissionHelper.requestPermissions();
        filePicker = new FilePicker(this);
        mockDialog = new EnableMockDialog(this);

        setContentView(R.layout.playback_win);
        Toolbar toolbar = findViewById(R.id.toolbar_playback_win);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout_playback);
        NavigationView navigationView = findViewById(R.id.navigation_view_playback_win);
        NavigationDrawerController navigationDrawerController =
                new NavigationDrawerController(this, toolbar, getSupportActionBar(), drawerLayout, navigationView,
                        new PlaybackOpenMain(this), new PlaybackOpenManualControl(this), null);
        mapSwitcher = new MapSwitcher(this);
        // The map loads asynchronously and arrives through onProviderReady.
        mapSwitcher.reloadMap(findViewById(R.id.playback_map), this);
        unitsHelper = new DistanceUnits(this);
        adLayout = findViewById(R.id.playback_ad_linear_layout);
        adManager = new AdController(this, adLayout);
        initAds();
        speedReceiver = createSpeedReceiver();
        registerAppReceiver(speedReceiver, "ru.obmeto.mocklocations.sendbr");
        purchaseReceiver = createPurchaseReceiver();
        registerAppReceiver(purchaseReceiver, "ru.obmeto.mocklocations.bayapp");
        runStateReceiver = createRunStateReceiver();
        registerAppReceiver(runStateReceiver, "pb_run_roue");
        speedViewFragment = (SpeedViewFragment) getSupportFragmentManager().findFragmentById(R.id.playback_speed_view_fragment);
        hideSpeedView();
        infoLabelFragment = (InfoLabelFragment) getSupportFragmentManager().findFragmentById(R.id.playback_info_label_fragment1);
        infoLabelFragment.showLabelText(getString(R.string.help_playback));
        buttonsFragment = (ButtonsFragment) getSupportFragmentManager().findFragmentById(R.id.playback_buttons_fragment);
        // Buttons start in the stopped layout with pause disabled until a route is loaded.
        buttonsFragment.resetControlsAfterStop();
        buttonsFragment.disablePauseButton();
        checkExperimentalMode();

        // playbackState is always 0 in a new instance, so the import dialog opens unless the
        // stored service status blocks it.
        if (this.playbackState == 0) {
            showFileChooser();
        }

        TrialManager trialManager = new TrialManager(this);
        trialManager.showExtendTrialIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar, menu);
        // Both menu resources are inflated into the same menu.
        getMenuInflater().inflate(R.menu.manual_control_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each receiver is unregistered only if it was created.
        if (speedReceiver != null) {
            unregisterReceiver(speedReceiver);
        }

        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }

        if (runStateReceiver != null) {
            unregisterReceiver(runStateReceiver);
        }

        adManager.onAdDismissed();
        // The semsg stop broadcast is sent every time this activity is destroyed.
        sendStopBroadcast();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_full_version:
                startActivity(new Intent(getApplicationContext(), PurchaseActivity.class).putExtra("nameextra", 1));
                return true;
            case R.id.menu_extend_trial:
                startActivity(new Intent(this, ExtendTrialActivity.class));
                return true;
            case R.id.experement_mode:
                startActivity(new Intent(getApplicationContext(), ExperementalModeActivity.class));
                return true;
            case R.id.rate_button:
                startActivity(new Intent(this, RateActivity.class));
                return true;
            case R.id.pref_buttun:
                startActivity(new Intent(this, PrefActivity.class));
                return true;
            case R.id.help_button:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.bay_full_ver:
                startActivity(new Intent(getApplicationContext(), PurchaseActivity.class).putExtra("nameextra", 1));
                return true;
            case R.id.reset_joystick_menu:
                // Storing null clears the saved joystick position.
                prefs.putObject("joystic_position", null);
                return true;
            case R.id.menu_restore_purchases:
                // The value is set to -1 before checking again. verifyPurchases does nothing when
                // files.isRepack() returns true; otherwise it stores 1 or 0 based on the billing result.
                files.setPurchaseState(-1);
                verifyPurchases();
                return true;
            case R.id.menu_privacy_polycy:
                // The privacy page address comes from a string resource and opens with
                // ACTION_VIEW.
                String url = getResources().getString(R.string.privacy_polycy_site);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            case R.id.menu_exit:
                // The service is stopped before the activity finishes.
                sendServiceMessage(1);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (map != null) {
            map.onPause();
            // The camera state saved here is read back by restoreCameraPosition.
            prefs.putObject("camera_position", map.getCameraState());
        }

        adManager.refreshAds();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int payment = files.getPurchaseState();
        // The full-version and buy groups are hidden once files.getPurchaseState() is 1, and the donate group is
        // shown only in that case.
        menu.setGroupVisible(R.id.full_group, payment != 1);
        menu.setGroupVisible(R.id.bay_full_group, files.getPurchaseState() != 1);
        menu.setGroupVisible(R.id.experement_group, RecommendedAppChecker.isExperementalModeAvailable());
        menu.setGroupVisible(R.id.donate_group, files.getPurchaseState() == 1);

        // The extended-trial group's visibility comes from TrialManager.isRussianLocale.
        menu.setGroupVisible(R.id.extended_trial_group, new TrialManager(this).isRussianLocale());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // Retried after every permission result so that tracking starts once a location permission
        // is granted.
        enableMyLocation();
    }

    /**
     * If the map was null when the state was saved, nothing was written, so gpxPath is null and
     * the start button stays hidden.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        markers = savedInstanceState.getParcelableArrayList("MarkersList");
        polylines = savedInstanceState.getParcelableArrayList("PolylineList");
        String gpxPath = savedInstanceState.getString("gpxFile");

        if (gpxPath != null) {
            gpxFile = new File(gpxPath);
            buttonsFragment.showStartButton();
            hideChooseFileFragment();
        }

        int speedViewVisibility = savedInstanceState.getInt("SpeedViewVisibility");

        if (speedViewVisibility == View.VISIBLE) {
            showSpeedView();
        } else {
            hideSpeedView();
        }

        // Draws at once when the map exists, otherwise waits for onProviderReady.
        redrawOverlays();
    }

    @Override
    protected void onResume() {
        if (map != null) {
            map.onResume();
        }

        if (this.playbackState == 2) {
            buttonsFragment.showStartButton();
        }

        if (this.playbackState == 0) {
            infoLabelFragment.showLabelText(getString(R.string.help_playback));
        }

        super.onResume();
        restoreCameraPosition();
        adManager.resumeAds();
        // Asks the service for its state last, so the buttons match a service that kept running
        // while this screen was away.
        requestRunState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Overlays, file path and speed view visibility are saved only when the map exists.
        if (map != null) {
            outState.putParcelableArrayList("MarkersList", markers);
            outState.putParcelableArrayList("PolylineList", polylines);

            if (gpxFile != null) {
                outState.putString("gpxFile", gpxFile.toString());
            }

            int speedViewVisibility = findViewById(R.id.playback_speed_view_fragment).getVisibility();
            outState.putInt("SpeedViewVisibility", speedViewVisibility);
        }
    }

    @Override
    public void onCancel() {
        // Unlocks the orientation that showFileChooser locked when the import dialog is cancelled.
        progressHelper.unlockOrientation();
    }

    @Override
    public void openManualControlActivity() {
        openManualControl();
    }

    @Override
    public void onStateChanged(CameraPosition2 position) {
        // The compass is shown only when the bearing is not exactly 0.
        if (position.bearing == 0) {
            buttonsFragment.hideCompass();
        } else {
            buttonsFragment.showCompass();
        }
    }

    @Override
    public void importRoute() { showFileChooser();}
}
