/*
 * Points the user to another app identified by a package name. The button reads "open" or
 * "install" depending on whether that package is present. A tap either launches the app or opens
 * its store page, then closes this screen. On each resume the screen also closes itself once Files
 * reports the renamed state as RESULT_OK.
 */
package ru.obmeto.mocklocations.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.R;

public class RenamedActivity extends AppCompatActivity {
    private boolean isSupported() {
        return true;
    }

    /**
     * Presence is judged by whether PackageManager can return info for the package. The lookup
     * throws NameNotFoundException when the package is absent, and that case returns false.
     */
    private boolean isMlInstalled () {
        if (!isSupported()) return false;
        try {
            getPackageManager().getPackageInfo("org.example.mocklocations", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renamed);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        isSupported();
        Button gotoMl = findViewById(R.id.open_ml_button);
        // Checked once here to set the label. The click handler checks again, so a package added
        // or removed in the meantime still gets the matching action.
        if (isMlInstalled()){
            gotoMl.setText(R.string.open_ML);
        } else {
            gotoMl.setText(R.string.install_ML);
        }
        gotoMl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMlInstalled()){
                    // Null when the package has no launcher activity. In that case nothing starts,
                    // but the screen still finishes.
                    Intent intent = getPackageManager().getLaunchIntentForPackage("org.example.mocklocations");
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    try {
                        // The market URI needs an app that handles it. If none does, the web store
                        // page for the same id opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.mocklocations")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.example.mocklocations")));
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Files files = new Files(this);
        if (files.getRenamedState() == RESULT_OK) {
            finish();
        }
    }

}
