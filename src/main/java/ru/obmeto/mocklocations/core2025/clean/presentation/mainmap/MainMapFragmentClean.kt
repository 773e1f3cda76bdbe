/*
 * Builds the main map screen: it inflates a data-bound layout, routes each control to a setter on
 * the shared SetPathViewModel, then starts coroutines that push the view model's flows back into
 * the same views. Input therefore goes one way (listener to view-model call) and state comes back
 * another way (flow to collector to view), so a control usually shows what the view model accepted
 * rather than what was typed. Every collector runs under repeatOnLifecycle, which cancels it when
 * the lifecycle falls below STARTED or RESUMED and starts it again from the beginning when the
 * lifecycle returns. A fragment-scoped tutorial view model emits steps that appear as hints on
 * views, and tapping a hint either advances the tutorial or launches a wait job. Search and
 * favorites share one result launcher, and its result moves the map and can also add a route
 * point.
 */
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

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics

import extensions.setFloatText
import extensions.setLimitText
import extensions.setSliderRange
import extensions.setSliderValue
import extensions.setTextValue

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import mapsettings.MapSettingsDialog

import model.RouteSummary
import model.SpeedFormState
import model.UiFinishState

import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.SearchActivity
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.core2025.bottomnavigation.BottomNavigationFragment
import ru.obmeto.mocklocations.databinding.FragmentMainMapBinding
import ru.obmeto.mocklocations.ui.FavoritesActivity

import tutorial.SeparateTutorial
import tutorial.SeparateTutorial.SeparateStep

import util.AppDispatchers
import util.DistanceFormatter
import util.DurationFormat
import util.InputDialog
import util.MapControls
import util.MeasureFormatter
import util.ParkingDurationDialog
import util.SpeedFormatter
import util.ThemedAlertDialogBuilder
import util.bindDraggable
import util.bindLimitInput
import util.bindNumberInput
import util.bindSlider
import util.hideKeyboard
import util.showHint

import video.VideoDialogs

/**
 * Main map screen in clean architecture style.
 */
class MainMapFragmentClean : Fragment() {
    // The activity's view model, the one MapFragment and SetPathFragment share.
    internal val mapViewModel: SetPathViewModel by activityViewModel()
    /**
     * Koin's viewModel() scopes this to the fragment, unlike mapViewModel, so tutorial progress is
     * held per fragment; its stepFlow drives handleStep and its nextStep is called when a hint is
     * tapped.
     */
    internal val tutorial: SeparateTutorial by viewModel()

    /**
     * Lazy, so the dialog is first built when SpeedFormCollector writes a value into it, which is
     * after the view exists and the fragment is attached, as requireContext needs.
     */
    internal val stopTimeDialog: InputDialog by lazy { createStopTimeDialog() }
    /**
     * A separate instance from stopTimeDialog; each speed-form emission writes speedValue here and
     * stopTimeValue there.
     */
    internal val speedDialog: InputDialog by lazy { createSpeedDialog() }
    /**
     * The controls report separate-speed changes through this callback, which forwards them to the view model.
     */
    private val mapControls = MapControls(this) { enabled ->
        setSeparateSpeedMode(enabled)
    }

    /**
     * Non-null while a finish dialog is on screen; showFinishDialog returns early in that case,
     * and the dialog's dismiss listener sets this back to null.
     */
    private var finishDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself; the
        // binding is not stored in a field, and every listener and collector below captures this
        // local instead.
        val binding = DataBindingUtil.inflate<FragmentMainMapBinding>(
            inflater,
            R.layout.fragment_main_map,
            container,
            false,
        )

        // Bind everything first, then run the state collector jobs against the finished view.
        binding.stopTimeInputButton.setOnClickListener { onStopTimeInputClick(it) }
        // Reset and the two disable buttons call straight into the view model; the screen changes
        // only when the resulting state flows back through the collectors below.
        binding.resetSpeedButton.setOnClickListener { onResetSpeedClick(it) }
        binding.disableSpeedButton.setOnClickListener { onDisableSpeedClick(it) }
        binding.disableSeparateSpeedButton.setOnClickListener { onDisableSeparateSpeedClick(it) }
        // The text field and the slider below both end in setStopTime, and SpeedFormCollector
        // writes the accepted value back into both, so an edit in one control updates the other.
        bindNumberInput(binding.stopTimeInputEditText) { newTime -> setStopTimeFromInput(newTime) }
        bindSlider(binding.sliderStopTime) { sliderValue -> setStopTimeFromSlider(sliderValue) }
        binding.stopPointSettingsButton.setOnClickListener { onShowStopPointSettings(binding, it) }
        binding.applyStopPointSettingsButton.setOnClickListener { onApplyStopPointSettings(binding, it) }
        // Speed follows the same pattern as stop time: field and slider both call setSpeed, and
        // SpeedFormCollector refreshes both from speedInputValue.
        bindNumberInput(binding.speedInputEditText) { newSpeed -> setSpeedFromInput(newSpeed) }
        bindSlider(binding.sliderSpeedInput) { sliderValue -> setSpeedFromSlider(sliderValue) }
        bindSlider(binding.sliderSpeedDeviationInput) { sliderValue -> setSpeedDeviation(sliderValue) }
        // CompoundButton also calls this listener when its checked state is changed in code, so
        // when SpeedFormCollector sets isChecked to a new value, the same value is sent back
        // through setSeparateSpeedEnabled.
        binding.separateSpeedSwitch.setOnCheckedChangeListener { button, checked -> onSeparateSpeedToggled(button, checked) }
        binding.settingsButton.setOnClickListener { onOpenSettingsClick(binding, it) }
        binding.stopButton.setOnClickListener { onStopSimulationClick(it) }
        binding.searchButton.setOnClickListener { onSearchClick(it) }
        binding.helpButton.setOnClickListener { onHelpClick(it) }
        binding.favoritesButton.setOnClickListener { onFavoritesClick(it) }
        binding.clearPointsButton.setOnClickListener { onClearPointsClick(it) }
        binding.runButton.setOnClickListener { onStartButtonClick(it) }
        binding.buttonSeparateConformRoute.setOnClickListener { onEnableRoutePlayClick(it) }
        binding.buttonSeparatePlayRoute.setOnClickListener { onDisableRouteClick(it) }
        // The layout's own click binding, which went with the generated binding class.
        binding.addPointButton.setOnClickListener { mapViewModel.addPoint() }
        // Created outside every repeatOnLifecycle block so its value outlives the observer: after
        // a stop and restart, the new DragStateObserver continues from the last state rather than
        // from true.
        val lastOpen = Ref.BooleanRef()
        lastOpen.element = true
        // Drag gestures and the show and hide buttons below both end in setRouteSettingsOpen, so
        // the open state has a single owner in the view model.
        bindDraggable(
            binding.layoutDraggableContainer,
            onDragOpen = { onDragOpen() },
            onDragClose = { onDragClose() },
        )
        binding.buttonShowRouteSettings.setOnClickListener { onDragOpenClick(it) }
        binding.buttonHideRouteSettings.setOnClickListener { onDragCloseClick(it) }
        binding.resetPointsButton.setOnClickListener { onResetPointsClick(it) }
        // The four limit fields call the same view-model limit setters that the stop-point
        // settings panel uses for stop time.
        bindLimitInput(binding.editTextMinStopTimeLimit) { minStopTime -> setMinStopTimeLimit(minStopTime) }
        bindLimitInput(binding.editTextMaxStopTimeLimit) { maxStopTime -> setMaxStopTimeLimit(maxStopTime) }
        bindLimitInput(binding.editTextMinSpeedInputLimit) { minSpeed -> setMinSpeedLimit(minSpeed) }
        bindLimitInput(binding.editTextMaxSpeedInputLimit) { maxSpeed -> setMaxSpeedLimit(maxSpeed) }
        // Sets initial visibility from the current input mode before any collector starts, so the
        // first layout already matches the input mode.
        updateInputModeVisibility(binding, mapViewModel.inputMode.value)

        // collect suspends for as long as its flow is active, so each flow gets a coroutine of its
        // own; if two were collected in one block, the second could only start after the first
        // ended.
        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectRouteState(binding) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectSpeedForm(binding) }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectCommands() }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            // UI events and marker updates are collected only while the fragment is RESUMED, which
            // is a narrower window than the STARTED collectors use.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectUiEvents(binding)
            }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectMarkerUpdates(binding)
            }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectCoordinates(binding) }
        }

        lifecycleScope.launch(AppDispatchers.Main) {
            // The observer keeps the last applied open state in lastOpen, starting from true.
            repeatOnLifecycle(Lifecycle.State.STARTED) { DragStateObserver(this@MainMapFragmentClean, lastOpen, binding).observe() }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { AdsEventObserver(this@MainMapFragmentClean).observe() }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            // The finish dialog is shown only from a RESUMED collector, so a dialog is never built
            // while the fragment is merely started.
            repeatOnLifecycle(Lifecycle.State.RESUMED) { collectFinishDialog() }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectSetPathState(binding) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectSeparateSteps(binding) }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectMeasureUnit(binding) }
        }

        // Every coroutine above is launched before this return; repeatOnLifecycle holds each block
        // back until the lifecycle reaches the requested state.
        return binding.root
    }

    /**
     * Registered in a property initializer, because the activity result API requires registration
     * before the fragment is created. Search and favorites launch this one launcher, so both
     * results arrive in onSearchResult.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onSearchResult(result)
    }

    private fun onStopTimeInputClick(it: View) {
        mapViewModel.openStopTimeInput()
    }

    /**
     * The reset takes effect only in the view model; the speed field and slider update once the
     * new speed form is emitted.
     */
    private fun onResetSpeedClick(it: View) {
        mapViewModel.resetSpeed()
    }

    private fun onDisableSpeedClick(it: View) {
        mapViewModel.setSeparateSpeed(false)
    }

    private fun onDisableSeparateSpeedClick(it: View) {
        // This button sends the same setSeparateSpeed(false) call as the disable-speed button.
        mapViewModel.setSeparateSpeed(false)
    }

    /**
     * Opens the stop-point settings panel; onApplyStopPointSettings is the only path shown that
     * hides it again.
     */
    private fun onShowStopPointSettings(binding: FragmentMainMapBinding, view: View) {
        binding.layoutStopPointSettings.visibility = View.VISIBLE
    }

    /**
     * Each limit is applied only when its text parses as a Float. For example, "12.5" sets 12.5f,
     * while an empty or non-numeric field leaves that limit unchanged and sends nothing for it.
     */
    private fun onApplyStopPointSettings(binding: FragmentMainMapBinding, view: View) {
        val minTime = binding.editTextMinStopTime.text.toString().toFloatOrNull()
        if (minTime != null) {
            mapViewModel.setMinStopTimeLimit(minTime)
        }
        val maxTime = binding.editTextMaxStopTime.text.toString().toFloatOrNull()
        if (maxTime != null) {
            mapViewModel.setMaxStopTimeLimit(maxTime)
        }
        // The keyboard is dismissed before the panel is set to GONE, so it does not stay open over
        // a panel that has disappeared.
        hideKeyboard(binding.root)
        binding.layoutStopPointSettings.visibility = View.GONE
    }

    private fun onOpenSettingsClick(binding: FragmentMainMapBinding, view: View) {
        navigateToSettings(binding)
    }

    /**
     * Stop, the play-route button and onDisableRouteClick all send setSimulationRunning(false);
     * start and the conform button send true.
     */
    private fun onStopSimulationClick(it: View) {
        mapViewModel.setSimulationRunning(false)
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
        mapViewModel.clearPoints()
    }

    private fun onStartButtonClick(view: View) {
        startSimulation()
    }

    /**
     * Which of the conform, inactive and play buttons is visible depends on the path mode in
     * collectSetPathState, so only one of these start or stop handlers can be reached at a time.
     */
    private fun onEnableRoutePlayClick(it: View) {
        mapViewModel.setSimulationRunning(true)
    }

    private fun onDisableRouteClick(it: View) {
        mapViewModel.setSimulationRunning(false)
    }

    private fun onDragOpenClick(it: View) {
        mapViewModel.setRouteSettingsOpen(true)
    }

    private fun onDragCloseClick(it: View) {
        mapViewModel.setRouteSettingsOpen(false)
    }

    /**
     * Despite the button's name, this removes only the most recent point; clearPointsButton is the
     * control that clears all of them.
     */
    private fun onResetPointsClick(it: View) {
        mapViewModel.removeLastPoint()
    }

    /**
     * Shared by the settings button and the RouteReady UI event.
     */
    internal fun navigateToSettings(binding: FragmentMainMapBinding) {
        val mainNavController = findNavController()
        // When settings is already the current destination, nothing happens, so a repeated tap or
        // a second RouteReady event does not run the navigation action again from the settings
        // screen.
        if (mainNavController.currentDestination?.id == R.id.settings_Fragment) return
        mainNavController.navigate(MainMapFragmentCleanDirections.actionToSettings())
    }

    /**
     * These setters forward raw floats; any range checks against the stop-time and speed limits
     * are left to the view model.
     */
    private fun setStopTimeFromInput(newTime: Float) {
        mapViewModel.setStopTime(newTime)
    }

    private fun setStopTimeFromSlider(value: Float) {
        mapViewModel.setStopTime(value)
    }

    private fun setSpeedFromInput(newSpeed: Float) {
        mapViewModel.setSpeed(newSpeed)
    }

    private fun setSpeedFromSlider(value: Float) {
        mapViewModel.setSpeed(value)
    }

    private fun setSpeedDeviation(value: Float) {
        mapViewModel.setSpeedDeviation(value)
    }

    private fun setMinStopTimeLimit(minStopTime: Float) {
        mapViewModel.setMinStopTimeLimit(minStopTime)
    }

    private fun setMaxStopTimeLimit(maxStopTime: Float) {
        mapViewModel.setMaxStopTimeLimit(maxStopTime)
    }

    private fun setMinSpeedLimit(minSpeed: Float) {
        mapViewModel.setMinSpeedLimit(minSpeed)
    }

    private fun setMaxSpeedLimit(maxSpeed: Float) {
        mapViewModel.setMaxSpeedLimit(maxSpeed)
    }

    /**
     * Called only from the MapControls callback declared above, so separate-speed changes made on
     * the map controls reach the view model the same way as the disable buttons.
     */
    private fun setSeparateSpeedMode(enabled: Boolean) {
        mapViewModel.setSeparateSpeed(enabled)
    }

    /**
     * The show, hide and update methods are driven by CommandCollector, not by listeners in this
     * fragment.
     */
    internal fun showMapControls() {
        mapControls.show()
    }

    internal fun hideMapControls() {
        mapControls.hide()
    }

    internal fun updateMapControls() {
        mapControls.update()
    }

    private fun onSeparateSpeedToggled(compoundButton: CompoundButton, checked: Boolean) {
        mapViewModel.setSeparateSpeedEnabled(checked)
    }

    private fun onDragOpen() {
        mapViewModel.setRouteSettingsOpen(true)
    }

    private fun onDragClose() {
        mapViewModel.setRouteSettingsOpen(false)
    }

    /**
     * BottomSpeedInput shows the speed and stop-time inputs and hides the separate layouts.
     * SeparateSpeedInput shows the three separate layouts, sets speed input to GONE and stop time
     * to INVISIBLE. Any other mode hides all of them, with stop time again INVISIBLE, so it still
     * takes up its space in the layout.
     */
    internal fun updateInputModeVisibility(binding: FragmentMainMapBinding, state: SetPathViewModel.InputMode) {
        val bottomMode = state == SetPathViewModel.InputMode.BottomSpeedInput
        binding.layoutSpeedInput.visibility = if (bottomMode) View.VISIBLE else View.GONE
        binding.layoutStopTimeInput.visibility = if (bottomMode) View.VISIBLE else View.INVISIBLE

        val separateMode = state == SetPathViewModel.InputMode.SeparateSpeedInput
        binding.layoutSeparateRoute.visibility = if (separateMode) View.VISIBLE else View.GONE
        binding.layoutSeparateInfo.visibility = if (separateMode) View.VISIBLE else View.GONE
        binding.layoutSeparateSpeedOff.visibility = if (separateMode) View.VISIBLE else View.GONE
    }

    internal fun updateRouteSummary(state: RouteSummary, binding: FragmentMainMapBinding) {
        // Distance in km, time in minutes
        val distance = String.format("%.3f", state.distance / 1000)
        // The duration is converted from milliseconds to minutes, for example 90000 / 60000 = 1.5, giving
        // "1.5". String.format uses the default locale, so the decimal separator may be a comma.
        val time = String.format("%.1f", state.duration / 60000.0f)
        // The log line records the two strings exactly as formatted, so it shows the same
        // separator the user sees.
        Logger.log("distance=$distance, time=$time")
        // The format resource receives its arguments in this order: distance, formatted speed,
        // minutes.
        val summary = getString(
            R.string.route_summary_format,
            distance,
            SpeedFormatter.format(requireContext(), state.speed),
            time,
        )
        binding.textViewRouteSummary.text = summary
    }

    /**
     * requireContext throws if the fragment is not attached, so the lazy properties that call
     * these builders must first be read while it is attached.
     */
    private fun createStopTimeDialog(): InputDialog = InputDialog(requireContext())

    private fun createSpeedDialog(): InputDialog = InputDialog(requireContext())

    private fun startSimulation() {
        mapViewModel.setSimulationRunning(true)
    }

    /**
     * The favorites screen launches through the same resultLauncher, so its results are handled by
     * onSearchResult and must use the same extras.
     */
    private fun openSearch() {
        val intent = Intent(requireContext(), SearchActivity::class.java)
        resultLauncher.launch(intent)
    }

    /**
     * A member extension on Context: the receiver provides the strings and the dialog theme
     * context, while the formatters use the fragment's requireContext. The result text is built
     * before the showDialog check, so the toast and the dialog show the same text.
     */
    fun Context.showFinishDialog(uiFinishState: UiFinishState) {
        val header = this.getString(R.string.title_away_finish)
        val result = this.getString(R.string.format_away_finish_result).format(
            DurationFormat.format(uiFinishState.duration, requireContext()),
            uiFinishState.distance,
            SpeedFormatter.format(requireContext(), uiFinishState.speed),
        )
        // When showDialog is false, no dialog is shown. The result appears as a toast, and the
        // finish state is still acknowledged.
        if (!uiFinishState.showDialog) {
            // The application context is used so the toast does not depend on this fragment's
            // context.
            Toast.makeText(requireContext().applicationContext, "$header\n$result", Toast.LENGTH_LONG).show()
            mapViewModel.onFinishShown()
            return
        }

        // The parent is null because the view is handed to the dialog builder rather than attached
        // to a layout.
        val dialogView = layoutInflater.inflate(R.layout.dialog_finish_route_clean, null)
        val message = dialogView.findViewById<TextView>(R.id.dialog_message)
        val donateCheckBox = dialogView.findViewById<CheckBox>(R.id.checkbox_donate)
        message.text = result
        // This check comes after the view is inflated; when a dialog is already open, the new
        // state is dropped and the inflated view is discarded. onFinishShown then runs only when
        // the existing dialog is dismissed.
        if (finishDialog != null) return
        // OK stores the inverse of the checkbox: unchecked sends setFinishDialogEnabled(true),
        // checked sends false.
        finishDialog =
            ThemedAlertDialogBuilder(this)
                .setTitle(header)
                .setView(dialogView)
                .setPositiveButton(this.getString(R.string.ok)) { _, _ ->
                    // The dismiss listener below acknowledges the finish.
                    mapViewModel.setFinishDialogEnabled(!donateCheckBox.isChecked)
                }
                .setOnDismissListener {
                    // This runs for every kind of dismissal, including back press and outside tap, so
                    // the finish is acknowledged even without OK.
                    finishDialog = null
                    // The field is cleared before the view model is told, so a finish state
                    // emitted in response to onFinishShown can open a new dialog instead of
                    // hitting the guard above.
                    mapViewModel.onFinishShown()
                }
                .show()
    }

    /**
     * A cancelled result, a missing data intent or a missing "findlocation" extra all return
     * without changing anything.
     */
    private fun onSearchResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return
        val data = result.data ?: return
        val pin = data.getParcelableExtra<LatLng>("findlocation") ?: return
        // If the extra is absent, it defaults to false, so the location is only shown and no point
        // is added.
        val isNeedToPlaceMaker = data.getBooleanExtra("is_need_to_place_maker", false)
        // Every returned location is shown; it is also added as a point when the caller asked for a
        // marker.
        mapViewModel.showSearchResult(pin)
        if (isNeedToPlaceMaker) {
            mapViewModel.addPointAt(pin)
        }
    }

    private fun openFavorites() {
        val intent = Intent(requireContext(), FavoritesActivity::class.java)
        resultLauncher.launch(intent)
    }

    /**
     * The help button opens MapSettingsDialog.
     */
    private fun showHelpDialog() {
        MapSettingsDialog(requireContext()).show()
    }

    /**
     * Reached through the ShowStopDuration command. The stop point id is captured in the callback,
     * so the chosen duration goes to the point that raised the command.
     */
    internal fun showParkingDurationDialog(currentStopTimeInMs: Long, stopPointId: Long) {
        val dialog = ParkingDurationDialog(
            currentStopTimeInMs,
            { newStopTime ->
                applyStopDuration(stopPointId, newStopTime)
            },
        )
        // The dialog goes on the child fragment manager with a fixed tag.
        dialog.show(childFragmentManager, "ParkingDurationDialog")
    }

    private fun applyStopDuration(stopPointId: Long, duration: Long) {
        mapViewModel.setPointStopTime(stopPointId, duration)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This deactivates the map when the fragment is destroyed, not when only its view is
        // destroyed.
        mapViewModel.setMapActive(false)
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Each emitted step goes to handleStep; the collector restarts from the flow whenever the view
     * comes back to STARTED.
     */
    internal suspend fun collectSeparateSteps(binding: FragmentMainMapBinding) {
        tutorial.stepFlow().collect { handleStep(binding, it) }
    }

    // Shows the hint that belongs to the current tutorial step.
    private fun handleStep(binding: FragmentMainMapBinding, step: SeparateStep?) {
        // A null step clears nothing and shows nothing; an earlier hint is left as it is.
        if (step == null) {
            return
        }

        when (step) {
            // When a hint is tapped, its callback advances the tutorial with nextStep or launches
            // a wait job; the this passed to each callback is the fragment.
            SeparateStep.STEP_010_CHOOSE_POINT_ON_MAP -> {
                binding.imagePointMarker.showHint(
                    requireActivity(),
                    getString(R.string.hint_010_set_point_target_button),
                    hasNextHint = true
                ) {
                    onChoosePointDone(this)
                }
            }

            SeparateStep.STEP_020_ADD_POINT_BUTTON -> {
                binding.addPointButton.showHint(
                    requireActivity(),
                    getString(R.string.hint_020_add_point_button)
                ) {
                    onAddPointDone(this)
                }
            }

            // The stop-time and speed hints pass isVertical = true; the other view hints use the
            // default.
            SeparateStep.STEP_025_SET_STOP_TIME -> {
                binding.layoutStopTimeInput.showHint(
                    requireActivity(),
                    getString(R.string.hint_025_set_stop_time),
                    isVertical = true
                ) {
                    onSetStopTimeDone(this)
                }
            }

            SeparateStep.STEP_030_SET_SPEED -> {
                binding.layoutSpeedInput.showHint(
                    requireActivity(),
                    getString(R.string.hint_030_set_speed),
                    isVertical = true
                ) {
                    onSetSpeedDone(this)
                }
            }

            SeparateStep.STEP_040_RUN_BUTTON -> {
                binding.runButton.showHint(
                    requireActivity(),
                    getString(R.string.hint_040_run_button)
                ) {
                    onRunDone(this)
                }
            }

            // The bottom navigation fragment is looked up among this fragment's child fragments
            // under nav_host. If it is missing, or if it returns no tab view, no hint is shown and
            // nextStep is not called for this step.
            SeparateStep.STEP_050_CLASSIC_MODE_BUTTON -> {
                (childFragmentManager
                    .findFragmentById(R.id.nav_host) as? BottomNavigationFragment)
                    ?.getFirstTabView()
                    ?.let { classicModeView ->
                        classicModeView.showHint(
                            requireActivity(),
                            getString(R.string.hint_050_classic_button)
                        ) {
                            onClassicModeDone(this)
                        }
                    }
            }

            // The video dialog receives the fragment wrapped in MapCallbackAdapter; handleStep
            // itself calls no nextStep for this step.
            SeparateStep.STEP_300_SEPARATE_SHOW_VIDEO -> {
                VideoDialogs.show(childFragmentManager, MapCallbackAdapter(this))

            }

            // Launched on the fragment's lifecycleScope, outside repeatOnLifecycle, so the job
            // keeps running through stop and start until it finishes or the fragment is destroyed.
            // Each time this step is handled, another job is started.
            SeparateStep.STEP_301_SEPARATE_WAIT_TO_BUILD_ROUTE -> {
                lifecycleScope.launch(AppDispatchers.main()) {
                    RouteRunWaitJob(this@MainMapFragmentClean).run()
                }
            }

            SeparateStep.STEP_310_SEPARATE_CONFORM_BUTTON -> {
                binding.buttonSeparateConformRoute.showHint(
                    requireActivity(),
                    getString(R.string.hint_310_separate_conform_button)
                ) {
                    onConformRouteDone(this)
                }
            }

            SeparateStep.STEP_315_SEPARATE_WAIT_FOR_OPEN_SEPARATE_WINDOWS -> {
                // Same pattern as the route-wait step: a plain launch on the fragment's
                // lifecycleScope that starts again each time the step is handled.
                lifecycleScope.launch(AppDispatchers.main()) {
                    LoadingStateObserver(this@MainMapFragmentClean).observe()
                }
            }

            // Uses the last bottom tab where step 050 used the first; the lookup and its silent
            // no-op when nothing is found are the same.
            SeparateStep.STEP_330_SEPARATE_TRY_NEW_INTERFACE -> {
                (childFragmentManager
                    .findFragmentById(R.id.nav_host) as? BottomNavigationFragment)
                    ?.getLastTabView()
                    ?.let { newInterfaceView ->
                        newInterfaceView.showHint(
                            requireActivity(),
                            getString(R.string.hint_330_separate_try_new_interface)
                        ) {
                            onTryNewInterfaceDone(this)
                        }
                    }
            }

            // The first-point and next-point steps both point at the map marker; instead of
            // calling nextStep, their callbacks launch a wait job.
            SeparateStep.STEP_3001_SEPARATE_APP_FIRST_POINT_TO_ROUTE -> {
                binding.imagePointMarker.showHint(
                    requireActivity(),
                    getString(R.string.hint_3001_separate_app_first_point_to_route),
                    hasNextHint = true
                ) {
                    launchFirstPointToRoute(this)
                }
            }

            SeparateStep.STEP_3010_SEPARATE_APP_NEXT_POINT_TO_ROUTE -> {
                binding.imagePointMarker.showHint(
                    requireActivity(),
                    getString(R.string.hint_3010_separate_app_next_point_to_route),
                    hasNextHint = true
                ) {
                    launchNextPointToRoute(this)
                }
            }

            else -> {}
        }
    }

    /**
     * Each Done handler advances the tutorial by one step; the fragment argument is always the
     * same fragment, passed in from the hint callback.
     */
    private fun onChoosePointDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }

    private fun onAddPointDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }


    private fun onSetStopTimeDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }

    private fun onSetSpeedDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }

    private fun onRunDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }

    private fun onClassicModeDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }

    private fun onConformRouteDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }

    private fun onTryNewInterfaceDone(fragment: MainMapFragmentClean) {
        fragment.tutorial.nextStep()
    }

    /**
     * The wait job runs on the fragment's lifecycleScope, so it is cancelled when the fragment is
     * destroyed.
     */
    private fun launchFirstPointToRoute(fragment: MainMapFragmentClean) {
        fragment.lifecycleScope.launch(AppDispatchers.main()) {
            FirstPointWaitJob(fragment).run()
        }
    }

    private fun launchNextPointToRoute(fragment: MainMapFragmentClean) {
        fragment.lifecycleScope.launch(AppDispatchers.main()) {
            NextPointWaitJob(fragment).run()
        }
    }

    /**
     * Each collected value logs one analytics event, modern_measure_unit_km or
     * modern_measure_unit_mi, with an empty bundle, and then sets the input hint for those units.
     */
    internal suspend fun collectMeasureUnit(binding: FragmentMainMapBinding) {
        mapViewModel.measureUnitFlow().collect { measureUnits ->
            val unitsText = if (measureUnits.isKilometers()) "km" else "mi"
            FirebaseAnalytics.getInstance(requireContext()).logEvent("modern_measure_unit_$unitsText", Bundle())
            binding.inputLayout.hint = MeasureFormatter.format(
                requireContext(),
                measureUnits.isKilometers(),
                true
            )
        }
    }

    /**
     * Null states are skipped; a non-null state is shown as a dialog or a toast by
     * showFinishDialog.
     */
    internal suspend fun collectFinishDialog() {
        mapViewModel.finishDialogFlow().collect { dialogState ->
            if (dialogState != null) {
                requireContext().showFinishDialog(dialogState)
            }
        }
    }

    /**
     * At most one of the three route buttons is visible for any mode; a mode other than Active,
     * Inactive or Play hides all three.
     */
    internal suspend fun collectSetPathState(binding: FragmentMainMapBinding) {
        mapViewModel.setPathStateFlow().collect { pathState ->
            binding.fragmentSetPath.visibility = if (pathState.isPathVisible) View.VISIBLE else View.GONE
            binding.buttonSeparateConformRoute.visibility = if (pathState.mode() == SetPathViewModel.Mode.Active) View.VISIBLE else View.GONE
            binding.buttonInactiveSeparateConformRoute.visibility = if (pathState.mode() == SetPathViewModel.Mode.Inactive) View.VISIBLE else View.GONE
            binding.buttonSeparatePlayRoute.visibility = if (pathState.mode() == SetPathViewModel.Mode.Play) View.VISIBLE else View.GONE

            // Known distance shows the formatted distance and hides the add-points prompt; Unknown
            // does the opposite. Only these two cases are handled here.
            when (val distance = pathState.distance()) {
                is SetPathViewModel.DistanceState.Known -> {
                    binding.textViewSeparateDistanceMessage.visibility = View.VISIBLE
                    binding.textViewSeparateAddPoints.visibility = View.GONE
                    binding.textViewSeparateDistanceMessage.text = DistanceFormatter.format(
                        distance.distance(),
                        distance.isMetric,
                        distance.accuracy,
                        requireContext()
                    )
                }

                SetPathViewModel.DistanceState.Unknown -> {
                    binding.textViewSeparateDistanceMessage.visibility = View.GONE
                    binding.textViewSeparateAddPoints.visibility = View.VISIBLE
                }
            }
        }
    }
}

// Each function collects one view-model flow and hands its values to the fragment's views.
internal suspend fun MainMapFragmentClean.collectRouteState(binding: FragmentMainMapBinding) {
    // Each collector below is a FlowCollector object; its emit runs on the coroutine that called
    // collect, which is the Main dispatcher launch in onCreateView.
    mapViewModel.routeState.collect(RouteStateCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectSpeedForm(binding: FragmentMainMapBinding) {
    mapViewModel.speedFormState.collect(SpeedFormCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectCommands() {
    mapViewModel.commands.collect(CommandCollector(this))
}

internal suspend fun MainMapFragmentClean.collectUiEvents(binding: FragmentMainMapBinding) {
    mapViewModel.uiEvents.collect(UiEventCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectMarkerUpdates(binding: FragmentMainMapBinding) {
    mapViewModel.markerUpdates.collect(MarkerUpdateCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectCoordinates(binding: FragmentMainMapBinding) {
    mapViewModel.coordinates.collect(CoordinatesCollector(binding))
}

/**
 * Only inputMode is read from each RouteState, and it is sent through the same visibility method
 * that onCreateView calls before the collectors start.
 */
private class RouteStateCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: FragmentMainMapBinding,
) : FlowCollector<SetPathViewModel.RouteState> {
    override suspend fun emit(value: SetPathViewModel.RouteState) {
        fragment.updateInputModeVisibility(binding, value.inputMode)
    }
}

/**
 * Each emission rewrites the whole speed form, including texts, sliders, switch, radios and limit
 * fields, so the screen always matches the latest state.
 */
private class SpeedFormCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: FragmentMainMapBinding,
) : FlowCollector<SpeedFormState> {
    override suspend fun emit(value: SpeedFormState) {
        with(binding) {
            speedDeviationText.text = fragment.getString(R.string.text_deviation, value.speedDeviation)
            // The first access here builds the lazy dialogs.
            fragment.stopTimeDialog.setValue(value.stopTimeValue)
            fragment.speedDialog.setValue(value.speedValue)
            speedInputEditText.setFloatText(value.speedInputValue)
            stopTimeInputEditText.setFloatText(value.stopTimeInputValue)
            minSpeedText.text = value.minSpeed.toString()
            maxSpeedText.text = value.maxSpeed.toString()
            separateSpeedSwitch.isChecked = value.separateSpeedEnabled
            messageAltitudeLoadingProcess.visibility =
                if (value.altitudeLoading) View.VISIBLE else View.GONE
            messageAltitudeLoadingError.visibility =
                if (value.altitudeError) View.VISIBLE else View.GONE
            sliderSpeedDeviationInput.setSliderValue(value.speedDeviation)
            // Each slider's range is set before its value, so the value is applied against the new
            // limits; for example, limits (1, 20) are set first and then a value of 15.
            sliderStopTime.setSliderRange(value.stopTimeLimits.first, value.stopTimeLimits.second)
            sliderStopTime.setSliderValue(value.stopTimeInputValue)
            sliderSpeedInput.setSliderRange(value.speedLimits.first, value.speedLimits.second)
            sliderSpeedInput.setSliderValue(value.speedInputValue)
            stopTimeText.text = fragment.getString(R.string.text_stop_time, value.stopDuration)
            // The two radios come from a single flag, so exactly one of them is checked.
            radioCommonSpeed.isChecked = !value.separateSpeed
            radioSeparateSpeed.isChecked = value.separateSpeed
            // The limit fields show the same pairs that set the slider ranges above: first is the
            // minimum, second is the maximum.
            editTextMinStopTimeLimit.setLimitText(value.stopTimeLimits.first)
            editTextMaxStopTimeLimit.setLimitText(value.stopTimeLimits.second)
            editTextMinSpeedInputLimit.setLimitText(value.speedLimits.first)
            editTextMaxSpeedInputLimit.setLimitText(value.speedLimits.second)
            modeText.text = if (value.separateSpeed) {
                fragment.getString(R.string.disable_common_speed)
            } else {
                fragment.getString(R.string.this_is_common_speed)
            }
        }
    }
}

/**
 * Turns one-off commands from the view model into fragment calls; the when in emit covers four
 * command kinds.
 */
private class CommandCollector(
    private val fragment: MainMapFragmentClean,
) : FlowCollector<MapCommand> {
    /**
     * Each command maps to exactly one fragment call, and ShowStopDuration passes the stop time and
     * the stop point through.
     */
    override suspend fun emit(value: MapCommand) {
        when (value) {
            MapCommand.UpdateMapControls -> fragment.updateMapControls()
            MapCommand.ShowMapControls -> fragment.showMapControls()
            MapCommand.HideMapControls -> fragment.hideMapControls()
            is MapCommand.ShowStopDuration -> fragment.showParkingDurationDialog(value.currentStopTimeInMs, value.stopPointId)
        }
    }
}

/**
 * RouteBuilding only writes a log line; RouteReady navigates to settings, and the destination
 * guard in navigateToSettings stops a repeat.
 */
private class UiEventCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: FragmentMainMapBinding,
) : FlowCollector<SetPathViewModel.UiEvent> {
    override suspend fun emit(value: SetPathViewModel.UiEvent) {
        when (value) {
            SetPathViewModel.UiEvent.RouteBuilding -> Logger.log("В MainMapFragment событие UiAppState.RouteBuilding")
            SetPathViewModel.UiEvent.RouteReady -> fragment.navigateToSettings(binding)
        }
    }
}

/**
 * Each route summary replaces the summary text through updateRouteSummary.
 */
private class MarkerUpdateCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: FragmentMainMapBinding,
) : FlowCollector<RouteSummary> {
    override suspend fun emit(value: RouteSummary) {
        fragment.updateRouteSummary(value, binding)
    }
}

/**
 * Writes latitude and longitude with five decimals, for example 55.7558 becomes "55.75580".
 * String.format uses the default locale, so the decimal separator may be a comma.
 */
private class CoordinatesCollector(
    private val binding: FragmentMainMapBinding,
) : FlowCollector<LatLng> {
    override suspend fun emit(value: LatLng) {
        binding.textViewLatitude.setTextValue(
            String.format(
                "%.5f",
                value.latitude,
            ),
        )
        binding.textViewLongitude.setTextValue(
            String.format(
                "%.5f",
                value.longitude,
            ),
        )
    }
}
