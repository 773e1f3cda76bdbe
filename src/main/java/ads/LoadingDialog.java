/*
 * Shows a dialog whose only content is an animated horizontal progress bar, for use while
 * something loads. Each show builds a fresh dialog and keeps it in a field, and dismiss closes
 * only that last one, so every show on an instance should be paired with a dismiss.
 */
package ads;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingDialog {
    private AlertDialog.Builder dialogBuilder;
    private final Context ct;

    /**
     * Dialog built by the last show; null before the first show, in which case dismiss does
     * nothing.
     */
    private AlertDialog dialog;

    public LoadingDialog(Context context) {
        Intrinsics.checkNotNullParameter(context, "ct");
        this.ct = context;
    }

    public final void dismiss() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public final void show() {
        Context context = this.ct;
        AlertDialog alertDialog = null;
        this.dialogBuilder = context == null ? null : new AlertDialog.Builder(context);
        RelativeLayout relativeLayout = new RelativeLayout(this.ct);
        // progressBarStyleHorizontal draws a bar instead of a spinner; setting it indeterminate
        // makes it animate without a progress value.
        ProgressBar progressBar = new ProgressBar(this.ct, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels, since setMarginStart, setMarginEnd and the margin fields
        // all take pixel values.
        layoutParams.setMarginStart(16);
        layoutParams.setMarginEnd(16);
        layoutParams.topMargin = 32;
        layoutParams.bottomMargin = 16;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(progressBar, layoutParams);
        if (this.dialogBuilder != null) {
            this.dialogBuilder.setView(relativeLayout);
        }
        if (this.dialogBuilder != null) {
            alertDialog = this.dialogBuilder.create();
        }
        // Stored before show, so dismiss can reach the dialog even when it is called right away.
        this.dialog = alertDialog;
        if (alertDialog != null) {
            alertDialog.show();
        }
    }
}
