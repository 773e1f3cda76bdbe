/*
 * Configures Firebase Remote Config and gives typed reads of its values by the key constants
 * declared here. The constructor limits fetches to once an hour, installs defaults from an XML
 * resource and starts fetchAndActivate. Until that finishes, the getters return those defaults, or
 * the library's static defaults for keys without one. Every instance works on the shared
 * FirebaseRemoteConfig singleton, so creating several only repeats the setup and fetch requests.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import ru.obmeto.mocklocations.R;

public class RemouteHelper {

    // Google Map
    public static final String GOOGLE_DIRECTIONS_ATTEMPTS = "google_directions_attempts";

    // ad settings
    public static final String DELAY_BETWEEN_ADS = "delay_between_ads";
    public static final String DEFAULT_ADS = "default_ads";
    public static final String AD_BANNER = "ad_banner";
    public static final String AD_INTERSTITIAL = "ad_interstitial";

    // Firebase logics
    // min/max length token lenght
    public static final String MIN_TOKEN_LENGHT = "min_token_lenght";
    public static final String SHORT_TOKEN_LENGHT = "short_token_lenght";
    public static final String MAX_TOKEN_LENGHT = "max_token_lenght";
    public static final String DISABLE_SHORT_TOKENS = "disable_short_tokens";

    // allowed tokens
    public static final String ALLOWED_TOKEN = "allowed_tokens";

    // min/max year
    public static final String MIN_YEAR = "min_year";
    public static final String MAX_YEAR = "max_year";

    // min_date
    public static final String MIN_DATE = "min_date";

    public static final String MY_SERVER_SETTINGS = "my_server_settings";

    // Keys
    public static final String OPENROUTESERVICE_KEY = "openrouteservice_key";
    public static final String OPENROUTESERVICE_KEY_RESERVE = "openrouteservice_key_reserve";
    public static final String HOW_TO_ENABLE_DEVELOPER_OPTIONS = "how_to_enable_developer_options";


    long cacheExpiration = 3600;
    private final FirebaseRemoteConfig mFirebaseRemoteConfig;

    public RemouteHelper(Activity activity) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Set before the fetch so that reads made in the meantime get these values.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Without an activity the listener stays registered until the task completes; with one,
        // the Tasks API removes it when the activity stops.
        if (activity == null) {
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            // Only success is logged; a failed fetch leaves the previously active
                            // or default values in place.
                            if (task.isSuccessful()) {
                                Logger.log("Firebase: Fetch and activate succeeded");
                            }
                        }
                    });
        } else {
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            task.isSuccessful();
                        }
                    });
        }
    }

    /**
     * Returns the active value, or 0 when the key has neither a fetched nor a default value.
     */
    public Long getLong(String key) {
        return mFirebaseRemoteConfig.getLong(key);
    }

    /**
     * Returns false for a key with neither a fetched nor a default value.
     */
    public Boolean getBoolean(String key) {
        return mFirebaseRemoteConfig.getBoolean(key);
    }

    public String getString(String key) {
        String s = mFirebaseRemoteConfig.getString(key);

        // Every string read is written to the log with its value.
        Logger.log("From Firebase " + s);
        return s;
    }


    public boolean isEnableOnceBayApp() {

        return mFirebaseRemoteConfig.getBoolean("once_bay_app_user_rus");
    }
}
