package ru.obmeto.mocklocations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class gmsDowload extends Activity {

    private Intent targ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpsdownload_win);
        Button btn_gps = findViewById(R.id.start_servise_button);
        TextView tw = findViewById(R.id.noSavedRoutesLabel);

        Intent intent = getIntent();
        // If "gms" is false, the button opens the Play Services listing. Otherwise, if "gmaps" is
        // false, it opens the Maps listing. When both are true, targ stays null.
        Boolean succes = intent.getBooleanExtra("gms", false);
        if (!succes) {
            tw.setText(R.string.text_download_google_serv);
            targ = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        } else {

            Boolean succes_gmaps = intent.getBooleanExtra("gmaps", false);
            if (!succes_gmaps) {
                tw.setText(R.string.text_download_google_maps);
                targ = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
            }
        }

        btn_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(targ);
                // Finishing here keeps Back from returning to this screen.
                gmsDowload.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
