/*
 * Holds small dialog and system helpers for the map screens: number entry for a stop's parking
 * time, a switch dialog for separate speed, and the battery-optimisation check and request. Number
 * fields go through the EditText extensions setFloat and floatValue. Those extensions show whole
 * numbers without a trailing ".0" and pass nothing on for unparsable text. MapControls holds its
 * dialog and switch only while they are shown and drops both on dismiss.
 */
package util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import ru.obmeto.mocklocations.R

/** The app's dialog builder. */
open class ThemedAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)

/** A number-input dialog; the screen keeps its value in step with its state. */
class InputDialog(context: Context) {
    /**
     * Digits and a decimal point only, with no sign flag, so a minus cannot be typed.
     */
    private val input = EditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }

    fun setValue(value: Float) {
        input.setFloat(value)
    }
}

/** Asks for a stop point's parking time in minutes and hands it back in milliseconds. */
class ParkingDurationDialog(
    private val currentStopTimeInMs: Long,
    private val onDuration: (Long) -> Unit,
) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // Milliseconds become minutes for display: 90000 ms shows as "1.5" and 120000 ms as "2".
        input.setFloat(currentStopTimeInMs / 60000f)
        // On OK, text that does not parse calls nothing. A number goes back as milliseconds,
        // truncated to a Long: 2.5 minutes gives 150000.
        return ThemedAlertDialogBuilder(requireContext())
            .setTitle(R.string.parking_duration_title)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                input.floatValue(null)?.let { onDuration((it * 60000).toLong()) }
            }
            .create()
    }
}

/** The map's separate-speed control: a switch shown over the map while the route allows it. */
class MapControls(private val fragment: Fragment, private val onSeparateSpeed: (Boolean) -> Unit) {
    private var dialog: AlertDialog? = null
    private var switch: SwitchCompat? = null

    fun show() {
        // A second show while the dialog is up is ignored, so at most one switch exists at a time.
        if (dialog != null) return
        val control = SwitchCompat(fragment.requireContext())
        control.setText(R.string.separate_speed)
        control.setOnCheckedChangeListener { _, checked -> onSeparateSpeed(checked) }
        switch = control
        // The dismiss listener clears both references. After hide() or a dismissal by the user,
        // show() builds a fresh control and update() does nothing.
        dialog = ThemedAlertDialogBuilder(fragment.requireContext()).setView(control)
            .setOnDismissListener { dialog = null; switch = null }
            .show()
    }

    fun hide() {
        // The fields are cleared by the dismiss listener set in show(), not here.
        dialog?.dismiss()
    }

    /** Re-reads the switch after the state changed elsewhere, so the control repeats its value. */
    fun update() {
        // Sends the switch's current state through the same callback. It does nothing while no
        // dialog is shown.
        switch?.let { onSeparateSpeed(it.isChecked) }
    }
}

/** Whether the system restricts this app's battery use, and the request to lift it. */
class BatteryChecker(private val activity: Activity) {
    fun isOptimizationEnabled(): Boolean {
        val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isIgnoringBatteryOptimizations answers the opposite question, hence the negation.
        return !power.isIgnoringBatteryOptimizations(activity.packageName)
    }

    @SuppressLint("BatteryLife")
    fun requestDisableOptimization() {
        // The "package:" URI names this app, so the system asks about it directly.
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
        )
    }
}
