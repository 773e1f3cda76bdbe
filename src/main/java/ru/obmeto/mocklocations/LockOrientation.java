/*
 * Freezes an Activity in its current orientation by reading the configuration and, from API 8, the
 * display rotation, then requesting the matching plain or reverse portrait or landscape
 * orientation; unlock returns to the unspecified orientation.
 */
package ru.obmeto.mocklocations;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

public class LockOrientation
{
    Activity act;

    public LockOrientation(Activity activity)
    {
        act = activity;
    }

    public void lock()
    {
        int orientation = act.getResources().getConfiguration().orientation;

        // Any orientation value other than portrait or landscape requests nothing.
        switch (orientation)
        {

            case Configuration.ORIENTATION_PORTRAIT:
                // Below API 8 only the plain constant is requested, without reading the rotation.
                if (android.os.Build.VERSION.SDK_INT < 8)
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                {
                    int rotation = act.getWindowManager().getDefaultDisplay().getRotation();

                    // Rotation 90 or 180 maps to reverse portrait, any other rotation to plain
                    // portrait.
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;


            case Configuration.ORIENTATION_LANDSCAPE:
                if (android.os.Build.VERSION.SDK_INT < 8)
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                {
                    int rotation = act.getWindowManager().getDefaultDisplay().getRotation();

                    // Rotation 0 or 90 maps to plain landscape, any other rotation to reverse
                    // landscape.
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;

        }
    }

    public void unlock()
    {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    /**
     * Forces plain landscape whatever the current state.
     */
    public void test()
    {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
