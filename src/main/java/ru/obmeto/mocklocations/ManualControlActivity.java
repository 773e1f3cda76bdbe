/*
 * Runs the manual-control screen. A long press on the map starts ServMC at that point, along with
 * FloatButtonService, and later commands reach them as broadcasts on the ServFL action carrying an
 * int msg code. Position and speed come back on the sendbr broadcast and update the map pin and
 * speed label. controlReceiver also listens on ServFL, so it hears this activity's own messages.
 * The map arrives asynchronously through onProviderReady, so every map call checks for null, and
 * starting a mock is gated by a one-day trial and the purchase state kept in Files.
 */
package ru.obmeto.mocklocations;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import app.dialog.SpeedSettingsFragment;
import kotlin.Unit;
import app.main.GoogleAccuracyDialog;
import app.main.NavigationDrawerController;
import map.CameraPosition2;
import map.MapSwitcher;
import nb.TrialManager;
import ru.obmeto.mocklocations.core2016.AdController;
import ru.obmeto.mocklocations.core2016.BillingRepository;
import ru.obmeto.mocklocations.core2016.FloatButtonService;
import ru.obmeto.mocklocations.core2016.PermissionsHelper;
import ru.obmeto.mocklocations.core2016.RecommendedAppChecker;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.fragments.ButtonsFragment;
import ru.obmeto.mocklocations.fragments.ChooseActivityFragment;
import ru.obmeto.mocklocations.fragments.InfoLabelFragment;
import ru.obmeto.mocklocations.fragments.SpeedViewFragment;
import ru.obmeto.mocklocations.provider.MapManager;
import ru.obmeto.mocklocations.ui.DonateActivity;
import ru.obmeto.mocklocations.ui.EnableMockDialog;
import ru.obmeto.mocklocations.ui.ExtendTrialActivity;

public class ManualControlActivity extends AppCompatActivity implements
        ButtonsFragment.OnButtonClickListener, SpeedViewFragment.OnSpeedLabelClickListener,
        SpeedSettingsFragment.SpeedSetListener, MapSwitcher.ProviderCallback,
        MapManager.OnLocationChangedListener, MapManager.OnMapClickListener,
        MapManager.OnMapLongClickListener, MapManager.OnMapStateListener,
        ChooseActivityFragment.ChooseActivityListener {

    /**
     * Found by id in onCreate. The receivers and callbacks below use them without null checks, so
     * they rely on onCreate having finished.
     */
    private ButtonsFragment buttonsFragment;
    private SpeedViewFragment speedViewFragment;
    private InfoLabelFragment infoLabelFragment;

    /**
     * Locked in openSearch and unlocked when the result for request 72 comes back.
     */
    private OrientationHelper orientationLock;

    /**
     * All three are registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver locationReceiver, controlReceiver, purchaseReceiver;
    private PermissionsHelper permissionChecker;

    private AdController adBanner;
    private SettingsStore settings;
    private Files files;
    private LinearLayout adLayout;
    private EnableMockDialog mockDialog;
    private MapSwitcher mapSwitcher;
    /**
     * Null until MapSwitcher calls onProviderReady. Each use in this class checks for null first,
     * so pin updates are dropped until then.
     */
    private MapManager map;
    private FirebaseAnalytics analytics;

    /**
     * Fallback for max_speed_manual_control in both startMockService and showSpeedDialog, so the
     * service and the dialog start from the same value when nothing is stored.
     */
    private final float defaultSpeed = 15.0f;
    public double minSpeed = 0.0;
    public double maxSpeed = 10.0;

    /**
     * Time of the last user map touch or mock start. onLocationChanged follows the device only
     * once 20 s have passed since then.
     */
    private long lastUserMoveTime = 0;

    /**
     * Set by onActivityResult after a search. The next restoreCameraPosition that has a map
     * consumes it, so the saved camera does not overwrite the searched place.
     */
    private boolean skipNextCameraMove = false;


    /**
     * When FloatButtonService is already running, code 24 goes out as a broadcast. Otherwise the
     * service is started with the ServFL action and the same code as an extra, so it gets the
     * command either way. Nothing happens without the permissions PermissionsHelper checks.
     */
    private void toggleFloatButton() {
        if (!PermissionsHelper.hasPermissions(this))
            return;
        if (isServiceRunning(FloatButtonService.class)) {
            sendServiceMessage(24);
        } else {
            Intent intent = new Intent(this, FloatButtonService.class);
            intent.setAction("com.example.fakegpsrouteandlocation.ServFL");
            intent.putExtra("msg", 24);
            startService(intent);
        }
    }




    /**
     * Reacts to the bayapp broadcast, which checkPurchase sends after a successful purchase, by
     * telling adBanner the ads are dismissed.
     */
    private BroadcastReceiver createPurchaseReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adBanner.onAdDismissed();
            }
        };
    }

    private BroadcastReceiver createLocationReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras fall back to -1 for speed and 0 for each coordinate, so a
                // broadcast without lat and lng puts the pin at 0,0.
                double speed = intent.getDoubleExtra("spd", -1);
                // Errors from the speed label are printed and swallowed so the pin update below
                // still runs.
                try {
                    speedViewFragment.updateSpeedLabel(speed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                double lat = intent.getDoubleExtra("lat", 0);
                double lng = intent.getDoubleExtra("lng", 0);
                if (map != null)
                    map.setSelectionPin(new LatLng(lat, lng));
            }
        };
    }

    /**
     * Listens on the same ServFL action that sendServiceMessage and onSpeedSet broadcast on, so it
     * also receives this activity's own commands.
     */
    private BroadcastReceiver createControlReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // onSpeedSet broadcasts carry no msg key, so they are ignored here.
                if (extras.containsKey("msg")) {
                    int msg = intent.getIntExtra("msg", -10);
                    switch (msg) {
                        // Code 1 is the code this activity sends through sendServiceMessage.
                        // Receiving it resets the buttons to the state onCreate sets and passes
                        // null as the tracking listener, whereas startMockLocation passes this.
                        case 1:
                            buttonsFragment.selectDestroyButton();
                            buttonsFragment.showPauseButton();
                            buttonsFragment.disablePauseButton();
                            if(map != null)
                                map.startLocationTracking(null);
                            break;
                    }
                }
            }
        };
    }

    private void hideSpeedView(){
        View v  = findViewById(R.id.speed_view_fragment);
        v.setVisibility(View.GONE);
    }

    /**
     * True only when the one-day trial has run out and the purchase state is not 1. For example, a
     * launch on the second day with state 0 or -1 returns true, and startMockLocation opens
     * PurchaseActivity instead.
     */
    private boolean shouldShowPurchase() {
        boolean isTrial = isTrialActive();
        int stateFullVer = files.getPurchaseState();

        return  ( !isTrial && (stateFullVer != 1) );
    }
    /**
     * Matches by fully qualified class name against every running service the system reports.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The first call, when the stored first start time is 0, saves the current time. So the trial
     * clock starts at the first check, which happens on the first attempt to start a mock.
     */
    private boolean isTrialActive(){
        long currentDate = Calendar.getInstance().getTimeInMillis();
        long firstRunDate;
        if(files.getFirstStartTime() == 0){
            firstRunDate = Calendar.getInstance().getTimeInMillis();
            files.setFirstStartTime(firstRunDate);
        } else {
            firstRunDate = files.getFirstStartTime();
        }
        // The window is 86,400,000 ms, one day, which still fits an int. Started at 10:00, a check
        // at 09:59 the next day is true and one at 10:01 is false.
        return (currentDate - firstRunDate)<= (1000*60*60*24);
    }

    /**
     * Returns null where a Unit is expected; the screen switch is the only effect, here and in
     * openPlaybackScreen.
     */
    private Unit openMainScreen(){
        stopAndOpenMainActivity();
        return null;
    }

    private Unit openPlaybackScreen(){
        stopAndOpenPlaybackActivity();
        return null;
    }

    /**
     * Called from both onResume and onProviderReady. The map check comes before the flag check, so
     * a skip requested while the map is missing survives until a map exists. Only the saved target
     * is used, always at zoom 10, and a failed read is printed and ignored.
     */
    private void restoreCameraPosition(){
        if(map == null)
            return;
        if(skipNextCameraMove) {
            skipNextCameraMove = false;
            return;
        }
        try {
            CameraPosition2 position = (CameraPosition2) settings.getObject("camera_position", CameraPosition2.class);
            if(position != null)
                map.moveCamera(position.target, 10f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPlaceholder(){
    }

    /**
     * The purchase gate comes first and opens PurchaseActivity with nameextra 3 instead of
     * starting. Without permissions the method returns silently. Otherwise it broadcasts the
     * ServSE stop message, starts ServMC and the floating button, and switches the buttons to the
     * running state.
     */
    private void startMockLocation(LatLng location) {
        if (shouldShowPurchase()) {
            Intent intentGoToPurch = new Intent(this, PurchaseActivity.class)
                    .putExtra("nameextra", 3);
            startActivity(intentGoToPurch);
            return;
        }
        if (!PermissionsHelper.hasPermissions(this))
            return;
        stopServSE();
        showSpeedView();
        startMockService(location);
        startFloatButton();
        infoLabelFragment.showLabelText(getString(R.string.help_manual_control_move_joystik));
        buttonsFragment.selectStopButton();
        buttonsFragment.showPauseButton();
        buttonsFragment.enablePauseButton();
        // Passing this makes onLocationChanged receive tracking updates.
        if (map != null)
            map.startLocationTracking(this);
        // Starting counts as a user move, so the camera does not follow the device for the next 20
        // s.
        lastUserMoveTime = System.currentTimeMillis();
        analytics.logEvent(MainActivity.mcServiceKey, new Bundle());
        adBanner.showRewardedAd();
    }

    private void showSpeedView(){
        View v  = findViewById(R.id.speed_view_fragment);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the service with no action or msg extra, unlike toggleFloatButton.
     */
    private void startFloatButton(){
        Intent intent = new Intent(this, FloatButtonService.class);
        startService(intent);
    }

    /**
     * The maximum speed is read as a float but sent as a double extra, while both altitudes go as
     * floats. The receiving side must use getters of matching types. onSpeedSet also
     * sends max_speed_mc as a double.
     */
    private void startMockService(LatLng location) {
        double max_speed_mc = settings.getFloat("max_speed_manual_control", defaultSpeed);
        float altitude_mc = settings.getFloat("altitude_manual_control", 120f);
        float altitude_correction_mc = settings.getFloat("altitude_correction_manual_control", 10f);
        Intent intent = new Intent(this, ServMC.class);
        // LatLng is Parcelable, so the point travels as a parcelable extra.
        intent.putExtra("location", location);
        intent.putExtra("max_speed_mc", max_speed_mc);
        intent.putExtra("altitude_mc", altitude_mc);
        intent.putExtra("altitude_correction_mc", altitude_correction_mc);
        startService(intent);
    }

    /**
     * Both stop helpers send code 1 first, which controlReceiver also hears. They then store the
     * next screen under start_activity: 1 for MainActivity, 3 for PlaybackActivity.
     */
    private void stopAndOpenMainActivity() {
        sendServiceMessage(1);
        saveStartMode(1);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void stopAndOpenPlaybackActivity() {
        sendServiceMessage(1);
        saveStartMode(3);
        Intent intent = new Intent(this, PlaybackActivity.class);
        startActivity(intent);
    }

    private void saveStartMode(int mode) {
        settings.putInt("start_activity", mode);
    }

    /**
     * Opens ExperementalModeActivity automatically when RecommendedAppChecker says so; it is
     * called once, from onCreate.
     */
    private void checkExperimentalMode(){
        RecommendedAppChecker recommendedApp = new RecommendedAppChecker(this);
        if(recommendedApp.shouldOpenExperementalMode()){
            Intent intent = new Intent(getApplicationContext(), ExperementalModeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reads the same three keys with the same defaults as startMockService, so the dialog opens on
     * the values the service was given. The chosen values come back through onSpeedSet.
     */
    private void showSpeedDialog() {
        float max_speed = settings.getFloat("max_speed_manual_control", defaultSpeed);
        float altitude = settings.getFloat("altitude_manual_control", 120f);
        float altitudeCorrection = settings.getFloat("altitude_correction_manual_control", 10f);
        SpeedSettingsFragment mSetSpeedFragment = new SpeedSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putFloat("currentSpeedInMS", max_speed);
        bundle.putFloat("currentAltitudeInMeters",altitude);
        bundle.putFloat("currentAltitudeCorrectionInMeters",altitudeCorrection);
        mSetSpeedFragment.setArguments(bundle);
        mSetSpeedFragment.show(getSupportFragmentManager(), "mSetSpeedFragment");
    }

    /**
     * Skipped entirely when Files reports a repack. A success sets purchase state 1 and sends the
     * package-bound bayapp broadcast that purchaseReceiver catches; any failure sets 0.
     */
    private void checkPurchase(){
        if (files.isRepack()) return;

        BillingRepository billingRepository = BillingRepository.Companion.getInstance(getApplication());
        billingRepository.connect(this);
        billingRepository.setPurchaseListener(new BillingRepository.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean isSuccess, Purchase purchase) {
                if (isSuccess) {
                    files.setPurchaseState(1);
                    sendBroadcast(new Intent("ru.obmeto.mocklocations.bayapp").setPackage(getPackageName()));
                }
                else
                    files.setPurchaseState(0);
            }
        });
    }

    private void initAds(){
        adBanner.showBanner();
    }

    public static Unit callOpenPlaybackScreen(ManualControlActivity activity) {
        return activity.openPlaybackScreen();
    }

    public static Unit callOpenMainScreen(ManualControlActivity activity) {
        return activity.openMainScreen();
    }

    /**
     * Code 1 loops back through controlReceiver, which resets the buttons, so only the label and
     * the speed view are handled here.
     */
    @Override
    public void stopPlayback() {
        sendServiceMessage(1);
        infoLabelFragment.showLabelText(getString(R.string.help_manual_control));
        hideSpeedView();
    }

    /**
     * The incoming location is not used; the camera goes to map.getLastLocation at zoom 16, and
     * only after 20 s with no user move. For example, after a map tap at time t, the update at
     * t+15 s is skipped and the one at t+25 s moves the camera.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(map == null) return;
        Location myLocation = map.getLastLocation();
        if (myLocation != null && lastUserMoveTime + 20000 < System.currentTimeMillis()) {
            map.moveCamera(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 16f);
        }
    }

    @Override
    public void openMainActivity() {
        stopAndOpenMainActivity();
    }

    @Override
    public void onSpeedLabelClicked() {
        showSpeedDialog();
    }

    @Override
    public void onSpeedSet(double newSpeed, float altitude, float altitudeCorrection) {
        // Stored as a float, so settings keep a rounded speed while the broadcast below carries
        // the full double.
        settings.putFloat("max_speed_manual_control", (float) newSpeed);
        settings.putFloat("altitude_manual_control", altitude);
        settings.putFloat("altitude_correction_manual_control", altitudeCorrection);

        // Goes out on the ServFL action without a msg extra, so controlReceiver ignores it.
        // setPackage limits delivery to this app.
        Intent intent = new Intent("com.example.fakegpsrouteandlocation.ServFL");
        intent.putExtra("max_speed_mc", newSpeed);
        intent.putExtra("altitude_mc", altitude);
        intent.putExtra("altitude_correction_mc", altitudeCorrection);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void pausePlayback() {
        // Pause sends code 22 and resume sends code 23, with no local state change except that
        // resume also shows the speed view.
        sendServiceMessage(22);
    }

    @Override
    public void startPlayback() {
        sendServiceMessage(23);
        showSpeedView();
    }

    @Override
    public void openSpeedSettings() {
        showSpeedDialog();
    }

    /** The import button is hidden on this screen (showSpeedButtonOnly). */
    @Override
    public void importRoute() {
    }

    /**
     * Settings, Files and the dialog helper are built before any view so later steps can read
     * them. The map is only requested here; using it starts in onProviderReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        orientationLock = new OrientationHelper(this);
        settings = new SettingsStore(this);
        files = new Files(getApplicationContext());
        mockDialog = new EnableMockDialog(this);

        setContentView(R.layout.manual_control_win);

        Toolbar toolbar = findViewById(R.id.toolbar_manual_control_win);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawerLayout_manual_control);
        NavigationView navigationView = findViewById(R.id.navigation_view_manual_control_win);

        NavigationDrawerController navigationDrawerController = new NavigationDrawerController(this, toolbar, getSupportActionBar(), drawer,
                navigationView, new ManualControlOpenMain(this), null,
                new ManualControlOpenPlayback(this));

        mapSwitcher = new MapSwitcher(this);
        // Asks MapSwitcher to load a map into the container; the ready map comes back through
        // onProviderReady.
        mapSwitcher.reloadMap(findViewById(R.id.manual_control_map), this);

        adLayout = findViewById(R.id.ad_linear_layout);
        adBanner = new AdController(this, adLayout);

        permissionChecker = new PermissionsHelper(this);
        // The answer arrives in onRequestPermissionsResult, which turns on the my-location layer.
        permissionChecker.requestPermissions();

        initAds();
        initPlaceholder();

        locationReceiver = createLocationReceiver();
        // The receivers are registered as not exported, so broadcasts from other apps do not reach
        // them.
        ContextCompat.registerReceiver(this, locationReceiver, new IntentFilter("ru.obmeto.mocklocations.sendbr"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        purchaseReceiver = createPurchaseReceiver();
        ContextCompat.registerReceiver(this, purchaseReceiver, new IntentFilter("ru.obmeto.mocklocations.bayapp"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        speedViewFragment = (SpeedViewFragment) getSupportFragmentManager().findFragmentById(R.id.speed_view_fragment);
        // The speed view stays hidden until a mock starts or playback resumes.
        hideSpeedView();
        infoLabelFragment = (InfoLabelFragment) getSupportFragmentManager().findFragmentById(R.id.info_label_fragment3);
        infoLabelFragment.showLabelText(getString(R.string.help_manual_control));
        buttonsFragment = (ButtonsFragment) getSupportFragmentManager().findFragmentById(R.id.buttons_fragment);
        // The initial button state matches what controlReceiver sets for code 1: destroy selected,
        // and pause shown but disabled.
        buttonsFragment.showSpeedButtonOnly();
        buttonsFragment.selectDestroyButton();
        buttonsFragment.showPauseButton();
        buttonsFragment.disablePauseButton();
        controlReceiver = createControlReceiver();
        ContextCompat.registerReceiver(this, controlReceiver, new IntentFilter("com.example.fakegpsrouteandlocation.ServFL"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        checkExperimentalMode();

        GoogleAccuracyDialog accuracyDialog = new GoogleAccuracyDialog(this);
        accuracyDialog.showIfNeeded();

        TrialManager trialManager = new TrialManager(this);
        trialManager.showExtendTrialIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manual_control_menu, menu);
        return true;
    }

    /**
     * Each receiver is unregistered only if it was created; then the ad controller is told the ad
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationReceiver != null)
            unregisterReceiver(locationReceiver);
        if (controlReceiver != null)
            unregisterReceiver(controlReceiver);
        if (purchaseReceiver != null)
            unregisterReceiver(purchaseReceiver);
        adBanner.onAdDismissed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.donate_button:
                startActivity(new Intent(this, DonateActivity.class));
                return true;

            case R.id.menu_extend_trial:
                startActivity(new Intent(this, ExtendTrialActivity.class));
                return true;

            // Both full-version items open PurchaseActivity with nameextra 1, while the purchase
            // gate in startMockLocation uses 3.
            case R.id.menu_full_version:{
                Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class)
                        .putExtra("nameextra", 1);
                startActivity(intent);
                return true;
            }

            case R.id.bay_full_ver:{
                Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class)
                        .putExtra("nameextra", 1);
                startActivity(intent);
                return true;
            }

            case R.id.change_joystick_position_item:{
                toggleFloatButton();
                return true;
            }

            case R.id.reset_joystick_menu:{
                settings.putObject("joystic_position", null);
                return true;
            }

            case R.id.experement_mode:{
                Intent intent = new Intent(getApplicationContext(), ExperementalModeActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.menu_restore_purchases:{
                // State -1 is set before the check, so neither 0 nor 1 remains while the billing
                // result is pending. The menu and the purchase gate treat -1 as not purchased.
                files.setPurchaseState(-1);
                checkPurchase();
                return true;
            }

            case R.id.menu_exit:{
                // Sends code 1, the same code the stop helpers use, before closing.
                sendServiceMessage(1);
                ManualControlActivity.this.finish();
                return true;
            }

            case R.id.menu_privacy_polycy: {
                String url = getResources().getString(R.string.privacy_polycy_site);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves map.getCameraState under camera_position. restoreCameraPosition later reads it
        // back as CameraPosition2 and uses only its target.
        if(map != null) {
            map.onPause();
            settings.putObject("camera_position", map.getCameraState());
        }
        adBanner.refreshAds();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The donate and full-version groups are complementary: exactly one is visible for any
        // purchase state.
        boolean groupDonateVisible = files.getPurchaseState() == 1;
        menu.setGroupVisible(R.id.donate_group, groupDonateVisible);

        boolean groupFullVersionVisible = files.getPurchaseState() != 1;
        menu.setGroupVisible(R.id.full_group, groupFullVersionVisible);

        boolean isExperemental = RecommendedAppChecker.isExperementalModeAvailable();
        menu.setGroupVisible(R.id.experement_group, isExperemental);

        TrialManager trialManager = new TrialManager(this);
        // The extend-trial group is shown by TrialManager's locale check, not by the trial state.
        boolean groupExtend= trialManager.isRussianLocale();
        menu.setGroupVisible(R.id.extended_trial_group, groupExtend);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Called after every permission result, granted or not; enableMyLocation rechecks the
        // permissions itself.
        enableMyLocation();
    }


    @Override
    protected void onResume() {
        // The map's onResume runs before super.onResume, the reverse of onPause, where super runs
        // first.
        if(map != null){
            map.onResume();
        }

        super.onResume();
        restoreCameraPosition();
        adBanner.resumeAds();

    }

    /**
     * Sent before every mock start so the ServSE side gets its stop message first.
     */
    public void stopServSE() {
        Intent intent = new Intent("com.example.fakegpsrouteandlocation.ServSE");
        intent.putExtra("semsg", 1);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    /**
     * Every command to the floating button service goes through here as a package-bound broadcast
     * on ServFL, and controlReceiver receives the same broadcast.
     */
    public void sendServiceMessage(int msgID) {
        Intent intent = new Intent("com.example.fakegpsrouteandlocation.ServFL");
        intent.putExtra("msg", msgID);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Runs once the map exists. It sets the map up from Files and this activity's listeners, turns
     * on my-location if permitted, then applies any saved camera that onResume could not apply
     * while map was null.
     */
    @Override
    public void onProviderReady(MapManager provider) {
        map = provider;
        map.setMapType(files.getMapType());
        map.setMapLongClickListener(this);
        enableMyLocation();
        map.setRotateGesturesEnabled(Boolean.TRUE);
        map.setMapStateListener(this);
        map.setMapClickListener(this);

        restoreCameraPosition();
    }

    @Override
    public void onStateChanged(CameraPosition2 position) {
        // The compass shows only while the camera is rotated; a bearing of exactly 0 hides it.
        if(position.bearing == 0) {
            buttonsFragment.hideCompass();
        }else {
            buttonsFragment.showCompass();
        }
    }

    public void onCameraMoveStarted() {

    }

    public void onCameraIdle() {

    }

    private void enableMyLocation() {
        // Either fine or coarse location permission is enough. With neither, or before the map is
        // ready, nothing changes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (map == null) return;

        map.setTrackingEnabled(true);
        map.setMyLocationButtonEnabled(true);
    }

    @Override
    public void onMapLongClick(LatLng coordinates) {
        // When showIfNeeded returns true, the press is consumed and mocking is not started.
        if (mockDialog.showIfNeeded())
            return;
        startMockLocation(coordinates);
    }

    @Override
    public void onMapClick(LatLng coordinates) {
        // A tap counts as a user move and delays camera following by 20 s.
        lastUserMoveTime = System.currentTimeMillis();
    }

    /**
     * orientationLock stays locked until the result for request 72 arrives.
     */
    @Override
    public void openSearch() {
        orientationLock.lockOrientation();
        Intent intent = new Intent(this, SearchActivity.class);
        startActivityForResult(intent, 72);
    }

    @Override
    public void openPlaybackActivity() {
        stopAndOpenPlaybackActivity();
    }

    /**
     * Request code 72 matches openSearch. skipNextCameraMove is set first because onResume runs
     * after the result and would otherwise restore the saved position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 72) {
            orientationLock.unlockOrientation();
            if (data != null) {
                skipNextCameraMove = true;
                LatLng location = data.getParcelableExtra("findlocation");
                if (map != null)
                    map.moveCamera(location, 16f);
                // With add_marker_after_search on (off by default), the found place also starts
                // mocking, through the same purchase and permission gates as a long press.
                if(settings.getBoolean("add_marker_after_search", false))
                    startMockLocation(location);
            }
        }
    }
}
