/*
 * Immutable data classes: a change means a new instance, usually made with copy. equals compares
 * every field, so a state that did not change compares equal to the old one. Only PathState has
 * defaults: its numbers start as null and its flags as not loading, no error and no altitude, with
 * parking idle but not active or locked.
 */
package model

/** Route summary of the main map: distance in metres, duration in ms, mean speed in km/h. */
data class RouteSummary(val distance: Double, val duration: Long, val speed: Float)

/** What the main map's speed and stop-time inputs show; speeds in km/h, stop time in minutes. */
data class SpeedFormState(
    val speedDeviation: Float,
    val stopTimeValue: Float,
    val speedValue: Float,
    val speedInputValue: Float,
    val stopTimeInputValue: Float,
    val minSpeed: Float,
    val maxSpeed: Float,
    val separateSpeedEnabled: Boolean,
    val altitudeLoading: Boolean,
    val altitudeError: Boolean,
    val stopTimeLimits: Pair<Float, Float>,
    val speedLimits: Pair<Float, Float>,
    val stopDuration: String,
    val separateSpeed: Boolean,
)

/**
 * Has one flag only; two DragState(true) values are equal.
 */
data class DragState(val isOpen: Boolean)

/** The route-settings panel (SetPathFragment); parking values in minutes. */
data class PathState(
    val speed: Float? = null,
    val speedDeviation: Float? = null,
    val parkingInEnd: Float? = null,
    val altitude: Float? = null,
    val altitudeDeviation: Float? = null,
    val isLoadingAltitude: Boolean = false,
    val isAltitudeError: Boolean = false,
    val useAltitude: Boolean = false,
    val isParkingStartIdle: Boolean = true,
    val isParkingStartActive: Boolean = false,
    val isParkingStartLocked: Boolean = false,
    val parkingStartSpeed: Float? = null,
)

/** The leg that the route-settings panel would add: metres, whether it is a stand, duration. */
data class TripInfo(val distance: Double, val isPaused: Boolean, val durationMillis: Long)

/** A finished simulation: distance text, duration in ms, mean speed in km/h, dialog or toast. */
data class UiFinishState(val distance: String, val duration: Long, val speed: Float, val showDialog: Boolean)
