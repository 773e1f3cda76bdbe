/*
 * Starts and stops the JampObserver service from two buttons and logs the "jamp" broadcasts it
 * receives into a text view. The receiver is registered in onCreate and removed in onDestroy, so
 * the log only grows while this screen exists.
 */
package ru.obmeto.mocklocations.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.JampObserver;

public class JampDetectorActivity extends AppCompatActivity {

    private Intent observerIntent;
    private Button btStart;
    private Button btStop;
    private TextView logTextView;
    private BroadcastReceiver jampReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        observerIntent = new Intent(this, JampObserver.class);

        setContentView(R.layout.activity_jamp_detector);
        btStart = findViewById(R.id.btStartDetector);
        btStop = findViewById(R.id.btStopDetector);
        logTextView = findViewById(R.id.tvJampDetector);
        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logTextView.append("Start");
                // startService on a running service only delivers the intent again, so repeated
                // taps keep one instance running, while "Start" is still appended on each tap.
                startService(observerIntent);

            }
        });
        btStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopService(observerIntent);

            }
        });
        // Appends the jump time and the gap before it of every "jamp" broadcast to the text view.
        registerReceiver(jampReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as 0, so a broadcast without them logs "0 0.0".
                logTextView.append(intent.getLongExtra("baseJumpTime", 0) + " " + intent.getDoubleExtra("beforeJumpTime", 0));
            }
        }, new IntentFilter("jamp"));


    }

    @Override
    protected void onDestroy() {
        // Must match the registration in onCreate; without this call the receiver leaks when the
        // screen is destroyed.
        unregisterReceiver(jampReceiver);
        super.onDestroy();
    }

}
