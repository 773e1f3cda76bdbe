/*
 * Wraps the FirebaseRemoteConfig singleton. The constructor sets a one-hour minimum fetch interval
 * and the in-app defaults, then starts a fetch-and-activate. The typed getters read whatever
 * values are active when they are called, so they return the in-app defaults until a fetch has
 * been activated. load lets a caller wait for a fresh fetch-and-activate before reading.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import ru.obmeto.mocklocations.R;

public class RemoteConfigHelper {
    /**
     * In seconds. Within this window Firebase serves fetches from its cache, so creating many
     * helpers does not reach the network each time.
     */
    long fetchIntervalSeconds = 3600;
    private final FirebaseRemoteConfig config;

    public RemoteConfigHelper(Activity activity) {
        //Firebase config
        config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(fetchIntervalSeconds)
                .build();
        config.setConfigSettingsAsync(settings);
        config.setDefaultsAsync(R.xml.remote_config_defaults);
        if (activity != null) {
            // Scoped to the activity, so the listener is dropped when the activity stops; without
            // an activity the listener is unscoped.
            config.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    task.isSuccessful();
                }
            });
        } else {
            config.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    task.isSuccessful();
                }
            });
        }
    }

    public Boolean getBoolean(String key) {
        return config.getBoolean(key);
    }

    public Long getLong(String key) {
        return config.getLong(key);
    }

    public String getString(String key) {
        return config.getString(key);
    }

    /**
     * Narrows the long with a plain cast, so values outside the int range wrap: 4294967297 becomes
     * 1.
     */
    public int getInt(String key) {
        return (int) config.getLong(key);
    }

    /** Fetches and activates the values, then calls the listener once, whether the fetch worked or not. */
    public void load(RemoteConfigLoadListener listener) {
        config.fetchAndActivate().addOnCompleteListener(task -> listener.onLoaded());
    }

    public interface RemoteConfigLoadListener {
        void onLoaded();
    }


}
