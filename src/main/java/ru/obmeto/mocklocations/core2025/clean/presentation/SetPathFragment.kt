/*
 * Lets the user edit route parameters and mirrors the shared SetPathViewModel state back into the
 * form fields. Button clicks read the speed and altitude fields and submit them through
 * applyRouteParams, while the two parking fields push each float change to the view model as it
 * happens. Path state is collected while the view is STARTED and rewrites the fields; trip info
 * and tutorial button events are collected only while RESUMED. All collectors run in the view
 * lifecycle scope and capture this view's binding, so they end with the view and never touch a
 * stale one.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import ru.obmeto.mocklocations.databinding.FragmentSetPathBinding
import kotlinx.coroutines.launch
import model.PathState
import model.TripInfo
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.core2025.clean.presentation.mainmap.SetPathViewModel
import tutorial.Tutorial.ButtonEvent
import util.AppDispatchers
import util.TripInfoFormatter
import util.floatValue
import util.onFloatChanged
import util.setFloat
import util.showError
import viewmodel.EventViewModel

class SetPathFragment : Fragment() {

    /**
     * Both view models are scoped to the activity, so their state is shared with anything else
     * that uses them there. Koin makes them (the androidx default factory cannot).
     */
    private val pathViewModel: SetPathViewModel by activityViewModel()
    private val eventViewModel: EventViewModel by activityViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DataBindingUtil.inflate<FragmentSetPathBinding>(
            inflater, R.layout.fragment_set_path, container, false
        )

        // The listener reads isChecked after the click has toggled it, so the view model receives
        // the new value; applyPathState later sets isChecked from state, which does not fire this
        // click listener.
        binding.checkBox.setOnClickListener { onAltitudeAutoClicked(binding) }

        binding.buttonAddPoint.setOnClickListener { onAddPointClicked(binding) }
        binding.buttonStartService.setOnClickListener { onRunRouteClicked(binding) }

        // View → ViewModel
        binding.editTextParkingInStartPoint.onFloatChanged { updateParkingInStartPoint(it) }
        binding.editTextParkingInEndPoint.onFloatChanged { updateParkingInEndPoint(it) }

        // Подписка на состояние UI
        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()) {
            // Because pathState exposes a current value, each time the lifecycle re-enters STARTED
            // the collector gets that value again and the fields are refilled after the screen
            // returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pathViewModel.pathState.collect { state ->
                    applyPathState(binding, state)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()) {
            // Trip info and button events run only while RESUMED, so the summary text and error
            // popups are not updated while the fragment is paused.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pathViewModel.tripInfo.collect { info ->
                    applyTripInfo(binding, info)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()) {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                eventViewModel.buttonEvents.collect { event ->
                    handleButtonEvent(binding, event)
                }
            }
        }

        return binding.root
    }

    private fun onAltitudeAutoClicked(binding: FragmentSetPathBinding) {
        val checked = binding.checkBox.isChecked
        Logger.log("Checked = $checked")
        pathViewModel.setAltitudeAuto(checked)
    }

    private fun onAddPointClicked(binding: FragmentSetPathBinding) {
        submitRouteParams(binding, parking = false)
    }

    private fun onRunRouteClicked(binding: FragmentSetPathBinding) {
        submitRouteParams(binding, parking = true)
    }

    private fun submitRouteParams(binding: FragmentSetPathBinding, parking: Boolean) {
        // Inputs are disabled before the values are read; nothing in this fragment enables them
        // again, so that is left to the view model's state.
        pathViewModel.setInputsEnabled(false)

        val speed = binding.editTextInputSpeed.floatValue(null)
        val speedDeviation = binding.editTextSpeedDeviationInKm.floatValue(null)
        val altitude = binding.editTextAltitude.floatValue(null)
        val altitudeDeviation = binding.editTextAltitudeDeviation.floatValue(null)

        pathViewModel.applyRouteParams(
            parking = parking,
            speed = speed,
            speedDeviation = speedDeviation,
            parkingInStart = null,
            parkingInEnd = null,
            altitude = altitude,
            altitudeDeviation = altitudeDeviation
        )
    }

    /**
     * Edits made while the start parking is locked are dropped, so the 0 that applyPathState
     * writes into the locked field cannot overwrite the stored start speed.
     */
    private fun updateParkingInStartPoint(value: Float) {
        Logger.log("update!!!!!!!!!")
        if (pathViewModel.pathState.value.isParkingStartLocked) return
        pathViewModel.setParkingInStart(value)
    }

    private fun updateParkingInEndPoint(value: Float) {
        Logger.log("update in editTextParkingInEndPoint = $value")
        pathViewModel.setParkingInEnd(value)
    }

    private fun applyPathState(binding: FragmentSetPathBinding, state: PathState) {
        binding.editTextInputSpeed.setFloat(state.speed)
        binding.editTextSpeedDeviationInKm.setFloat(state.speedDeviation)
        // The start parking field is not set here; which value it shows depends on the
        // parking-start mode handled below.
        binding.editTextParkingInEndPoint.setFloat(state.parkingInEnd)
        binding.editTextAltitude.setFloat(state.altitude)
        binding.editTextAltitudeDeviation.setFloat(state.altitudeDeviation)

        binding.tableRowLoadingAltitude.visibility =
            if (state.isLoadingAltitude) View.VISIBLE else View.GONE
        binding.tableRowErrorLoadingAltitude.visibility =
            if (state.isAltitudeError) View.VISIBLE else View.GONE

        binding.checkBox.isChecked = state.useAltitude

        // The three mode checks are independent, so if more than one flag were true the later
        // branch would win, locked last. Idle hides rows 5, 6, 9 and 10; active shows them; locked
        // also shows them but disables the field and shows 0. A null start speed is shown as 0.
        if (state.isParkingStartIdle) {
            binding.editTextParkingInStartPoint.isEnabled = true
            setRowsVisibility(binding, visible = false)
            binding.editTextParkingInStartPoint.setFloat(state.parkingStartSpeed ?: 0f)
        }
        if (state.isParkingStartActive) {
            binding.editTextParkingInStartPoint.isEnabled = true
            setRowsVisibility(binding, visible = true)
            binding.editTextParkingInStartPoint.setFloat(state.parkingStartSpeed ?: 0f)
        }
        if (state.isParkingStartLocked) {
            binding.editTextParkingInStartPoint.isEnabled = false
            setRowsVisibility(binding, visible = true)
            binding.editTextParkingInStartPoint.setFloat(0f)
        }
    }

    private fun applyTripInfo(binding: FragmentSetPathBinding, info: TripInfo) {
        // Duration is converted from milliseconds to fractional minutes, e.g. 90000 ms gives 1.5.
        val formatted = TripInfoFormatter.format(
            distanceM = info.distance,
            paused = info.isPaused,
            minutes = info.durationMillis / 60000f,
            context = requireContext()
        )
        binding.textTripInfo.text = formatted
    }

    /**
     * The event is nullable; null and any other tutorial step fall to the empty else branch and
     * change nothing.
     */
    private fun handleButtonEvent(binding: FragmentSetPathBinding, event: ButtonEvent?) {
        when (event) {
            // The error is anchored to the add-point button, and its action button reports the
            // dismissal to the shared event view model.
            ButtonEvent.STEP_320_SEPARATE_ADD_POINT_BUTTON -> {
                binding.buttonAddPoint.showError(
                    requireActivity(),
                    getString(R.string.fill_all_fields),
                    onActionButtonClick = { dismissAddPointError() }
                )
            }

            // Same pattern for the run-route button, with the longer hint about adding points.
            ButtonEvent.STEP_325_SEPARATE_RUN_ROUTE_BUTTON -> {
                binding.buttonStartService.showError(
                    requireActivity(),
                    getString(R.string.fill_all_fields_and_add_two_or_more_browna_if_no_just_add_one_and_duplicate),
                    onActionButtonClick = { dismissRunRouteError() }
                )
            }

            else -> {}
        }
    }

    private fun dismissAddPointError() {
        eventViewModel.dismissError()
    }

    private fun dismissRunRouteError() {
        eventViewModel.dismissError()
    }

    /**
     * One flag drives all four rows together, so they are always shown or hidden as a group.
     */
    private fun setRowsVisibility(binding: FragmentSetPathBinding, visible: Boolean) {
        binding.tableRow5.visibility = if (visible) View.VISIBLE else View.GONE
        binding.tableRow6.visibility = if (visible) View.VISIBLE else View.GONE
        binding.tableRow9.visibility = if (visible) View.VISIBLE else View.GONE
        binding.tableRow10.visibility = if (visible) View.VISIBLE else View.GONE
    }

}
