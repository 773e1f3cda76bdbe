/*
 * Lets the user type a place name or a coordinate pair, turns it into a position on a background
 * task, and hands that position back to the calling activity as its result. onSearchClick, reached
 * from a button or from the keyboard's search action through onEditorAction, starts GeocodeTask.
 * Its doInBackground tries parseLatLng first, then the platform Geocoder, then the HTTP lookup in
 * fetchAddressFromGoogle. onPostExecute returns the first address found and finishes, or shows a
 * not-found toast. The checkbox and the result intent share the "add_marker_after_search" setting.
 */
package ru.obmeto.mocklocations;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.obmeto.mocklocations.core2016.HttpHelper;
import ru.obmeto.mocklocations.core2016.SettingsStore;

public class SearchActivity extends androidx.appcompat.app.AppCompatActivity implements
        TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    /** One entry of the search history that Files keeps (exported and merged by ExportImportHelper). */
    public static class SearchHistoryItem {
        public String placeName;
        public LatLng position;

        public SearchHistoryItem(String placeName, LatLng position) {
            this.placeName = placeName;
            this.position = position;
        }
    }

    /**
     * The same view GeocodeTask hides and shows by id around each search.
     */
    public View inputLayout;

    private EditText searchEditText;
    private ImageButton pasteButton;
    private CheckBox addMarkerCheckBox;
    private SettingsStore preferences;
    private FirebaseAnalytics analytics;
    /**
     * Application context, used for the toasts and the Geocoder.
     */
    private Context context;
    /**
     * Fetched on the first paste click and reused after that.
     */
    private ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_win);

        searchEditText = findViewById(R.id.searchEditText);
        inputLayout = findViewById(R.id.SearchLayoutInput);
        searchEditText.setOnEditorActionListener(this);
        context = getApplicationContext();
        preferences = new SettingsStore(this);
	analytics = FirebaseAnalytics.getInstance(this);
        addMarkerCheckBox = findViewById(R.id.AddMarkerCheckBox);
        addMarkerCheckBox.setOnCheckedChangeListener(this);
        // The listener is attached before this call, so restoring a stored true value also writes
        // it back through onCheckedChanged.
        addMarkerCheckBox.setChecked(preferences.getBoolean("add_marker_after_search", false));
        pasteButton = findViewById(R.id.searchPasteButton);
        pasteButton.setOnClickListener(this);
    }

    /**
     * The view may be null, because onEditorAction calls this without one.
     */
    public void onSearchClick(View view) {
        String searchText = searchEditText.getText().toString();
        // This exact text stores the "magic" setting; the search still runs with it, because it is
        // not empty.
        if (searchText.equals("Волшебная строка 11")) {
            preferences.putString("magic", "magic");
        }
        // Only a truly empty field is skipped; the text is not trimmed, so a single space is still
        // searched.
        if (!searchText.equals("")) {
            Bundle bundle = new Bundle();
            // The event name carries the current flag, e.g. "search_marker_true", and its bundle
            // is empty.
            analytics.logEvent("search_marker_"+preferences.getBoolean("add_marker_after_search", false), bundle);
            new GeocodeTask().execute(searchText);
        }
    }

    /**
     * This is the HTTP fallback. It returns null on any failure, including a response with no
     * results, because the exception is caught below. The address is URL-encoded, so "Red Square"
     * is sent as "Red%20Square".
     */
    public Address fetchAddressFromGoogle(String addressString) {

        // The language parameter comes from the default locale, so a device set to Russian sends
        // "language=ru".
        String url = "http://maps.googleapis.com/maps/api/geocode/json?address="
                + Uri.encode(addressString) + "&sensor=false&language="
                + Locale.getDefault().getLanguage();

        // Created before the try so the parsed fields can be set on it; the catch replaces it with
        // null.
        Address maxAddress = new Address(Locale.getDefault());
        try {
            HttpHelper networkRequester = new HttpHelper(this);
            String text = networkRequester.get(url);
            JSONObject resultJson = new JSONObject(text);
            JSONArray jsonArray = resultJson.optJSONArray("results");
            // Only the first entry of "results" is read; any further matches are ignored.
            JSONObject json = jsonArray.optJSONObject(0);
            JSONObject jsGeometry = json.getJSONObject("geometry");
            String address = json.getString("formatted_address");
            JSONObject jsLocation = jsGeometry.getJSONObject("location");
            double lat = jsLocation.getDouble("lat");
            double lng = jsLocation.getDouble("lng");

            maxAddress.setLatitude(lat);
            maxAddress.setLongitude(lng);
            // The "- " prefix marks this source, so the toast reads "- " plus the formatted
            // address and a final period.
            maxAddress.setAddressLine(0, "- " + address);

        } catch (Exception e) {
            e.printStackTrace();
            maxAddress = null;
        }
        return maxAddress;
    }

    /**
     * Inner class that reads the activity's preferences and context and calls
     * fetchAddressFromGoogle.
     */
    class GeocodeTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected void onPostExecute(List<Address> result) {
            super.onPostExecute(result);
            // Only the first address is used, whichever source produced it.
            if (!result.isEmpty()) {
                Address match = result.get(0);
                LatLng position = new LatLng(match.getLatitude(), match.getLongitude());
                Intent returnIntent = new Intent();
                returnIntent.putExtra("findlocation", position);
                // The caller receives the position as a LatLng under "findlocation" and reads this
                // flag to decide on a marker.
                returnIntent.putExtra("is_need_to_place_maker", preferences.getBoolean("add_marker_after_search", false));

                String address = "";
                // Joins every address line, ending each with ", " and the last with ".", so lines
                // "A" and "B" give "A, B.". An address with no lines gives an empty toast.
                for (int i = 0; i < match.getMaxAddressLineIndex() + 1; i++)
                    if (i == match.getMaxAddressLineIndex())
                        address += (match.getAddressLine(i) + ".");
                    else
                        address += (match.getAddressLine(i) + ", ");

                Toast toast = Toast.makeText(context, address,
                        Toast.LENGTH_LONG);
                toast.show();

                // The result is set before finish so the calling activity receives it.
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                Toast toast = Toast.makeText(context, R.string.nothing_is_found,
                        Toast.LENGTH_LONG);
                toast.show();
            }
            // Runs in both branches, so a failed search shows the input again for another try.
            View layoutInput = findViewById(R.id.SearchLayoutInput);
            layoutInput.setVisibility(View.VISIBLE);
            findViewById(R.id.SearchLayoutWait).setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View layoutInput = findViewById(R.id.SearchLayoutInput);
            layoutInput.setVisibility(View.GONE);
            findViewById(R.id.SearchLayoutWait).setVisibility(View.VISIBLE);
        }

        /**
         * Wraps a parsed coordinate pair as an Address. Its single line reads like "Latitude:
         * 55.75; Longitude: 37.61", using the localized labels, so the toast shows the numbers the
         * user typed.
         */
        private Address toAddress(LatLng latLng) {
            Address address = new Address(Locale.ENGLISH);
            String latitudeTitle = getResources().getString(R.string.latitude);
            String longitudeTitle = getResources().getString(R.string.longitude);
            address.setAddressLine(0, latitudeTitle + ": " + latLng.latitude + "; " + longitudeTitle + ": " + latLng.longitude);
            address.setLatitude(latLng.latitude);
            address.setLongitude(latLng.longitude);
            return address;
        }

        @Override
        protected List<Address> doInBackground(String... args) {
            List<Address> addresses = new ArrayList<>();
            // onSearchClick passes a single string, so this loop normally runs once.
            for (String addressString : args) {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try {
                    // Input that parses as coordinates skips geocoding entirely.
                    LatLng latLng = parseLatLng(addressString);
                    if (latLng == null) {
                        // Replaces the list with at most one match; a null answer is treated as no
                        // match.
                        addresses = geocoder.getFromLocationName(addressString, 1);
                        if (addresses == null) addresses = new ArrayList<>();
                    } else {
                        Address address = toAddress(latLng);
                        addresses.add(address);
                    }
                } catch (IOException e) {
                    // An IOException leaves the list empty, which sends the search on to the HTTP
                    // fallback.
                    e.printStackTrace();
                }

                // The HTTP lookup runs only when neither coordinate parsing nor the Geocoder found
                // anything.
                if (addresses.isEmpty()) {
                    Address address = fetchAddressFromGoogle(addressString);
                    if (address != null){
                        addresses.add(address);
                    }
                }
            }

            return addresses;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action starts a search; returning false leaves the event to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onSearchClick(null);
        }
        return false;
    }

    public void onCancelClick(View view) {
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean state) {
        // Saved at once, so the next search and the next opening of this screen both see it.
        preferences.putBoolean("add_marker_after_search", state);
    }

    @Override
    public void onClick(View v) {
        if(clipboardManager == null) {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        }
        clipboardManager.getPrimaryClip();

        String text = "";
        // Only plain-text clips are pasted; any other clip leaves text empty and clears the field.
        if (clipboardManager.hasPrimaryClip() &&
                clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // Only the first item of the clip is used.
            text = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
        }
        searchEditText.setText(text);
        String message = getResources().getString(R.string.pastet_from_buffer);
        // The toast shows the resource message followed directly by the pasted text.
        Toast.makeText(context, message + text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tries ",", ";" and " " in that order and accepts the first split that gives exactly two
     * numbers. "55.75, 37.61" splits on the comma into "55.75" and " 37.61", and parseDouble
     * ignores the space. "55,75;37,61" gives three parts on the comma, so it falls through to ";".
     */
    private  LatLng parseLatLng(String latLngString) {
        List<String> separators = new ArrayList<>();
        separators.add(",");
        separators.add(";");
        separators.add(" ");
        for(String separator : separators){
            String[] splitted = latLngString.split(separator);
            if(splitted.length == 2){
                try {
                    // Decimal commas become dots, so "55,75" parses as 55.75.
                    splitted[0] = splitted[0].replaceAll(",", ".");
                    splitted[1] = splitted[1].replaceAll(",", ".");
                    double lat = Double.parseDouble(splitted[0]);
                    double lng = Double.parseDouble(splitted[1]);
                    return new LatLng(lat,lng);
                }
                catch (Exception ex){
                    // not a number pair, try the next separator
                }
            }
        }

        // Null means the text is not a coordinate pair, so the caller geocodes it as a place name.
        return null;
    }
}
