/*
 * Stores app settings in two SharedPreferences files. The plain get and put methods use a private
 * file named "settings2016". The app's default preferences are opened lazily and reached only
 * through the ...ByScope methods when global is true. Objects are kept as JSON strings through
 * Gson. Writes use apply, which returns before the disk write ends, except putObject, which uses
 * commit and blocks until the write finishes.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Object is to access device local properties
 */
public class SettingsStore {
    /**
     * Shared key names, so callers that read and write the same setting use one string.
     */
    public static String passDistanceKey = "pass_distance";
    public static String playbackSpeedKey = "saved_playback_route_speed";
    private final Context context;
    private SharedPreferences defaultPrefs;
    private SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("settings2016", Context.MODE_PRIVATE);
    }

    /**
     * Opened on first use only, so screens that never touch global settings never load the default
     * file.
     */
    private SharedPreferences getDefaultPrefs() {
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return defaultPrefs;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * @param keyToSave node name for shared preference
     * @param defaultVal value to return when no value saved
     * @param global to use default share preference or local one
     * @return saved values or default one if nothing saved
     */
    public boolean getBooleanByScope(String keyToSave, boolean defaultVal, Boolean global) {
        // global is a boxed Boolean, so passing null throws NullPointerException on unboxing; the
        // same holds in the other ...ByScope methods.
        if (global) {
            return getDefaultPrefs().getBoolean(keyToSave, defaultVal);
        } else {
            return getBoolean(keyToSave, defaultVal);
        }
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Returns null when no string is stored under the key. Otherwise it parses the stored JSON
     * into an instance of classOfT, which the caller must cast.
     */
    public Object getObject(String key, Class classOfT) {
        String json;
        json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, classOfT);
    }

    /**
     * The boxed default is unboxed for SharedPreferences.getLong, so a null default throws
     * NullPointerException; putLong likewise fails on a null value.
     */
    public Long getLong(String key, Long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Uses the same scope choice as getBooleanByScope: global reads the default preferences,
     * otherwise the private file is read through getString.
     */
    public String getStringByScope(String keyToSave, String defaultVal, Boolean global) {
        if (global) {
            return getDefaultPrefs().getString(keyToSave, defaultVal);
        } else {
            return getString(keyToSave, defaultVal);
        }
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * @param keyToSave node name for shared preference
     * @param valueToSave value to set
     * @param global to use default share preference or local one
     */
    public void putBooleanByScope(String keyToSave, boolean valueToSave, Boolean global) {
        SharedPreferences.Editor edit;
        if (global) {
            edit = getDefaultPrefs().edit();
        } else {
            edit = prefs.edit();
        }
        edit.putBoolean(keyToSave, valueToSave);
        edit.apply();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putObject(String key, Object value) {
        Gson gson = new GsonBuilder().create();
        // Uses a fresh Gson on each call. A null value becomes the JSON text "null", which
        // getObject reads back as null.
        String json = gson.toJson(value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json);
        editor.commit();
    }

    public void putLong(String key, Long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putStringByScope(String keyToSave, String valueToSave, Boolean global) {
        SharedPreferences.Editor edit;
        if (global) {
            edit = getDefaultPrefs().edit();
        } else {
            edit = prefs.edit();
        }
        edit.putString(keyToSave, valueToSave);
        edit.apply();
    }
}
