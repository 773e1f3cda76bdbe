package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

/** One-off commands of the route editor to the main map screen. */
sealed class MapCommand {
    /** Show the map controls. */
    object FirstMapAction : MapCommand()

    /** Hide the map controls. */
    object SecondMapAction : MapCommand()

    /** Update the map controls. */
    object ThirdMapAction : MapCommand()

    /** Ask for the stop time (ms) of the stop point with this id. */
    class ShowStopDuration(val currentStopTimeInMs: Long, val stopPointId: Long) : MapCommand()
}
