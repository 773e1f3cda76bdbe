/*
 * Lets the user enter a key for the Directions web service, test it and keep it. The check button
 * runs ApiKeyCheckTask, which sends one directions request with the typed key off the main thread.
 * Back on the main thread, the task colours the status line and shows the returned status and
 * error message. The key is written to SettingsStore when the screen pauses and read back into the
 * field when it resumes, so after a pause the field shows the stored value rather than what was
 * typed. onCreate also fills two help links, one from remote config and one with a fixed address.
 */
package ru.obmeto.mocklocations.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.HttpHelper;
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper;
import ru.obmeto.mocklocations.core2016.SettingsStore;

public class GoogleApiKeyActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;
    private TextView statusTextView;
    private EditText keyEditText;
    private RemoteConfigHelper remoteStrings;
    private TextView responseTextView;
    private SettingsStore preferenceStore;

    /**
     * The route is fixed and only the key varies between checks. onPostExecute treats an empty
     * reply as the server being unavailable.
     */
    private String fetchDirections(String key) {
        String url = "https://maps.googleapis.com/maps/api/directions/json?" +
                "origin=Disneyland&destination=Universal+Studios+Hollywood&key=" + key;
        HttpHelper getRequester = new HttpHelper(getApplicationContext());
        return getRequester.get(url);
    }

    private String loadSavedKey() {
        return preferenceStore.getStringByScope("GoogleDirectionsKey",
                "", true);
    }

    /**
     * Returns an empty string both for a reply that is not JSON and for JSON without an
     * error_message field. In either case onPostExecute leaves the error line blank.
     */
    private String parseErrorMessage(String response) {
        String errorMessage = "";
        try {
            JSONObject object = new JSONObject(response);
            errorMessage = object.optString("error_message","");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * A reply that is not JSON gives an empty string, and JSON without a status field gives
     * "fallback". Neither equals "OK", so either one shows the key as invalid.
     */
    private String parseStatus(String response) {
        String status = "";
        try {
            JSONObject object = new JSONObject(response);
            status = object.optString("status", "fallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes that span
     * respond to taps. Without the movement method the link is shown but does nothing.
     */
    private void setHtmlText(TextView textView,String html) {
        Spanned text;
        text = Html.fromHtml(html, null, null);
        textView.setText(text);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void saveKey(String key) {
        // Keys of ten characters or fewer are not stored, so the stored key stays as it was. For
        // example, after typing "abc", leaving and coming back, onResume puts the older stored
        // value back into the field.
        if (key.length() > 10) {
            preferenceStore.putStringByScope("GoogleDirectionsKey", key, true);
        }
    }

    private void showKeyInvalid() {
        Resources res = getResources();
        String statusText = res.getString(R.string.key_is_invalid);
        statusTextView.setTextColor(Color.RED);
        statusTextView.setText(statusText);
    }
    private void showKeyWorking () {
        Resources res = getResources();
        String statusText = res.getString(R.string.key_is_working);
        statusTextView.setTextColor(Color.GREEN);
        statusTextView.setText(statusText);
    }
    private void showServerUnavailable () {
        Resources res = getResources();
        String statusText = res.getString(R.string.server_is_not_available);
        statusTextView.setTextColor(Color.RED);
        statusTextView.setText(statusText);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.checkKeyButton) {
            // Each tap starts a new task with the field's text as it is at that moment.
            new ApiKeyCheckTask().execute(keyEditText.getText().toString());
        }
        if (view.getId() == R.id.okKeyButton) {
            activity.finish();
        }
    }



    class ApiKeyCheckTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... strings) {
            return fetchDirections(strings[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            String statusText ="";
            String errorMessageText="";
            String statusTextTag = "Status: ";
            String errorMessageTextTag = "Error message: ";
            // An empty reply stops here, before any parsing, so the response text from an earlier
            // check stays on screen.
            if (response.equals("")) {
                showServerUnavailable();
                return;
            }
            if (parseStatus(response).equals("OK")) {
                showKeyWorking ();
            } else {
                showKeyInvalid();
            }
            // Example: a reply with status "OK" and no error_message gives "Status: OK" followed
            // by an empty second line. A reply with an error_message fills that second line with
            // "Error message: " and the message.
            statusText = parseStatus(response);
            errorMessageText = parseErrorMessage(response);
            String errorMesFull = (errorMessageText.equals("")) ? "" :
                                        errorMessageTextTag + errorMessageText;
            String textFull = statusTextTag + statusText + "\n" + errorMesFull;
            responseTextView.setText(textFull);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_google_api_key);
        preferenceStore = new SettingsStore(this);
        // Supplies the address for the how-to link below; the second link uses a fixed address.
        remoteStrings = new RemoteConfigHelper(null);

        TextView howGetKey = findViewById(R.id.howGetKeyTextView);
        TextView googleMapsPlatform= findViewById(R.id.google_maps_latform_textView);
        statusTextView = findViewById(R.id.status_text_view);
        Button checkKeyButton = findViewById(R.id.checkKeyButton);
        Button okKeyButton = findViewById(R.id.okKeyButton);
        keyEditText = findViewById(R.id.input_google_key_text_edit);
        responseTextView = findViewById(R.id.response_text_view);
        checkKeyButton.setOnClickListener(this);
        okKeyButton.setOnClickListener(this);


        String howGetKeyUrl = remoteStrings.getString("how_to_get_google_api_key");
        String howGetKeyLink = "<a href=\"" + howGetKeyUrl + "\">" +
                getResources().getString(R.string.how_get_google_api_key) + "</a>";
        setHtmlText(howGetKey, howGetKeyLink);
        String platformUrl = "https://cloud.google.com/maps-platform/";
        String platformLink = "<a href=\"" + platformUrl + "\">" +
                getResources().getString(R.string.google_maps_platform) + "</a>";
        setHtmlText(googleMapsPlatform, platformLink);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means leaving the screen by any route keeps a long enough key, not only
        // leaving through the OK button.
        saveKey(keyEditText.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyEditText.setText(loadSavedKey());
    }
}
