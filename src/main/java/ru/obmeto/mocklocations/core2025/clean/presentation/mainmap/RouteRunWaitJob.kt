/*
 * Suspends on the map view model's state flow, reduced by BooleanValueFlow and filtered by
 * TrueFilterFlow, until the first true value. first() then ends the collection and the tutorial's
 * flush runs once.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.first

/**
 * Обработчик потока состояния: дожидается первого подходящего значения и выполняет flush.
 */
internal class RouteRunWaitJob(
    private val clean: MainMapFragmentClean,
) {
    suspend fun run() {
        // Waits for the first true value (the state flow never completes).
        TrueFilterFlow(BooleanValueFlow(clean.mapViewModel.stateFlow()))
            .first()
        // Skipped if the wait is cancelled first.
        clean.tutorial.flush()
    }
}
