/*
 * Checks and requests the location and storage runtime permissions, plus the draw-over-apps
 * permission, on behalf of an activity. requestPermissions asks the system only when something is
 * missing. The activity forwards its permission result to onRequestPermissionsResult, which shows
 * an explanatory dialog while anything is still denied; the dialog's Yes button asks again and its
 * No button finishes the activity. canDrawOverlays checks overlay access on its own and offers a
 * dialog that opens the system settings page for it.
 */
package ru.obmeto.mocklocations.core2016;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.obmeto.mocklocations.R;

public class PermissionsHelper {
    private Activity activity;

    /**
     * hasPermissions passes only when all three are granted, and requestPermissions asks for this
     * same set.
     */
    private static final String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public PermissionsHelper(Activity activity) {
        this.activity = activity;
    }

    public static boolean hasPermissions(Context c) {

        // Before Android 6.0 permissions are granted at install time, so the loop is skipped and
        // the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(c, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void openOverlaySettings() {
        // The "package:" URI opens the overlay settings screen for this app in particular rather
        // than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    private void showPermissionDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.permissions_request))
                .setMessage(activity.getResources().getString(R.string.permissions_is_nesessary))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining closes the activity instead of continuing without the
                        // permissions.
                        activity.finish();
                    }

                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void showOverlayDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.permissions_request))
                .setMessage(activity.getResources().getString(R.string.system_alert_win_dialog))
                .setPositiveButton(activity.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openOverlaySettings();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; canDrawOverlays has already returned false
                    // by then.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void requestPermissions() {
        if (!hasPermissions(activity)) {
            // The answer reaches the activity's callback with request code 987;
            // onRequestPermissionsResult here does not check that code.
            ActivityCompat.requestPermissions(activity, permissions, 987);
        }
    }

    public boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6.0 there is no runtime overlay permission, so it counts as granted.
            return  true;
        }

        if (!Settings.canDrawOverlays(activity)) {
            // The dialog does not block, so the method returns false at once without waiting for
            // the user's choice.
            showOverlayDialog();
            return false;
        }
        return true;
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted rather than answered, so no dialog is
        // shown.
        if (grantResults.length == 0) {
            return;
        }

        // The live permission state is rechecked instead of reading grantResults. Because the
        // dialog's Yes button calls requestPermissions again, the cycle repeats until every
        // permission is granted or the user declines.
        if (!hasPermissions(activity)) {
            showPermissionDialog();
        }
    }
}
