/*
 * Shows a suggestion dialog that can open the system location-source settings, but only when both
 * a remote flag and a stored preference allow it. Each button writes the
 * "showDisableGoogleAccuracyDialog" preference, and that preference is what suppresses later
 * showings.
 */
package ru.obmeto.mocklocations.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.PrefHelper
import ru.obmeto.mocklocations.core2016.RemouteHelper

class DisableGoogleAccuracyDialog(val activity: Activity) {
    private val mPrefHelper = PrefHelper(activity)
    private val mRemouteHelper = RemouteHelper(activity)


    fun showDisableGoogleAccuracyDialog() {
        // Only an explicit false from the remote helper blocks the dialog; any other result lets
        // it through.
        if (mRemouteHelper.getBoolean("show_disable_accuracy_dialog") == false) return
        // The stored flag defaults to true, so the dialog appears on first run.
        if (!mPrefHelper.getBoolean("showDisableGoogleAccuracyDialog", true)) return
        show()
    }


    private fun show() {
        activity?.let {
            val dialogView = View.inflate(activity, R.layout.disable_google_accuracy_dialog_layout, null)
            val checkbox = dialogView.findViewById<CheckBox>(R.id.not_show_disable_google_accuracy_checkbox)!!
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle(R.string.suggestion)
            dialogBuilder.setMessage(R.string.message_disable_google_accuracy)
            dialogBuilder.setView(dialogView)
            // Ticking the checkbox stores false, which the check in
            // showDisableGoogleAccuracyDialog then reads to skip every later showing.
            dialogBuilder.setPositiveButton(R.string.dialog_ok) { dialog, whichButton ->
                mPrefHelper.putBoolean("showDisableGoogleAccuracyDialog", !checkbox.isChecked)

                try {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    activity.startActivity(intent)
                } catch (ex: Exception) {

                }
            }
            dialogBuilder.setNeutralButton(R.string.ok) { dialog, whichButton ->
                mPrefHelper.putBoolean("showDisableGoogleAccuracyDialog", !checkbox.isChecked)
            }
            // Unlike the other two buttons, this one turns off future showings whatever the
            // checkbox state.
            dialogBuilder.setNegativeButton(R.string.already_turned_off) { _, _ ->
                mPrefHelper.putBoolean("showDisableGoogleAccuracyDialog", false)
            }
            dialogBuilder.create().show()
        }
    }
}
