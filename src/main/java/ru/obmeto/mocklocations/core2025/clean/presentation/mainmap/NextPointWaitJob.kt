/*
 * Runs the map view model's state flow through IntValueFlow and GreaterThanOneFlow and suspends
 * until the first accepted value. first() then ends the collection, and the tutorial's flush runs
 * once.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.first

/**
 * Обработчик потока состояния: дожидается первого подходящего значения и выполняет flush.
 */
internal class NextPointWaitJob(
    private val clean: MainMapFragmentClean,
) {
    suspend fun run() {
        // Waits for the first count above 1 (the state flow never completes).
        GreaterThanOneFlow(IntValueFlow(clean.mapViewModel.stateFlow()))
            .first()
        // Skipped if the wait is cancelled first.
        clean.tutorial.flush()
    }
}
