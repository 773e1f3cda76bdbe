package ru.obmeto.mocklocations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Pins an activity to its current physical orientation and releases it again.
 */
public class OrientationHelper {
    Activity activity;

    public OrientationHelper(Activity activity) {
        this.activity = activity;
    }


    /**
     * Locks the screen orientation depending on the current device orientation to the current position
     */
    @SuppressLint("InlinedApi")
    public void lockOrientation() {
        // Other configuration values leave the requested orientation untouched.
        switch (this.activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
                // Rotation is relative to the device's natural orientation. ROTATION_0 and
                // ROTATION_90 both appear in landscape depending on that natural orientation, and
                // 180 or 270 mean the reversed side.
                if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90))
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                int rotation1 = this.activity.getWindowManager().getDefaultDisplay().getRotation();
                // In portrait, rotation 90 or 180 means the device is upside down relative to
                // normal portrait.
                if ((rotation1 == Surface.ROTATION_90) || (rotation1 == Surface.ROTATION_180))
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }


    /**
     * Unlocks the orientation
     */
    public void unlockOrientation() {
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
