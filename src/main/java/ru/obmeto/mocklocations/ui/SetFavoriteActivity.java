/*
 * Edits one favorite point. It reads the point and an edit flag from the starting intent, shows
 * name and coordinates in three fields, and offers save, delete, cancel and picking a place on a
 * map. A map pick comes back through onActivityResult and only refills the fields. Save and delete
 * write through Files and finish with RESULT_OK; save also returns the new point under
 * FAVORITE_POINT_EXTRA. Cancel finishes with RESULT_CANCELED.
 */
package ru.obmeto.mocklocations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.models.FavoritePoint;

public class SetFavoriteActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Key shared with FavoritePointAdapter for the point sent into this screen, and also used for
     * the point that save sends back.
     */
    public static String FAVORITE_POINT_EXTRA = "favorite_point";
    private FavoritePoint favoritePoint;
    private boolean editMode;
    private TextInputEditText nameEditText;
    private TextInputEditText latitudeEditText;
    private TextInputEditText longitudeEditText;

    private Files filesStore;

    /**
     * Requires favoritePoint and its LatLng to be set, so the starting intent must carry a point
     * that has coordinates.
     */
    private void fillFields() {
        nameEditText.setText(favoritePoint.getName());
        latitudeEditText.setText(""+favoritePoint.getLatLng().latitude);
        longitudeEditText.setText(""+favoritePoint.getLatLng().longitude);
    }

    private void readIntent() {
        Intent intent = getIntent();
        favoritePoint = intent.getParcelableExtra(FAVORITE_POINT_EXTRA);
        // Defaults to false, so a save without the flag only adds a point and never deletes one.
        editMode = intent.getBooleanExtra("edit_mode", false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_save_favorite:
                saveFavorite();
                break;
            case R.id.bt_delete_favorite:
                deleteFavorite();
                break;
            case R.id.bt_cancel_favorite:
                cancel();
                break;
            case R.id.bt_map_favorite:
                openMap();
                break;
        }
    }

    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private Button mapButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_favorites_win);
        nameEditText = findViewById(R.id.ti_favorite_name);
        latitudeEditText = findViewById(R.id.ti_favorite_latitude);
        longitudeEditText = findViewById(R.id.ti_favorite_longitude);

        saveButton = findViewById(R.id.bt_save_favorite);
        deleteButton = findViewById(R.id.bt_delete_favorite);
        cancelButton = findViewById(R.id.bt_cancel_favorite);
        mapButton = findViewById(R.id.bt_map_favorite);

        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);

        filesStore = new Files(this);

        readIntent();
        fillFields();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void deleteFavorite() {
        // Deletes by the name the point arrived with, not by the name currently typed in the
        // field.
        filesStore.deleteFavoritePoint(favoritePoint.getName());
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void openMap() {
        Intent intent = new Intent(this, ChooseFavoriteMapActivity.class);
        // onActivityResult tests this same request code, so changing one without the other drops
        // map picks.
        startActivityForResult(intent, 5467);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5467) {
            if (resultCode == RESULT_OK) {
                // A cancelled pick leaves both the point and the fields unchanged.
                applyChosenLocation(data);
            }
        }
    }

    private void applyChosenLocation(Intent intent) {
        LatLng latLng = intent.getParcelableExtra("choose_location");
        // fillFields also resets the name field to the point's stored name, so a map pick replaces
        // any name or coordinates typed before it.
        favoritePoint.setLatLng(latLng);
        fillFields();
    }

    /**
     * Builds a new point from the text fields rather than from favoritePoint, so a map pick counts
     * only through the fields it filled. Empty or non-numeric coordinates show an error and keep
     * the screen open. The time stamp is the current epoch milliseconds.
     */
    private void saveFavorite() {
        String name = nameEditText.getText().toString();
        double latitude;
        double longitude;
        try {
            latitude = Double.valueOf(latitudeEditText.getText().toString());
            longitude = Double.valueOf(longitudeEditText.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        LatLng latLng = new LatLng(latitude,longitude);
        long time = Calendar.getInstance().getTime().getTime();
        FavoritePoint fp = new FavoritePoint(name,latLng,time);
        Intent intent = new Intent();
        intent.putExtra(FAVORITE_POINT_EXTRA,fp);
        if (editMode) {
            // Removing the old entry by its original name first lets a renamed point replace the
            // old one instead of sitting beside it. With the name unchanged, the save below stores
            // the point again under that name.
            filesStore.deleteFavoritePoint(favoritePoint.getName());
        }
        filesStore.saveFavoritePoint(fp);
        setResult(RESULT_OK, intent);
        finish();
    }
}
