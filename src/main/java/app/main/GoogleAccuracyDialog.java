/*
 * Shows a suggestion dialog only when a remote flag and a stored preference both allow it, and
 * saves the user's answer in that preference. showIfNeeded is the entry point. The private builder
 * inflates a layout with a do-not-show checkbox and adds three buttons. Each button writes the
 * same key, so once it holds false, later showIfNeeded calls skip the dialog. Only the positive
 * button also tries to open the system location-source settings.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import kotlin.jvm.internal.Intrinsics;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper;
import ru.obmeto.mocklocations.core2016.SettingsStore;

public final class GoogleAccuracyDialog {
    private final Activity activity;
    private final SettingsStore settings;
    private final RemoteConfigHelper flags;

    public GoogleAccuracyDialog(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.settings = new SettingsStore(activity);
        this.flags = new RemoteConfigHelper(activity);
    }

    private final void showGoogleAccuracyDialog() {
        Activity ct = this.activity;
        if (ct == null) {
            return;
        }
        View dialog = View.inflate(ct, R.layout.disable_google_accuracy_dialog_layout, null);
        Intrinsics.checkNotNullExpressionValue(dialog, "inflate(ct, R.layout.dis…racy_dialog_layout, null)");
        CheckBox notShowCheckBoxView = dialog.findViewById(R.id.not_show_disable_google_accuracy_checkbox);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ct);
        dialogBuilder.setTitle(R.string.suggestion);
        dialogBuilder.setMessage(R.string.message_disable_google_accuracy);
        dialogBuilder.setView(dialog);
        // The handlers read the captured checkbox only when a button is clicked, so the box's
        // state at that moment is what gets stored.
        dialogBuilder.setPositiveButton(R.string.dialog_ok, (di, i) -> { onOpenLocationSettings(this, notShowCheckBoxView, ct, di, i); });
        dialogBuilder.setNeutralButton(R.string.ok, (di, i) -> { onNeutralClick(this, notShowCheckBoxView, di, i); });
        dialogBuilder.setNegativeButton(R.string.already_turned_off, (di, i) -> { onNegativeClick(this, di, i); });
        dialogBuilder.create().show();
    }

    private static final void onOpenLocationSettings(GoogleAccuracyDialog dialog, CheckBox notShowCheckBoxView, Activity ct, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(ct, "ct");
        // A ticked box writes false, which makes showIfNeeded return early next time; an unticked
        // box writes true and keeps the dialog active.
        dialog.settings.putBoolean("showDisableGoogleAccuracyDialog", !notShowCheckBoxView.isChecked());
        // Any exception from starting the settings screen, such as no activity handling that
        // action, is swallowed; the preference has already been saved by then.
        try {
            ct.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        } catch (Exception exception) {
        }
    }

    private static final void onNeutralClick(GoogleAccuracyDialog dialog, CheckBox notShowCheckBoxView, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.settings.putBoolean("showDisableGoogleAccuracyDialog", !notShowCheckBoxView.isChecked());
    }

    private static final void onNegativeClick(GoogleAccuracyDialog dialog, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        // Writes false whatever the checkbox says, so the dialog is not shown again.
        dialog.settings.putBoolean("showDisableGoogleAccuracyDialog", false);
    }

    public final void showIfNeeded() {
        if (!this.flags.getBoolean("show_disable_accuracy_dialog")) {
            return;
        }
        // The default of true means a missing key allows the dialog, for example on first run.
        if (!this.settings.getBoolean("showDisableGoogleAccuracyDialog", true)) {
            return;
        }
        showGoogleAccuracyDialog();
    }
}
