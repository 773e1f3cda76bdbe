/*
 * Lists saved favorite points, lets the user re-sort them, and returns the chosen point's
 * coordinates to the caller. onCreate binds the views, prepares the sort spinner from the stored
 * sort type, and captures lastLocation once for the distance sort. onResume reloads the points
 * from Files, sorts them, builds a fresh adapter, restores the marker checkbox and toggles
 * visibility. Adding a point is a two-step chain: the add button opens ChooseFavoriteMapActivity
 * with request 5467. Its result then feeds addPointFromIntent, which opens SetFavoriteActivity
 * with a generated name under request 4578. Tapping a point sets RESULT_OK with "findlocation" and
 * "is_need_to_place_maker" and closes the screen.
 */
package ru.obmeto.mocklocations.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.models.FavoritePoint;

public class FavoritesActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private Files files;
    /**
     * Replaced on every loadPoints; sorting works on this same list object in place.
     */
    private ArrayList<FavoritePoint> points;

    private FavoritePointAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private Button addFavoriteButton;
    private Spinner sortSpinner;
    private CheckBox addMarkerCheckBox;
    /**
     * Captured once in onCreate and used only as the origin for distance sorting; it is not
     * refreshed on resume.
     */
    private Location lastLocation;
    private SettingsStore prefHelper;

    /**
     * Reads the passive provider's last known fix when either location permission is granted.
     * Otherwise, or when no fix exists, it returns a "test" location at latitude 0, longitude 0.
     */
    private Location getLocationOrDefault() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location l = null;
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            l = locationManager.getLastKnownLocation("passive");
        }
        if (l == null) {
            l = new Location("test");
            l.setLongitude(0.0);
            l.setLatitude(0.0);
        }
        return l;
    }

    /**
     * Returns nameToFind plus one more than the largest number found after nameToFind in existing
     * names. Example: with "Point " and names "Point 3", "Point 7" and "Home", it parses 3 and 7
     * and returns "Point 8". Names whose remainder is not an integer, such as "Point A", are
     * skipped after logging. An empty list gives "Point 1".
     */
    public static String generateFavoriteName(List<FavoritePoint> points, String nameToFind) {
        int increase = 0;
        if (points != null) {
            for (FavoritePoint favorPoint : points) {
                String name = favorPoint.getName();
                if (name.contains(nameToFind)) {
                    String s = name.replace(nameToFind, "");
                    try {
                        int index = Integer.parseInt(s);
                        if (index > increase) {
                            increase = index;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // With no list at all the suffix is random: nextInt gives 0..9999, adding 200 gives
            // 200..10199, and the increment below makes it 201..10200.
            increase = new Random().nextInt(10000) + 200;
        }
        increase++;
        String name = nameToFind + increase;

        return name;
    }

    private void addPointFromIntent(Intent data) {
        // A result without data adds nothing.
        if (null == data) {

            return;
        }
        // The map screen is expected to return the picked position under "choose_location".
        LatLng findLatLng = data.getParcelableExtra("choose_location");
        Intent intent = new Intent(this, SetFavoriteActivity.class);
        FavoritePoint point = new FavoritePoint(generateFavoriteName(points, getString(R.string.point_number)), findLatLng, 0L);

        intent.putExtra(SetFavoriteActivity.FAVORITE_POINT_EXTRA, point);
        // edit_mode false tells SetFavoriteActivity this point is new rather than an edit.
        intent.putExtra("edit_mode", false);

        // Request 4578 routes the result back through onActivityResult to onEditResult.
        startActivityForResult(intent, 4578);
    }

    private void refreshLocation() {
    }

    /**
     * The marker checkbox and sort spinner are hidden while there are no points, since neither has
     * any effect then.
     */
    private void updateVisibility() {
        if (points.isEmpty()) {
            addMarkerCheckBox.setVisibility(View.GONE);
            sortSpinner.setVisibility(View.GONE);
        } else {
            addMarkerCheckBox.setVisibility(View.VISIBLE);
            sortSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void onEditResult(Intent data) {
    }

    private void loadPoints() {
        points = files.getFavoritePoints();

        try {
            // sortPoints sorts the list in place and returns the same object, so the adapter below
            // receives the sorted order.
            points = sortPoints(points);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // specify an adapter
        adapter = new FavoritePointAdapter(points, new FavoritePointAdapter.FavoriteClickListener() {
            @Override
            public void onFavoriteClick(FavoritePoint clickedFavoritePoint) {

                // Возвращаем результат.
                Intent intent = new Intent();
                intent.putExtra("findlocation", clickedFavoritePoint.getLatLng());
                // Passes the current checkbox preference along, so the caller knows whether to
                // place a marker at the returned point.
                intent.putExtra("is_need_to_place_maker", prefHelper.getBoolean("add_marker_after_search", false));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sort type 0 orders by name using case-sensitive String.compareTo, 1 by getCurrentTime
     * ascending, and 2 by distance from lastLocation, nearest first. Any other value leaves the
     * order unchanged. An exception during a sort is printed and the list is returned as it
     * stands.
     */
    private ArrayList<FavoritePoint> sortPoints(final ArrayList<FavoritePoint> items) throws ParseException {
        switch (files.getFavoriteSortType()) {
        case 0:
            try {
                Collections.sort(items, new Comparator<FavoritePoint>() {
                    @Override
                    public int compare(FavoritePoint favoritePoint, FavoritePoint t1) {
                        return favoritePoint.getName().compareTo(t1.getName());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        case 1:

            try {
                Collections.sort(items, new Comparator<FavoritePoint>() {
                    @Override
                    public int compare(FavoritePoint favoritePoint, FavoritePoint t1) {
                        return Long.compare(favoritePoint.getCurrentTime(), t1.getCurrentTime());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        case 2:
            try {
                Collections.sort(items, new Comparator<FavoritePoint>() {
                    @Override
                    public int compare(FavoritePoint o1, FavoritePoint o2) {
                        Location locationO1 = new Location("test");
                        Location locationO2 = new Location("test");

                        locationO1.setLatitude(o1.getLatLng().latitude);
                        locationO1.setLongitude(o1.getLatLng().longitude);

                        locationO2.setLatitude(o2.getLatLng().latitude);
                        locationO2.setLongitude(o2.getLatLng().longitude);
                        // distanceTo gives metres as a float; multiplying by 1000 keeps sub-metre
                        // differences after the int cast. Example: 1500.5 m versus 1200.25 m gives
                        // 300250, which is positive, so o1 sorts after o2.
                        return (int) (1000 * (lastLocation.distanceTo(locationO1) - lastLocation.distanceTo(locationO2)));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }
        return items;
    }

    private void setupSortSpinner() {
        final ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(
                this, R.array.sort_list, android.R.layout.simple_spinner_item);

        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sortSpinner.setAdapter(sortAdapter);
        // The spinner position is used directly as the sort type, so the sort_list array order
        // must match cases 0, 1 and 2.
        sortSpinner.setSelection(files.getFavoriteSortType());
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored first so the next loadPoints, and sortPoints itself, read the new type.
                files.setFavoriteSortType(position);
                try {
                    points = sortPoints(points);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The list is re-sorted in place, so notifying the existing adapter is enough to
                // redraw it.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Result of SetFavoriteActivity, started by addPointFromIntent.
        case 4578:
            //when add favorite from SetFavoriteActivity
            if (resultCode == RESULT_OK) {
                onEditResult(data);
            }
            break;
        // Result of ChooseFavoriteMapActivity, started by onClick; its picked location goes on to
        // SetFavoriteActivity.
        case 5467:
            //when addfavorite from map
            if (resultCode == RESULT_OK) {
                addPointFromIntent(data);
            }
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Persisted at once; the favorite click handler reads this preference when it builds the
        // result.
        prefHelper.putBoolean("add_marker_after_search", isChecked);
    }

    @Override
    public void onClick(View view) {
        // Only the add button registers this listener, so any click here opens the map picker.
        startActivityForResult(new Intent(this, ChooseFavoriteMapActivity.class), 5467);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_win);

        files = new Files(this);
        prefHelper = new SettingsStore(this);

        addFavoriteButton = findViewById(R.id.add_favorite_bt);
        addFavoriteButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_view_favorite_point);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        addMarkerCheckBox = findViewById(R.id.AddMarkerFavoriteCheckBox);
        addMarkerCheckBox.setOnCheckedChangeListener(this);

        sortSpinner = findViewById(R.id.spinner2);
        setupSortSpinner();

        // Must run before any distance sort, since sort type 2 dereferences lastLocation.
        lastLocation = getLocationOrDefault();
        refreshLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so points changed while another screen was in front appear when
        // this one returns.
        loadPoints();

        if (null != addMarkerCheckBox) {
            addMarkerCheckBox.setChecked(
                    prefHelper.getBoolean("add_marker_after_search", false));
        }
        updateVisibility();
    }
}
