/*
 * Lets the user turn experimental mode on or off. Two buttons do this, and only the one that
 * matches the flag in Files is shown. Each switch writes the flag to Files and to the default
 * SharedPreferences. It then shows a dialog whose OK button closes the screen. Turning the mode on
 * also records a trial start time the first time it happens.
 */
package ru.obmeto.mocklocations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class ExperementalModeActivity extends AppCompatActivity {

    /**
     * Only one of these two is visible at a time; updateButtons picks it from the flag stored in
     * Files.
     */
    private Button enableButton, disableButton;
    private Files files;

    /**
     * The flag is written to two stores, Files and the default SharedPreferences under
     * IsExperementalMode. commit writes synchronously, so the value is saved before the dialog
     * appears.
     */
    private void setExperementalMode(boolean isExperementalMode) {
        files.setExperementalMode(isExperementalMode);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("IsExperementalMode", isExperementalMode);
        editor.commit();
    }

    private void updateButtons(){
        if(files.isExperementalMode()){
            disableButton.setVisibility(View.VISIBLE);
            enableButton.setVisibility(View.GONE);
        }else {
            disableButton.setVisibility(View.GONE);
            enableButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A start time of 0 means none was recorded. The first enable stamps the current time, and
     * later enables, even after a disable, keep the original value.
     */
    private void startTrialIfNeeded(){
        if(files.getExperementalModeStartTime() == 0){
            long current = Calendar.getInstance().getTimeInMillis();
            files.setExperementalModeStartTime(current);
        }
    }

    /**
     * Leaves without changing the mode.
     */
    public void onClickCancelExperementalMode(View view) {
        finish();
    }

    /**
     * The mode is saved before the dialog opens, so dismissing the dialog without OK still keeps
     * the change. Only OK finishes the screen.
     */
    public void onClickDisableExperementalMode(View view) {
        setExperementalMode(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.after_disable_experemental)
                .setTitle(R.string.attention)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void onClickEnableExperementalMode(View view) {
        setExperementalMode(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.attention_experemental_mode)
                .setTitle(R.string.attention)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        startTrialIfNeeded();
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.experemental_mode_win);
        enableButton = findViewById(R.id.buttonEnableExperementalMode);
        disableButton = findViewById(R.id.buttonDisableExperementalMode);
        // files must exist before updateButtons reads the flag from it.
        files = new Files(this);
        updateButtons();
    }
}
