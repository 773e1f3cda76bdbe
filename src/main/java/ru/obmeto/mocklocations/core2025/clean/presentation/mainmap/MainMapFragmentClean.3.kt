package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import ck.SettingsStore

import com.google.android.gms.maps.model.LatLng

import ek.RouteSummaryState
import ek.UiFinishState

import hk.AppDispatchers
import hk.DurationFormat
import hk.InputDialog
import hk.MapControls
import hk.ParkingDurationDialog
import hk.SpeedFormatter
import hk.bindDraggable
import hk.bindLimitInput
import hk.bindNumberInput
import hk.bindSlider
import hk.hideKeyboard

import kotlinx.coroutines.launch

import lk.MapSettingsDialog

import org.koin.androidx.viewmodel.ext.android.viewModel

import pk.FragmentMainMapBinding

import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.SearchActivity
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.ui.FavoritesActivity

/**
 * Main map screen in clean architecture style.
 */
class MainMapFragmentClean : Fragment() {
    private val mapViewModel: SetPathViewModel by viewModel()
    private val settingsStore: SettingsStore by viewModel()

    /**
     * These are created lazily because requireContext() needs the fragment to be attached, which
     * is not yet true at construction.
     */
    private val stopTimeDialog: InputDialog by lazy { createStopTimeDialog() }
    private val speedDialog: InputDialog by lazy { createSpeedDialog() }
    /**
     * The controls report separate-speed changes through this callback, which forwards them to U0.
     */
    private val mapControls = MapControls(this) { enabled ->
        setSeparateSpeedMode(enabled)
    }

    private var finishDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = DataBindingUtil.inflate<FragmentMainMapBinding>(
            inflater,
            R.layout.fragment_main_map,
            container,
            false,
        )

        // Bind everything first, then run the state collector jobs against the finished view.
        binding.b.setOnClickListener { onStopTimeInputClick(it) }
        binding.f.setOnClickListener { onResetSpeedClick(it) }
        binding.i0.setOnClickListener { onDisableSpeedClick(it) }
        binding.o.setOnClickListener { onDisableSeparateSpeedClick(it) }
        bindNumberInput(binding.q0) { newTime -> setStopTimeSlider(newTime) }
        bindSlider(binding.l0) { sliderValue -> setStopTimeValue(sliderValue) }
        binding.o0.setOnClickListener { onShowStopPointSettings(binding, it) }
        binding.e.setOnClickListener { onApplyStopPointSettings(binding, it) }
        bindNumberInput(binding.m0) { newSpeed -> setSpeedFromSlider(newSpeed) }
        bindSlider(binding.k0) { sliderValue -> setSpeedValue(sliderValue) }
        bindSlider(binding.j0) { sliderValue -> setSpeedDeviation(sliderValue) }
        binding.a0.setOnCheckedChangeListener { button, checked -> onSeparateSpeedToggled(button, checked) }
        binding.n0.setOnClickListener { onOpenSettingsClick(binding, it) }
        binding.d.setOnClickListener { onStopSimulationClick(it) }
        binding.m.setOnClickListener { onSearchClick(it) }
        binding.k.setOnClickListener { onHelpClick(it) }
        binding.g.setOnClickListener { onFavoritesClick(it) }
        binding.l.setOnClickListener { onClearPointsClick(it) }
        binding.n.setOnClickListener { onStartButtonClick(it) }
        binding.e0.setOnClickListener { onEnableRoutePlayClick(it) }
        binding.f0.setOnClickListener { onDisableRouteClick(it) }
        var isDragEnabled: Boolean = true
        bindDraggable(
            binding.I,
            onDragOpen = { onDragOpen() },
            onDragClose = { onDragClose() },
        )
        binding.p.setOnClickListener { onDragOpenClick(it) }
        binding.h.setOnClickListener { onDragCloseClick(it) }
        binding.j.setOnClickListener { onResetPointsClick(it) }
        bindLimitInput(binding.w) { minStopTime -> setMinStopTimeLimit(minStopTime) }
        bindLimitInput(binding.u) { maxStopTime -> setMaxStopTimeLimit(maxStopTime) }
        bindLimitInput(binding.v) { minSpeed -> setMinSpeedLimit(minSpeed) }
        bindLimitInput(binding.t) { maxSpeed -> setMaxSpeedLimit(maxSpeed) }
        // Sets initial visibility from the current D0 value before any collector starts, so the
        // first layout already matches the input mode.
        updateInputModeVisibility(binding, mapViewModel.D0.value)

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { CollectRouteStateJob(this@MainMapFragmentClean, binding) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { CollectSpeedFormJob(this@MainMapFragmentClean, binding) }
        }

        // These collectors use the fragment's lifecycle rather than the view's. repeatOnLifecycle
        // still cancels them whenever the fragment drops below STARTED and restarts them on
        // return.
        lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { CollectCommandJob(this@MainMapFragmentClean) }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            // This runs only while the fragment is resumed. The block is cancelled on pause and
            // relaunched on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                CollectUiEventJob(this@MainMapFragmentClean, binding)
            }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                CollectMarkerUpdateJob(this@MainMapFragmentClean, binding)
            }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { CollectCoordinatesJob(this@MainMapFragmentClean, binding) }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            // isDragEnabled is read once here, so the observer gets true; the local is not changed
            // afterwards.
            repeatOnLifecycle(Lifecycle.State.STARTED) { RouteStateObserver(this@MainMapFragmentClean, isDragEnabled, binding) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { AdsEventObserver(this@MainMapFragmentClean) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.RESUMED) { CollectFinishJob(this@MainMapFragmentClean, binding) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { CollectSimulationJob(this@MainMapFragmentClean, binding) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { CollectSearchJob(this@MainMapFragmentClean) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { CollectLocationJob(this@MainMapFragmentClean, binding) }
        }

        return binding.root
    }

    /**
     * The launcher is registered as a property initializer, so registration happens during
     * construction, before the fragment reaches CREATED. Search and favorites share it, so both
     * results arrive in onSearchResult.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onSearchResult(result)
    }

    private fun onStopTimeInputClick(it: View) {
        mapViewModel.g0()
    }

    private fun onResetSpeedClick(it: View) {
        mapViewModel.m0()
    }

    private fun onDisableSpeedClick(it: View) {
        mapViewModel.j1(false)
    }

    private fun onDisableSeparateSpeedClick(it: View) {
        // This button sends the same j1(false) call as the disable-speed button.
        mapViewModel.j1(false)
    }

    private fun onShowStopPointSettings(binding: FragmentMainMapBinding, view: View) {
        binding.p0.visibility = View.VISIBLE
    }

    private fun onApplyStopPointSettings(binding: FragmentMainMapBinding, view: View) {
        // Empty or non-numeric text gives null and leaves that limit unchanged. Minimum and
        // maximum are applied independently, so one can change without the other.
        val minTime = binding.r.text.toString().toFloatOrNull()
        if (minTime != null) {
            mapViewModel.o1(minTime.toFloat())
        }
        val maxTime = binding.s.text.toString().toFloatOrNull()
        if (maxTime != null) {
            mapViewModel.p1(maxTime.toFloat())
        }
        hideKeyboard(binding.root)
        binding.p0.visibility = View.GONE
    }

    private fun onOpenSettingsClick(binding: FragmentMainMapBinding, view: View) {
        navigateToRoutes(binding)
    }

    private fun onStopSimulationClick(it: View) {
        mapViewModel.n0()
    }

    private fun onSearchClick(it: View) {
        openSearch()
    }

    private fun onHelpClick(it: View) {
        showHelpDialog()
    }

    private fun onFavoritesClick(it: View) {
        openFavorites()
    }

    private fun onClearPointsClick(it: View) {
        mapViewModel.V0()
    }

    private fun onStartButtonClick(view: View) {
        startSimulation()
    }

    private fun onEnableRoutePlayClick(it: View) {
        mapViewModel.v1(true)
    }

    private fun onDisableRouteClick(it: View) {
        mapViewModel.v1(false)
    }

    private fun onDragOpenClick(it: View) {
        mapViewModel.m1(true)
    }

    private fun onDragCloseClick(it: View) {
        mapViewModel.m1(false)
    }

    private fun onResetPointsClick(it: View) {
        mapViewModel.L0()
    }

    private fun navigateToRoutes(binding: FragmentMainMapBinding) {
        val mainNavController = findNavController()
        // This skips navigation when settings is already on top, so a repeated tap does not fire
        // the action again from the settings destination.
        if (mainNavController.currentDestination?.id == R.id.settings_Fragment) return
        mainNavController.navigate(MainMapFragmentCleanDirections.actionToSettings())
    }

    private fun setStopTimeSlider(newTime: Float) {
        mapViewModel.C1(newTime)
    }

    private fun setStopTimeValue(value: Float) {
        mapViewModel.C1(value)
    }

    private fun setSpeedFromSlider(newSpeed: Float) {
        mapViewModel.y1(newSpeed)
    }

    private fun setSpeedValue(value: Float) {
        mapViewModel.y1(value)
    }

    private fun setSpeedDeviation(value: Float) {
        mapViewModel.z1(value)
    }

    private fun setMinStopTimeLimit(minStopTime: Float) {
        mapViewModel.x1(minStopTime)
    }

    private fun setMaxStopTimeLimit(maxStopTime: Float) {
        mapViewModel.u1(maxStopTime)
    }

    private fun setMinSpeedLimit(minSpeed: Float) {
        mapViewModel.w1(minSpeed)
    }

    private fun setMaxSpeedLimit(maxSpeed: Float) {
        mapViewModel.t1(maxSpeed)
    }

    private fun setSeparateSpeedMode(enabled: Boolean) {
        mapViewModel.U0(enabled)
    }

    private fun showMapControls() {
        mapControls.show()
    }

    private fun hideMapControls() {
        mapControls.hide()
    }

    private fun updateMapControls() {
        mapControls.update()
    }

    private fun onSeparateSpeedToggled(compoundButton: CompoundButton, checked: Boolean) {
        mapViewModel.s1(checked)
    }

    private fun onDragOpen() {
        mapViewModel.m1(true)
    }

    private fun onDragClose() {
        mapViewModel.m1(false)
    }

    private fun updateInputModeVisibility(binding: FragmentMainMapBinding, state: SetPathViewModel.InputMode) {
        // At most one of the two groups is shown. Any other mode hides both.
        val bottomMode = state == SetPathViewModel.InputMode.BottomSpeedInput
        binding.H.visibility = if (bottomMode) View.VISIBLE else View.GONE
        // D becomes INVISIBLE rather than GONE, so it keeps its layout space while H collapses.
        binding.D.visibility = if (bottomMode) View.VISIBLE else View.INVISIBLE

        val separateMode = state == SetPathViewModel.InputMode.SeparateSpeedInput
        binding.N.visibility = if (separateMode) View.VISIBLE else View.GONE
        binding.Q.visibility = if (separateMode) View.VISIBLE else View.GONE
        binding.R.visibility = if (separateMode) View.VISIBLE else View.GONE
    }

    private fun updateRouteSummary(state: RouteSummaryState, binding: FragmentMainMapBinding) {
        // Distance in km, time in minutes
        val distance = String.format("%.3f", state.a() / 1000)
        // b() is converted from milliseconds to minutes, for example 90000 / 60000 = 1.5, giving
        // "1.5". String.format uses the default locale, so the decimal separator may be a comma.
        val time = String.format("%.1f", state.b() / 60000.0f)
        Logger.log("distance=$distance, time=$time")
        val summary = getString(
            R.string.route_summary_format,
            distance,
            SpeedFormatter.format(requireContext(), state.c()),
            time,
        )
        binding.t0.text = summary
    }

    private fun createStopTimeDialog(): InputDialog = InputDialog(requireContext())

    private fun createSpeedDialog(): InputDialog = InputDialog(requireContext())

    private fun startSimulation() {
        mapViewModel.i1(true)
    }

    private fun openSearch() {
        val intent = Intent(requireContext(), SearchActivity::class.java)
        resultLauncher.launch(intent)
    }

    /**
     * The title and result strings come from the receiver context, while the duration and speed
     * formatting use requireContext().
     */
    fun Context.showFinishDialog(uiFinishState: UiFinishState) {
        val header = this.getString(R.string.title_away_finish)
        val result = this.getString(R.string.format_away_finish_result).format(
            DurationFormat.format(uiFinishState.b(), requireContext()),
            uiFinishState.a(),
            SpeedFormatter.format(requireContext(), uiFinishState.c()),
        )
        // When d() is false, no dialog is shown. The result appears as a toast, and Z0 is still
        // called so the finish state is acknowledged.
        if (!uiFinishState.d()) {
            // The application context lets the toast outlive this fragment's context.
            Toast.makeText(requireContext().applicationContext, "$header\n$result", Toast.LENGTH_LONG).show()
            mapViewModel.Z0()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_finish_route_clean, null)
        val message = dialogView.findViewById<View>(R.id.dialog_message) as TextView
        val donateCheckBox = dialogView.findViewById<View>(R.id.checkbox_donate) as CheckBox
        message.text = result
        // Only one finish dialog exists at a time. The field is cleared in the dismiss listener,
        // which allows the next finish to show a new one.
        if (finishDialog != null) return
        finishDialog =
            s1.b_2(this)
                .setTitle(header)
                .setView(dialogView)
                .setPositiveButton(this.getString(R.string.ok)) { _, _ ->
                    mapViewModel.b1(!donateCheckBox.isChecked)
                    mapViewModel.Z0()
                }
                .setOnDismissListener {
                    // This runs for every kind of dismissal, including back press and outside tap.
                    // Z0 is therefore reached even without OK.
                    finishDialog = null
                    mapViewModel.Z0()
                }
                .show()
    }

    private fun onSearchResult(result: ActivityResult) {
        // A cancelled result, missing data or a missing "findlocation" extra is ignored without
        // any message.
        if (result.resultCode != Activity.RESULT_OK) return
        val data = result.data ?: return
        val pin = data.getParcelableExtra<LatLng>("findlocation") ?: return
        val isNeedToPlaceMaker = data.getBooleanExtra("is_need_to_place_maker", false)
        // J0 receives every returned location. e0 also receives it, but only when the caller asked
        // for a marker.
        mapViewModel.J0(pin)
        if (isNeedToPlaceMaker) {
            mapViewModel.e0(pin)
        }
    }

    private fun openFavorites() {
        val intent = Intent(requireContext(), FavoritesActivity::class.java)
        resultLauncher.launch(intent)
    }

    private fun showHelpDialog() {
        val mapSettingsDialog = MapSettingsDialog(requireContext())
        mapSettingsDialog.show()
    }

    private fun showParkingDurationDialog(currentStopTimeInMs: Long, stopPointId: Long) {
        val dialog = ParkingDurationDialog(
            currentStopTimeInMs,
            { newStopTime ->
                applyStopDuration(stopPointId, newStopTime)
            },
        )
        // The dialog is attached to childFragmentManager under a fixed tag, so it is tied to this
        // fragment's lifecycle.
        dialog.show(childFragmentManager, "ParkingDurationDialog")
    }

    private fun applyStopDuration(stopPointId: Long, duration: Long) {
        mapViewModel.j0(stopPointId, duration)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This sends d1(false) when the fragment is destroyed, not when only its view is
        // destroyed.
        mapViewModel.d1(false)
    }

    override fun onResume() {
        super.onResume()
    }
}
