/*
 * show builds a new dialog on every call and keeps it for dismiss, which then forgets it, so extra
 * dismiss calls do nothing. onCancel runs when the user cancels, not on dismiss.
 */
package common

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** A "please wait" message that the user may cancel. */
class WaitDialog(private val activity: Activity, @StringRes private val message: Int, private val onCancel: () -> Unit) {
    private var dialog: AlertDialog? = null

    fun show() {
        dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setOnCancelListener { onCancel() }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
