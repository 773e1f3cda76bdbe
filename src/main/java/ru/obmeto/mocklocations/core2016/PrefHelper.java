/*
 * Wraps two SharedPreferences stores behind typed get and put methods. The private file named by
 * APP_PREFERENCES is used by default, and the app's default preferences are opened lazily and
 * chosen when an overload's isDefault argument is true. The string constants are the keys callers
 * pass in. Writes go through apply, which returns before the disk write, except putJSON, which
 * uses commit. Objects are stored as Gson JSON strings and read back with getJSON.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PrefHelper {


    public static final String APP_PREFERENCES = "settings2016";

    public static final String SAVED_PLAYBACK_ROUTE_FILE = "saved_playback_route_file";
    public static final String SAVED_PLAYBACK_ROUTE_STEP = "saved_playback_route_step";
    public static final String SAVED_PLAYBACK_ROUTE_MID_STEP = "saved_playback_route_mid_step";
    public static String SAVED_PLAYBACK_ROUTE_SPEED = "saved_playback_route_speed";

    public static final String START_ACTIVITY = "start_activity";

    public static final String MAX_SPEED_MANUAL_CONTROL = "max_speed_manual_control";

    public static final String CAMERA_POSITION = "camera_position";
    public static final String LAST_PATH = "last_path";
    public static final String SHOW_HELP = "show_help";
    public static final String IS_STANDUP_TO_FIRST_POINT = "is_standup_to_first_point";
    public static final String IS_SHOW_END_DIALOG = "is_show_end_dialog";
    public static final String GOOGLE_DIRECTIONS_API = "google_directions_api";
    public static final String GOOGLE_DIRECTIONS_KEY = "GoogleDirectionsKey";

    public static final String ALLREDY_SHOW_RECOMEND = "allredy_show_recomend";
    public static final String LAST_ADS_SHOW_TIME = "last_ads_show_time";

    public static final String MAP_SOURCE = "MapSource";
    public static final String ROUTE_PROVIDER = "RouteProvider";
    public static final String DISTANCE_MEASURE = "DistanceMeasure";
    public static final String SATELLITES_ARRAY = "satellites_array";
    public static final String JOYSTICK_POSITION = "joystic_position";
    public static final String MAGIC = "magic";

    public static String SAVED_PASS_DISTANCE = "pass_distance";

    public static final int MAP_ACTIVITY = 1;
    public static final int MANUAL_CONTROL_ACTIVITY = 2;
    public static final int PLAYBACK_ACTIVITY = 3;

    public static final String KEY_AD_PREFERENCES = "AdFormat";

    public static final String AD_BANNER = "banner_ad";
    public static final String AD_INTERSTITIAL = "interstitial_ad";
    public static final String AD_BOTH = "both_ad";

    public static final String STATUS_SERV_PB = "status_serv_pb";
    public static final String ADD_MARKER_AFTER_SEARCH = "add_marker_after_search";

    /**
     * Private store opened in the constructor; every overload without isDefault, and every call
     * with isDefault false, reads and writes here.
     */
    private SharedPreferences mSettings;
    /**
     * Stays null until getDefaultSharedPreferences first needs it.
     */
    private SharedPreferences defaultSharedPreferences;

    private final Context ct;

    public PrefHelper(Context context) {
        ct = context;
        mSettings = ct.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return mSettings;
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * SharedPreferences throws ClassCastException when a key holds a value of another type, so
     * each key must always be written with one type; this holds for every getter here.
     */
    public boolean getBoolean(String key, boolean defaultValue) {

        return mSettings.getBoolean(key, defaultValue);

    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * isDefault is a boxed Boolean unboxed in the test, so passing null throws
     * NullPointerException; the same holds for every isDefault overload.
     */
    public boolean getBoolean(String key, boolean defaultValue, Boolean isDefault) {
        Boolean res = false;
        if (isDefault) {
            res = getDefaultSharedPreferences().getBoolean(key, defaultValue);
        } else {
            res = getBoolean(key, defaultValue);
        }
        return res;
    }

    public void putBoolean(String key, boolean value, Boolean isDefault) {
        SharedPreferences.Editor editor;
        if (isDefault)
            editor = getDefaultSharedPreferences().edit();
        else
            editor = mSettings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Example: getInt(k, 5, true) reads k from the default store and returns 5 if it is absent;
     * with false it falls through to getInt(key, defaultValue) on the private store.
     */
    public int getInt(String key, int defaultValue, Boolean isDefault) {
        int res = 0;
        if (isDefault)
            res = getDefaultSharedPreferences().getInt(key, defaultValue);
        else
            res = getInt(key, defaultValue);
        return res;
    }

    public void putInt(String key, int value, Boolean isDefault) {
        if (isDefault) {
            SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
            editor.putInt(key, value);
            editor.apply();
        } else
            putInt(key, value);
    }

    public int getInt(String key, int defaultValue) {

        return mSettings.getInt(key, defaultValue);

    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * defaultValue is unboxed for SharedPreferences.getLong, so a null default throws
     * NullPointerException; the result is boxed again on return.
     */
    public Long getLong(String key, Long defaultValue) {

        return mSettings.getLong(key, defaultValue);

    }

    /**
     * value is unboxed here too, so null throws NullPointerException.
     */
    public void putLong(String key, Long value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public float getFloat(String key, float defaultValue) {

        return mSettings.getFloat(key, defaultValue);

    }

    public void putJSON(String key, Object value) {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(value);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(key, json);
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns, unlike the apply-based setters.
        editor.commit();

    }

    /**
     * Returns null when the key was never written; otherwise Gson builds a new instance of
     * classOfT from the saved JSON, which the caller must cast, and malformed JSON makes Gson
     * throw JsonSyntaxException.
     */
    public Object getJSON(String key, Class classOfT) {
        String saved = mSettings.getString(key, null);
        if (saved == null) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(saved, classOfT);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putString(String key, String value, Boolean isDefault) {
        SharedPreferences.Editor editor;

        if (isDefault)
            editor = getDefaultSharedPreferences().edit();
        else
            editor = mSettings.edit();

        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key, String defaultValue) {

        return mSettings.getString(key, defaultValue);

    }

    public String getString(String key, String defaultValue, Boolean isDefault) {
        String res = "";
        if (isDefault)
            res = getDefaultSharedPreferences().getString(key, defaultValue);
        else
            res = getString(key, defaultValue);
        return res;
    }

    /**
     * Opens the default store on first use and caches it for later calls.
     */
    private SharedPreferences getDefaultSharedPreferences() {
        if (defaultSharedPreferences == null) {
            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ct);
        }
        return defaultSharedPreferences;
    }
}
