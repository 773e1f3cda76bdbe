package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import android.view.View
import com.google.android.gms.maps.model.LatLng
import model.RouteSummary
import model.SpeedFormState
import extensions.setFloatText
import extensions.setLimitText
import extensions.setSliderRange
import extensions.setSliderValue
import extensions.setTextValue
import kotlinx.coroutines.flow.FlowCollector
import databinding.MainMapBinding
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.Logger

// Each function collects one view-model flow and hands its values to the fragment's views.
internal suspend fun MainMapFragmentClean.collectRouteState(binding: MainMapBinding) {
    mapViewModel.routeState.collect(MapStateCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectSpeedForm(binding: MainMapBinding) {
    mapViewModel.speedFormState.collect(SpeedFormCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectCommands() {
    mapViewModel.commands.collect(CommandCollector(this))
}

internal suspend fun MainMapFragmentClean.collectUiEvents(binding: MainMapBinding) {
    mapViewModel.uiEvents.collect(UiEventCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectMarkerUpdates(binding: MainMapBinding) {
    mapViewModel.markerUpdates.collect(MarkerUpdateCollector(this, binding))
}

internal suspend fun MainMapFragmentClean.collectCoordinates(binding: MainMapBinding) {
    mapViewModel.coordinates.collect(CoordinatesCollector(binding))
}

private class MapStateCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: MainMapBinding,
) : FlowCollector<SetPathViewModel.RouteState> {
    /**
     * Every route state is forwarded unchanged and the fragment decides the input mode.
     */
    override suspend fun emit(value: SetPathViewModel.RouteState) {
        fragment.applyInputModeBridge(binding, value)
    }
}

private class SpeedFormCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: MainMapBinding,
) : FlowCollector<SpeedFormState> {
    override suspend fun emit(value: SpeedFormState) {
        with(binding) {
            speedDeviationText.text = fragment.getString(R.string.text_deviation, value.speedDeviation)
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
            // Keep the range before the value for both sliders, so each value is applied against
            // the new limits rather than the previous ones.
            sliderStopTime.setSliderRange(value.stopTimeLimits.first, value.stopTimeLimits.second)
            sliderStopTime.setSliderValue(value.stopTimeInputValue)
            sliderSpeedInput.setSliderRange(value.speedLimits.first, value.speedLimits.second)
            sliderSpeedInput.setSliderValue(value.speedInputValue)
            stopTimeText.text = fragment.getString(R.string.text_stop_time, value.stopDuration)
            // Both radio buttons come from the same flag, so exactly one is always checked. The
            // flag is separateSpeed, not separateSpeedEnabled, which drives the switch.
            radioCommonSpeed.isChecked = !value.separateSpeed
            radioSeparateSpeed.isChecked = value.separateSpeed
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

private class CommandCollector(
    private val fragment: MainMapFragmentClean,
) : FlowCollector<MapCommand> {
    /**
     * Each command maps to exactly one fragment bridge call, and ShowStopDuration passes its start
     * and end times through.
     */
    override suspend fun emit(value: MapCommand) {
        when (value) {
            MapCommand.ThirdMapAction -> fragment.handleThirdMapActionBridge()
            MapCommand.FirstMapAction -> fragment.handleFirstMapActionBridge()
            MapCommand.SecondMapAction -> fragment.handleSecondMapActionBridge()
            is MapCommand.ShowStopDuration -> fragment.showStopDurationBridge(value.startTime, value.endTime)
        }
    }
}

private class UiEventCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: MainMapBinding,
) : FlowCollector<SetPathViewModel.UiEvent> {
    override suspend fun emit(value: SetPathViewModel.UiEvent) {
        when (value) {
            // Only logged, no view changes for this event.
            SetPathViewModel.UiEvent.RouteBuilding -> Logger.log("В MainMapFragment событие UiAppState.RouteBuilding")
            // Route navigation happens only on RouteReady.
            SetPathViewModel.UiEvent.RouteReady -> fragment.navigateToRoutesBridge(binding)
        }
    }
}

private class MarkerUpdateCollector(
    private val fragment: MainMapFragmentClean,
    private val binding: MainMapBinding,
) : FlowCollector<RouteSummary> {
    override suspend fun emit(value: RouteSummary) {
        fragment.showRouteSummaryBridge(value, binding)
    }
}

private class CoordinatesCollector(
    private val binding: MainMapBinding,
) : FlowCollector<LatLng> {
    override suspend fun emit(value: LatLng) {
        // "%.5f" rounds to five decimals, for example 55.7558261 becomes "55.75583". String.format
        // uses the default locale, so the decimal separator can be a comma.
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
