/*
 * Shows a battery-optimization warning view and a dialog explaining it. onCreate builds the helper
 * objects from the host activity and logs an analytics event whose name carries the current
 * optimization state. Each onResume recomputes the warning's visibility through shouldShowWarning.
 * The dialog offers a fix, which asks the checker to disable optimization, and a checkbox that
 * writes a preference suppressing the warning and hides the view at once. The helpers are nullable
 * fields. A missing helper counts as false, except the preference, which defaults to true.
 */
package ru.obmeto.mocklocations.core2025

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import power.PowerSaverHelper
import com.google.firebase.analytics.FirebaseAnalytics
import util.BatteryChecker
import util.ThemedAlertDialogBuilder
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper
import ru.obmeto.mocklocations.core2016.SettingsStore

class BatteryOptimizationFragment : Fragment() {
    private var statusView: View? = null
    private var batteryChecker: BatteryChecker? = null
    private var powerSaverHelper: PowerSaverHelper? = null
    private var prefs: SettingsStore? = null
    private var files: Files? = null
    private var configStore: RemoteConfigHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        batteryChecker = BatteryChecker(requireActivity())
        powerSaverHelper = PowerSaverHelper(requireActivity())
        prefs = SettingsStore(requireActivity())
        files = Files(requireActivity())
        configStore = RemoteConfigHelper(requireActivity())

        // The state becomes part of the event name, for example battery_optimization_enabled_true.
        val enabled = batteryChecker?.isOptimizationEnabled() ?: false
        FirebaseAnalytics.getInstance(requireActivity()).logEvent("battery_optimization_enabled_$enabled", Bundle())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_battery_optimization, container, false)
        statusView = view.findViewById(R.id.battery_status)
        val detailsButton = view.findViewById<Button>(R.id.details_button)!!
        detailsButton.setOnClickListener { showDialog() }
        return view
    }

    // On MainActivity the mock mode decides, elsewhere the power saver state does
    private fun shouldShowWarning(): Boolean {
        // The preference defaults to true, so the warning can appear until the checkbox is ticked.
        // Both branches also require optimization to be enabled. For example, on MainActivity, a
        // status of 2 with optimization on gives true, while a status of 3 gives false. A null
        // helper makes its check false.
        return (prefs?.getBoolean("show_message_about_disable_battery_saver", true) ?: true) &&
                (if (activity?.javaClass?.simpleName == "MainActivity")
                    (files?.getStatus() == 2 || files?.getStatus() == 4) &&
                            batteryChecker?.isOptimizationEnabled() ?: false
                else
                    ((powerSaverHelper?.isPowerSaverOn() ?: false) || (powerSaverHelper?.isBackgroundRestricted() ?: false)) &&
                            batteryChecker?.isOptimizationEnabled() ?: false)
    }

    private fun showDialog() {
        val view: View = View.inflate(requireContext(), R.layout.layout_checkbox, null)
        val checkbox = view.findViewById<CheckBox>(R.id.dontaskagain)!!
        // The preference is written on each toggle, before any button is pressed, so it persists
        // even if the dialog is cancelled. Ticking stores false and hides the warning; unticking
        // restores both.
        checkbox.setOnCheckedChangeListener {
                compoundButton: CompoundButton,
                isChecked: Boolean ->
            prefs?.putBoolean("show_message_about_disable_battery_saver", !isChecked)
            setStatusVisible(!isChecked)
        }

        val builder: AlertDialog.Builder = ThemedAlertDialogBuilder(requireContext())
        builder.setTitle(getString(R.string.battery_optimization))
        builder.setMessage(getString(R.string.battery_optimization_text))
        builder.setView(view)
        // The status view is not updated here; it is recomputed on the next onResume.
        builder.setPositiveButton(requireContext().resources.getString(R.string.fix_it)) { _: DialogInterface?, _: Int ->
            batteryChecker?.requestDisableOptimization()
            FirebaseAnalytics.getInstance(requireActivity())
                .logEvent("battery_optimization_result_fix", Bundle())
        }
        builder.setNegativeButton(requireContext().resources.getString(android.R.string.cancel)) { _: DialogInterface?, _: Int ->
            FirebaseAnalytics.getInstance(requireActivity())
                .logEvent("battery_optimization_result_cancel", Bundle())
            // The checkbox is read at the moment Cancel is clicked, so this event is logged only
            // when the dialog is cancelled while ticked.
            if (checkbox.isChecked)
                FirebaseAnalytics.getInstance(requireActivity())
                    .logEvent("battery_optimization_cancel_dont_show", Bundle())
        }
        builder.show()

        // Logged after show() returns, once for each time the dialog is opened.
        FirebaseAnalytics.getInstance(requireActivity())
            .logEvent("battery_optimization_event_details", Bundle())
    }

    private fun setStatusVisible(visible: Boolean) {
        statusView?.apply {
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        // Recomputed on every resume so that changes made elsewhere, to the preference or the
        // power state, are reflected.
        setStatusVisible(shouldShowWarning())
    }
}
