package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import video.VideoDialogs
import util.AppDispatchers
import util.DistanceFormatter
import util.MeasureFormatter
import util.showHint
import kotlinx.coroutines.launch
import binding.MainMapBinding
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2025.bottomnavigation.BottomNavigationFragment
import tutorial.SeparateTutorial.SeparateStep

class MainMapFragmentClean : Fragment() {

    /**
     * Suspends for as long as the step flow keeps emitting, and handles each step in emission
     * order.
     */
    private suspend fun collectSeparateSteps(binding: MainMapBinding) {
        val flow = getSettingsStoreBridge(this).stepFlow()
        flow.collect { handleStep(binding, it) }
    }

    // Shows the hint that belongs to the current tutorial step.
    private fun handleStep(binding: MainMapBinding, step: SeparateStep?) {
        // A null step shows nothing and leaves the tutorial where it is.
        if (step == null) {
            return
        }

        // Steps not listed here fall into an empty branch and are ignored by this fragment.
        when (step) {
            SeparateStep.STEP_010_CHOOSE_POINT_ON_MAP -> {
                binding.imagePointMarker.showHint(
                    requireActivity(),
                    getString(R.string.hint_010_set_point_target_button),
                    hasNextHint = true
                ) {
                    // Finishing a hint advances the stored step. The step flow then emits the next
                    // step and handleStep shows its hint, so each dismissal moves the tutorial
                    // forward by one.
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

            // The hint appears only when nav_host holds a BottomNavigationFragment with a first
            // tab view. Otherwise nothing is shown and nextStep is never called, so the tutorial
            // stays on this step.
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

            // This branch does not advance the step itself; the dialog reports back through
            // MapCallbackAdapter.
            SeparateStep.STEP_300_SEPARATE_SHOW_VIDEO -> {
                VideoDialogs.show(childFragmentManager, MapCallbackAdapter(this))

            }

            // This step shows no hint and does not call nextStep here. The launched job lives on
            // the fragment's lifecycleScope and is cancelled when the fragment is destroyed.
            SeparateStep.STEP_301_SEPARATE_WAIT_TO_BUILD_ROUTE -> {
                lifecycleScope.launch(AppDispatchers.main()) {
                    BooleanValueCollectJob(this@MainMapFragmentClean)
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
                lifecycleScope.launch(AppDispatchers.main()) {
                    LoadingStateObserver(this@MainMapFragmentClean)
                }
            }

            // Same rule as the classic-mode step: with no BottomNavigationFragment or no last tab
            // view, no hint is shown and the step does not advance.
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

            // Dismissing this hint starts a collector job instead of calling nextStep directly.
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
     * Every on...Done helper only advances the tutorial by one step.
     */
    private fun onChoosePointDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }

    private fun onAddPointDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }


    private fun onSetStopTimeDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }

    private fun onSetSpeedDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }

    private fun onRunDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }

    private fun onClassicModeDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }

    private fun onConformRouteDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }

    private fun onTryNewInterfaceDone(fragment: MainMapFragmentClean) {
        getSettingsStoreBridge(fragment).nextStep()
    }

    private fun launchFirstPointToRoute(fragment: MainMapFragmentClean) {
        fragment.lifecycleScope.launch(AppDispatchers.main()) {
            MapStateCollectJob(fragment)
        }
    }

    private fun launchNextPointToRoute(fragment: MainMapFragmentClean) {
        fragment.lifecycleScope.launch(AppDispatchers.main()) {
            IntValueCollectJob(fragment)
        }
    }

    private suspend fun collectMeasureUnit(binding: MainMapBinding) {
        // Runs once per emitted unit, so every emission logs an event ("modern_measure_unit_km" or
        // "modern_measure_unit_mi") and rewrites the input hint, even when the unit repeats.
        getViewModelBridge(this).measureUnitFlow().collect { measureUnits ->
            val unitsText = if (measureUnits.isKilometers()) "km" else "mi"
            FirebaseAnalytics.getInstance(requireContext()).logEvent("modern_measure_unit_$unitsText", Bundle())
            binding.inputLayout.hint = MeasureFormatter.format(
                requireContext(),
                measureUnits.isKilometers(),
                true
            )
        }
    }

    private suspend fun collectFinishDialog() {
        // A null state shows no dialog, and nothing already shown is dismissed here.
        getViewModelBridge(this).finishDialogFlow().collect { dialogState ->
            if (dialogState != null) {
                showFinishDialog(requireContext(), dialogState)
            }
        }
    }

    private suspend fun collectSetPathState(binding: MainMapBinding) {
        getViewModelBridge(this).setPathStateFlow().collect { pathState ->
            binding.fragmentSetPath.visibility = if (pathState.isPathVisible) View.VISIBLE else View.GONE
            // The three route buttons are keyed to mode, so at most one is visible. A mode other
            // than Active, Inactive or Play hides all three.
            binding.buttonSeparateConformRoute.visibility = if (pathState.mode() == SetPathViewModel.Mode.Active) View.VISIBLE else View.GONE
            binding.buttonInactiveSeparateConformRoute.visibility = if (pathState.mode() == SetPathViewModel.Mode.Inactive) View.VISIBLE else View.GONE
            binding.buttonSeparatePlayRoute.visibility = if (pathState.mode() == SetPathViewModel.Mode.Play) View.VISIBLE else View.GONE

            when (val distance = pathState.distance()) {
                is SetPathViewModel.DistanceState.Known -> {
                    // The distance text and the add-points prompt are mutually exclusive: a known
                    // distance shows the text, and an unknown one shows the prompt.
                    binding.textViewSeparateDistanceMessage.visibility = View.VISIBLE
                    binding.textViewSeparateAddPoints.visibility = View.GONE
                    binding.textViewSeparateDistanceMessage.text = DistanceFormatter.format(
                        distance.distance(),
                        if (distance.isMetric) true else false,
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
