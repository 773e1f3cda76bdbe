/*
 * Loads the map into choose_favorite_map through MapSwitcher and waits for the provider callback
 * before listening for long-presses, so presses made while the map is still loading are not
 * reported.
 */
package ru.obmeto.mocklocations.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import map.MapSwitcher;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.provider.MapManager;

/**
 * Shows the program's map; a long-press on it returns that point to the caller as
 * "choose_location" (FavoritesActivity and SetFavoriteActivity, request 5467).
 */
public class ChooseFavoriteMapActivity extends AppCompatActivity implements
        MapSwitcher.ProviderCallback, MapManager.OnMapLongClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_favorite_map_win);
        new MapSwitcher(this).reloadMap(findViewById(R.id.choose_favorite_map), this);
    }

    @Override
    public void onProviderReady(MapManager provider) {
        provider.setMapLongClickListener(this);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // LatLng is Parcelable, so the caller reads it back with getParcelableExtra; the screen
        // closes on the first long-press.
        setResult(RESULT_OK, new Intent().putExtra("choose_location", latLng));
        finish();
    }
}
