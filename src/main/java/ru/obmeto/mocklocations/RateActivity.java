/*
 * Offers to rate the app now or later; rating opens the app's store page, and either button closes
 * the screen.
 */
package ru.obmeto.mocklocations;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks the user to rate the app and opens its page in the store.
 */
public class RateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        findViewById(R.id.rate_now_button).setOnClickListener(v -> {
            try {
                // The market scheme opens the store app; when no app handles it, startActivity
                // throws ActivityNotFoundException and the web page of the same listing opens
                // instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            // The screen closes after either attempt.
            finish();
        });
        findViewById(R.id.rate_later_button).setOnClickListener(v -> finish());
    }
}
