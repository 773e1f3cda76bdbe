/*
 * Chooses between a Google map and an osmdroid map, puts the chosen map fragment into a container
 * view, and hands the caller a MapManager once the map is ready. The choice comes from the scoped
 * "MapSource" setting, where 1 is Google and 2 is osmdroid, and a check in Files can force it to
 * 2. showMap records the code it used, so hasSourceChanged can compare it with the stored setting
 * before reloadMap rebuilds the map.
 */
package map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.osmdroid.config.Configuration;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.provider.MapManager;

public class MapSwitcher
{
    // 	CODES:
//     1	GOOGLE
//     2	OSMDROID

    public interface ProviderCallback
    {
        void onProviderReady(MapManager provider);
    }


    MapManager provider;
    private OsmMapFragment osmFragment;
    public ProviderCallback listener;
    /**
     * Stays 1 until showMap runs, so before the first show hasSourceChanged reports a change only
     * when the stored setting is not 1.
     */
    public int mapSource = 1;
    AppCompatActivity activity;
    private final FirebaseAnalytics analytics;

    public MapSwitcher(AppCompatActivity activity)
    {
        this.activity = activity;
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    public int readMapSource()
    {
        SettingsStore settingsStore = new SettingsStore(activity);
        Files files = new Files(activity);

        // The setting is stored as a string with default "1"; a non-numeric stored value makes
        // parseInt throw NumberFormatException.
        int mapType = Integer.parseInt(settingsStore
                .getStringByScope("MapSource", "1",Boolean.TRUE));

        // Files may force the osmdroid map
        if (files.isOsmdroidForced())
        {
            mapType = 2;
            // Writing 2 back keeps the setting at 2 even if the force check later returns false.
            settingsStore.putStringByScope("MapSource", "2", Boolean.TRUE);
        }
        return mapType;
    }

    public Boolean hasSourceChanged()
    {
        if (mapSource != readMapSource())
            return true;
        else
            return false;
    }

    public void reloadMap(View container, ProviderCallback mListener)
    {
        showMap(container, mListener, readMapSource());
    }

    public void showMap(View container, ProviderCallback mListener, int sourceCode)
    {
        // Recorded before the switch, so a code other than 1 or 2 is still stored but shows no map
        // and logs nothing.
        this.mapSource = sourceCode;
        switch (sourceCode)
        {
            case 1:
                showGoogleMap(container, mListener);
                analytics.logEvent("map_is_google", new Bundle());
                break;
            case 2:
                showOsmMap(container, mListener);
                analytics.logEvent("map_is_osmdroid", new Bundle());

                break;
        }
    }

    public void showGoogleMap(View container, final ProviderCallback mListener)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        SupportMapFragment googleMapFragment = SupportMapFragment.newInstance();

        googleMapFragment.setRetainInstance(true);
        fm.beginTransaction()
                .replace(container.getId(), googleMapFragment)
                .commit();


        listener = mListener;

        googleMapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap map)
            {
                MapManager mapManager = new MapManager(map,activity);
                mListener.onProviderReady(mapManager);
            }
        });
    }

    public void showOsmMap(View container, final ProviderCallback mListener)
    {
        MapsInitializer.initialize(activity.getApplicationContext());

        FragmentManager fm = activity.getSupportFragmentManager();
        osmFragment = new OsmMapFragment();
        osmFragment.setRetainInstance(true);
        // Listeners are set before the transaction because the fragment calls the ready listener
        // in onViewCreated without a null check.
        osmFragment.setLocationListener(new OsmMapFragment.LocationClickListener()
        {
            @Override
            public void onLocationClick()
            {
                // Clicks before the map is ready find provider null and are ignored; the zoom
                // listener below does the same.
                if (provider != null)
                    provider.moveToMyLocation();
            }
        });

        osmFragment.setZoomListener(new OsmMapFragment.ZoomListener() {
            @Override
            public void onZoom(Boolean zoomIn) {
                if (provider == null)
                    return;

                provider.zoomByDirection(zoomIn);
            }
        });
        osmFragment.setReadyListener(new OsmMapFragment.MapReadyCallback() {
            @Override
            public void onMapReady(MapManager provider)
            {
                MapSwitcher.this.provider = provider;
                mListener.onProviderReady(provider);
            }
        });

        fm.beginTransaction()
                .replace(container.getId(), osmFragment)
                .commit();
        // commit only schedules the transaction, so on the main thread this configuration load
        // runs before the fragment creates its MapView.
        Context ctx = activity.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("osmdroidPref", Context.MODE_PRIVATE);

        try
        {
            Configuration.getInstance().load(ctx, prefs);
        }
        catch (Exception ignore)
        {
            // osmdroid configuration failures are ignored
        }
    }

}
