/*
 * Suspends until the map view model's state flow yields a value accepted by the wrapped count
 * filters, then calls the tutorial's flush once. first() stops collecting at that value, so the
 * job ends on its own.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.first

/**
 * Обработчик потока состояния: дожидается первого подходящего значения и выполняет flush.
 */
internal class FirstPointWaitJob(
    private val clean: MainMapFragmentClean,
) {
    suspend fun run() {
        // Waits for the first positive count (the state flow never completes).
        PositiveCountFlow(CountValueFlow(clean.mapViewModel.stateFlow()))
            .first()
        // A thrown error or cancellation skips the flush.
        clean.tutorial.flush()
    }
}
