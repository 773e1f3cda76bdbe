/*
 * Fetches the "my_server_settings" JSON from RemoteConfigHelper when constructed, parses it into
 * OsrmServerSettings and logs how many areas it found. getSettings then returns that same parsed
 * object on every call.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;

/**
 * The app's own OSRM servers: the list that remote config holds under "my_server_settings",
 * parsed by OsrmServerSettings.
 */
public class OsrmServerConfig {

    private final OsrmServerSettings settings;

    public OsrmServerConfig(Context context) {
        // The string is taken as it is at construction; a later remote-config value needs a new
        // instance.
        String json = new RemoteConfigHelper(null).getString("my_server_settings");
        settings = new OsrmServerSettings(json);
        Logger.log("osrm server areas: " + settings.getAreas().size());
    }

    public OsrmServerSettings getSettings() {
        return settings;
    }
}
