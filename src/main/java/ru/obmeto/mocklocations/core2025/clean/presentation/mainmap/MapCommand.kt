package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

/** One-off commands of the route editor to the main map screen. */
sealed class MapCommand {
    /** Show the map controls. */
    object ShowMapControls : MapCommand()

    /** Hide the map controls. */
    object HideMapControls : MapCommand()

    /** Update the map controls. */
    object UpdateMapControls : MapCommand()

    /** Ask for the stop time (ms) of the stop point with this id. */
    class ShowStopDuration(val currentStopTimeInMs: Long, val stopPointId: Long) : MapCommand()
}
