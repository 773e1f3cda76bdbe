/*
 * Builds a single selectable TextView in code from Build fields and the package's versionName,
 * with no layout resource.
 */
package ru.obmeto.mocklocations.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the device and the app version, for a report to the developer.
 */
public class DeviceInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the package lookup throws; a null versionName prints as null in the text.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        TextView text = new TextView(this);
        // These padding values are raw pixels, so the margin looks smaller on denser screens.
        text.setPadding(32, 32, 32, 32);
        text.setTextIsSelectable(true);
        text.setText("Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nApp: " + version);
        setContentView(text);
    }
}
