/*
 * Screen that collects speed, speed spread, start and end stops, altitude and altitude spread for
 * one route step, shows the route distance and time, and stores the step through Files. onCreate
 * wires up the fields and buttons, restores the last entries from this activity's preferences, and
 * reads the step geometry and route totals from the launching intent. Each edit to the speed or
 * stop fields re-derives speeds, stops and step time, then refreshes the top label. saveRoute
 * builds a StepPoints from those values; Start additionally resets progress and starts ServFL, Add
 * finishes with status 3, and Save opens SaveActivity.
 */
package ru.obmeto.mocklocations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ru.obmeto.mocklocations.core2016.AdController;
import ru.obmeto.mocklocations.core2016.DistanceUnits;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.ui.RenamedActivity;

public class SetPathActivity extends AppCompatActivity {

    private Context context;

    private MockLocationChecker mockChecker;

    String minSpeedKey = "minspeed", maxSpeedKey = "maxspeed" ;
    String pointArrayKey = "pointarray" ;
    String beginStopTimeKey= "beginstoptime" ;
    String endStopTimeKey = "endstoptime" ;

    String pathPointsKey = "pathpoints";
    /**
     * Step travel time in milliseconds, including both stops, as returned by computeRouteTime.
     */
    private long routeTime;
    /**
     * Stop durations in minutes; computeRouteTime multiplies them by 60 000.
     */
    private double beginStop;
    private double endStop;
    /**
     * Speed bounds after fromDisplayDistance converts speed minus and plus spread; they stay null
     * until updateRouteValues first parses the fields.
     */
    private Double minSpeed;
    private Double maxSpeed;

    /**
     * Step length in metres from the launching intent, 0 when the extra is absent.
     */
    double distance;
    private LatLng startPoint;
    private LatLng endPoint;
    /**
     * Route totals before this step, read from the "alldistance" and "alltime" extras; the label
     * treats them as metres and milliseconds.
     */
    double totalDistance;
    long totalTime;
    String bufNameKey = "bufname", routeName, pathKey = "path";
    public String logTag = "MyLog";
    TextView topTimeLabel;
    Intent serviceIntent;
    TimeFormatter timeFormatter;
    private ArrayList<LatLng> points = new ArrayList<LatLng>();
    private String speedKey = "SPEED";
    private String popSpeedKey = "POPR_SPEED";
    private String beginStopKey = "BEGIN_STOP";
    private String endStopKey = "END_STOP";

    private String altitudeKey = "ALTITUDE";
    private String popAltitudeKey = "POPR_ALTITUDE";
    private double minAltitude;
    private double maxAltitude;
    Files files;
    private FirebaseAnalytics analytics;
    Intent purchaseIntent, saveIntent;

    private EditText speedEdit, speedDeltaEdit, beginStopEdit, endStopEdit, altitudeEdit, altitudeDeltaEdit;
    TextView helpTextView , labelTextView;
    private SharedPreferences prefs;
    /**
     * Filled in saveRoute from Files; popRatio is the position-inaccuracy percentage divided by
     * 100.
     */
    private float baseSpeed;
    private float baseAltitude;
    private float popRatio;

    /**
     * Set from the "onepointroute" extra. When true, four input rows are hidden and a minimum
     * start stop is enforced.
     */
    private boolean onePointRoute;
    private SettingsStore settings;
    private DistanceUnits unitFormatter;

    private AdController bannerHelper;

    /**
     * False until saveRoute first runs in this activity instance. After that, saves replace the
     * last step instead of adding one.
     */
    private boolean routeSaved;

    /**
     * Defaults are 60, 20, 0, 1, 120 and 10. Stop and altitude values are parsed and written back,
     * so "5" shows as "5.0". A bad stop value sets both stop fields to "0", and a bad altitude
     * value restores "120.0" and "10.0". Speed text is copied without parsing.
     */
    private void loadPreferences()   {   //обновите переменные  только из настроек
        prefs = getPreferences(MODE_PRIVATE);
        speedEdit.setText(prefs.getString(speedKey, "60"));
        speedDeltaEdit.setText(prefs.getString(popSpeedKey, "20"));
        try {
            beginStopEdit.setText("" + Double.parseDouble(prefs.getString(beginStopKey, "0")));
            endStopEdit.setText("" + Double.parseDouble(prefs.getString(endStopKey, "1")));
        } catch (NumberFormatException e) {
            beginStopEdit.setText("0");
            endStopEdit.setText("0");
            e.printStackTrace();
        }
        try {
            altitudeEdit.setText("" + Double.parseDouble(prefs.getString(altitudeKey, "120")));
            altitudeDeltaEdit.setText("" + Double.parseDouble(prefs.getString(popAltitudeKey, "10")));
        } catch (NumberFormatException e) {
            altitudeEdit.setText("120.0");
            altitudeDeltaEdit.setText("10.0");
            e.printStackTrace();
        }
    }

    /**
     * Stops are stored as parsed numbers. If the start stop fails to parse, both are stored as
     * 0.0; if only the end stop fails, it alone becomes 0.0. Speed and altitude text is stored as
     * typed, and commit writes synchronously.
     */
    private void savePreferences()   {
        prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(speedKey, speedEdit.getText().toString());
        editor.putString(popSpeedKey, speedDeltaEdit.getText().toString());
        double beginVal = 0, endVal = 0;
        try {
            beginVal = Double.parseDouble(beginStopEdit.getText().toString());
            endVal = Double.parseDouble(endStopEdit.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        editor.putString(beginStopKey, ""+ beginVal);
        editor.putString(endStopKey, ""+ endVal);
        editor.putString(altitudeKey, ""+ altitudeEdit.getText().toString());
        editor.putString(popAltitudeKey, altitudeDeltaEdit.getText().toString());
        editor.commit();
    }

    /**
     * Setting the text fires textWatcher on the four watched fields, so the top label is
     * refreshed.
     */
    private void setDefaults() {
        speedEdit.setText("60");
        speedDeltaEdit.setText("20");
        beginStopEdit.setText("0");
        endStopEdit.setText("1");
        altitudeEdit.setText("120");
        altitudeDeltaEdit.setText("10");
    }

    private long computeRouteTime() {
        // время в часах на минимальной и максимальной скорости
        double tMin = distance / 1000 / minSpeed;
        double tMax = distance / 1000 / maxSpeed;
        // A step of no distance takes no travel time, whatever the speeds (0 / 0 would be NaN).
        double tAvg = distance == 0 ? 0 : (tMin - tMax) / 2 + tMax;
        // Example: for 12 000 m at speeds 40 and 80, tMin is 0.3 h and tMax 0.15 h. tAvg is their
        // midpoint, 0.225 h or 810 000 ms, and stops of 0 and 1 minute add 60 000 ms, for 870 000
        // ms in all.
        long tMilis = (long) (tAvg * 60 * 60 * 1000 + (beginStop + endStop) * 60 * 1000);
        // Caps the step at 9990 hours. A zero minimum speed makes tMin infinite, the long cast
        // saturates at Long.MAX_VALUE, and this cap brings it back down.
        if (tMilis > 9990L * 60 * 60 * 1000) tMilis = 9990L * 60 * 60 * 1000;
        return tMilis;
    }

//обновите переменные скоростей, остановок, высот и времени из настроек, введенных в поля
    private void updateRouteValues() {
        // Example: speed 60 with spread 20 gives 40 and 80 before fromDisplayDistance. Speed 10
        // with spread 20 gives −10, which is clamped to 0 after conversion. A parse failure stops
        // the assignments at that point, so later values keep their previous contents and the
        // error is only logged.
        try {
            minSpeed = unitFormatter.fromDisplayDistance(Double.parseDouble(speedEdit.getText().toString()) - Double.parseDouble(speedDeltaEdit.getText().toString()));
            if(minSpeed < 0) minSpeed = 0.0;
            maxSpeed = unitFormatter.fromDisplayDistance(Double.parseDouble(speedEdit.getText().toString()) + Double.parseDouble(speedDeltaEdit.getText().toString()));
            beginStop = Double.parseDouble(beginStopEdit.getText().toString());
            endStop = Double.parseDouble(endStopEdit.getText().toString());

            // For a one-point route with the "RealLocation" setting on, the start stop is held at
            // no less than 0.03 minutes, about 1.8 seconds.
            if(onePointRoute && settings.getBooleanByScope("RealLocation", false, Boolean.TRUE) && (beginStop < 0.03) )
                beginStop = 0.03; // не слишком мало

            // add Altitude
            minAltitude = Double.parseDouble(altitudeEdit.getText().toString()) - Double.parseDouble(altitudeDeltaEdit.getText().toString());
            maxAltitude = Double.parseDouble(altitudeEdit.getText().toString()) + Double.parseDouble(altitudeDeltaEdit.getText().toString());

            routeTime = computeRouteTime();

        } catch (NumberFormatException e) {
            Log.d(logTag, "Ошибка перевода строки в число в SaveStep");
        }
       }

    /**
     * The four rows stay in the layout but take no space.
     */
    private void hideExtraRows() {
        findViewById(R.id.tableRow5).setVisibility(View.GONE);
        findViewById(R.id.tableRow6).setVisibility(View.GONE);
        findViewById(R.id.tableRow8).setVisibility(View.GONE);
        findViewById(R.id.tableRow9).setVisibility(View.GONE);
    }

    private boolean validateInputs() {
        // Only exactly empty text fails here; text that doesn't parse passes and falls to the
        // NumberFormatException catch in updateRouteValues. The dialog is shown and false is
        // returned at once, so the caller's action is dropped. The Defaults button refills all six
        // fields.
        if (speedEdit.getText().toString().equals("") |
                speedDeltaEdit.getText().toString().equals("") |
                beginStopEdit.getText().toString().equals("") |
                endStopEdit.getText().toString().equals("")|
                altitudeEdit.getText().toString().equals("")|
                altitudeDeltaEdit.getText().toString().equals(""))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SetPathActivity.this);
            builder.setTitle(R.string.error)
                    .setMessage(R.string.zapolny_pole)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton(R.string.defaults,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setDefaults();
                                    dialog.cancel();
                                }
                            }).setPositiveButton(R.string.dialog_cansel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Registered only on the speed, spread and stop fields, the inputs that change step time, so
     * altitude edits don't refresh the label.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateRouteLabel();
        }
    };

    private void updateRouteLabel() {
        updateRouteValues();
        // The time part is totalTime plus this step's time. The distance part divides
        // totalDistance by 1000, for example 12 500 m passes 12.5 to toDisplayDistance, and prints
        // the result with three decimals in the default locale.
        long newRouteTime = totalTime + routeTime;
        String timeStr = " " + timeFormatter.formatDuration(newRouteTime);
        topTimeLabel.setText(getResources().getString(R.string.route) + " " +
                        String.format("%.3f", unitFormatter.toDisplayDistance(totalDistance/1000D )) + " " + unitFormatter.getDistanceLabel() + " " +
                        getResources().getString(R.string.in) + timeStr
                );

    }


    View.OnClickListener startButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When the purchase state is not 1, a system-app install that is off trial and where
            // isMockLocationEnabled is false goes to the purchase screen, and nothing is started.
            if(files.getPurchaseState() != 1) {
                if((!mockChecker.isMockLocationEnabled()) && (mockChecker.isSystemApp()) && (!files.isTrial())){
                startActivity(purchaseIntent);
                // предложим купить
                    return;
                }
            }

            // A renamed install goes to RenamedActivity, and this screen closes before any input
            // is checked.
            if(files.isRenamed()){
                startActivity(new Intent(SetPathActivity.this.context , RenamedActivity.class));
                finish();
                return;
            }


            if(validateInputs()) {
                saveRoute();
                // Progress counters and status are written to Files before startService, so they
                // are already stored when the service is asked to start.
                files.setRouteIndex(0);
                files.setPointIndex(0);
                files.setPassedDistance(0.0);
                files.setStatus(2);
                startService(serviceIntent);
                analytics.logEvent(MainActivity.flServiceKey ,new Bundle());

                bannerHelper.showRewardedAd();

                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        }
    };

    View.OnClickListener addPointListener= new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            if(validateInputs()) {
            saveRoute();
                // Unlike Start, the progress counters are left alone and no service is started;
                // status 3 is stored instead.
                files.setStatus(3);
                setResult(RESULT_OK);
            finish();
             }
        }
    };

    // добавляет точку или, если уже добавлялась, то заменяет ее
    public void saveRoute() {
        // Re-parses the fields first, so the stored step matches the current text even if no edit
        // has refreshed the values.
        updateRouteValues();
        baseSpeed = files.getGpsAccuracy();
        baseAltitude = files.getNetworkAccuracy();
        popRatio = files.getPositionInaccuracy() / 100; // the setting is in percent

        StepPoints p = new StepPoints();
        p.minSpeed =  minSpeed;
        p.maxSpeed =  maxSpeed;
        p.beginStopTime =  beginStop; // time
        p.endStopTime =  endStop;
        p.nameFilePoints =  routeName; // step name

        // add Altitude  startAltitude,   endAltitude;
        p.minAltitude =  minAltitude;
        p.maxAltitude =  maxAltitude;

        // внесем основные показатели
        p.baseMinSpeed =  baseSpeed - baseSpeed  * popRatio;
        p.baseMaxSpeed =  baseSpeed + baseSpeed  * popRatio;
        p.baseMinAltitude =  baseAltitude - baseAltitude  * popRatio;
        p.baseMaxAltitude =  baseAltitude + baseAltitude  * popRatio;

        p.distanceStep =  distance; // distance in mt
        p.beginPoint =  startPoint;
        p.endPoint =  endPoint;
        p.timeStep =  routeTime;

        // An empty step list always takes setFirstStep. Otherwise the first save on this screen
        // appends and later saves replace the last step, so tapping Save and then Start stores
        // this step once.
        if (files.getStepCount() == 0) { //  то добавим
            files.setFirstStep(p);
        } else if(!routeSaved){
            files.addStep(p); //сохранить
        }else {
            files.replaceLastStep(p);//   то заменим
        }
        routeSaved = true;
    }

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves without validateInputs, then opens SaveActivity with "startcode" 0.
            saveRoute();
            startActivity(saveIntent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        settings = new SettingsStore(context);

        analytics = FirebaseAnalytics.getInstance(this);
        unitFormatter = new DistanceUnits(context);

        setContentView(R.layout.setpath_win);
        Button theStartButton = findViewById(R.id.start_servise_button);
        Button theAddButton = findViewById(R.id.add_point_button);
        Button theSaveButton = findViewById(R.id.save_route_button);
        speedEdit = findViewById(R.id.input_name_route_editText);
        speedDeltaEdit = findViewById(R.id.editText2);
        beginStopEdit = findViewById(R.id.editText3);
        endStopEdit = findViewById(R.id.editText4);
        altitudeEdit = findViewById(R.id.editText5);
        altitudeDeltaEdit = findViewById(R.id.editText6);

        // Listeners are added before loadPreferences, so its setText calls already run
        // updateRouteLabel. settings, unitFormatter, topTimeLabel and timeFormatter are therefore
        // created before that call.
        speedEdit.addTextChangedListener(textWatcher);
        speedDeltaEdit.addTextChangedListener(textWatcher);
        beginStopEdit.addTextChangedListener(textWatcher);
        endStopEdit.addTextChangedListener(textWatcher);

        helpTextView = findViewById(R.id.HelpString);
        labelTextView = findViewById(R.id.textView5);
        topTimeLabel = findViewById(R.id.TopTimeLabel);
        timeFormatter = new TimeFormatter(getApplicationContext());

        loadPreferences();


        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        files = new Files(getApplicationContext());
        serviceIntent = new Intent(this, ServFL.class);

          // если точки уже есть, начальная остановка не редактируется
            if (files.getStepCount() != 0){
                beginStopEdit.setEnabled(false);
                beginStopEdit.setText("0");
            }


        mockChecker = new MockLocationChecker(this);
        purchaseIntent =  new Intent(this, PurchaseActivity.class);
        purchaseIntent.putExtra("nameextra", 0);

        saveIntent = new Intent(this, SaveActivity.class);
        saveIntent.putExtra("startcode", 0);
        bannerHelper = new AdController(this, new LinearLayout(this));

        theStartButton.setOnClickListener(startButtonListener);
        theAddButton.setOnClickListener(addPointListener);
        theSaveButton.setOnClickListener(saveClickListener);

        Intent intent = getIntent();
        // Missing extras fall back to false, 0 or null, and the step points are stored as they
        // arrive.
        onePointRoute = intent.getBooleanExtra("onepointroute", false);
        routeName = intent.getStringExtra(MainActivity.routeNameExtra);
        distance = intent.getDoubleExtra(MainActivity.distanceStepExtra, 0);
        startPoint = intent.getParcelableExtra(MainActivity.beginPointExtra);
        endPoint = intent.getParcelableExtra(MainActivity.endPointExtra);
        totalDistance = intent.getDoubleExtra("alldistance", 0);
        totalTime = intent.getLongExtra("alltime", 0);

        if(onePointRoute){
            hideExtraRows();

        }
        // Recomputes with the intent values, since the refreshes during loadPreferences ran while
        // distance, the totals and onePointRoute were still unset.
        updateRouteLabel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 1, getResources().getString(R.string.defaults));
        getMenuInflater().inflate(R.menu.action_dar_setpath, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Runs on every destroy, including after Start or Add call finish, so the next visit
        // reloads the last entries.
        savePreferences(); // сохраним настройки
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            this.setDefaults();
        }


        // Same as the Save button: saves without validation, then opens SaveActivity.
        if (item.getItemId() == R.id.menu_save_button) {
            saveRoute();
            startActivity(saveIntent);
        }

        return super.onOptionsItemSelected(item);
    }

}
