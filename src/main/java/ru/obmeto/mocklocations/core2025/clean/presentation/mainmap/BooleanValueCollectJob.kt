package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.collect

/**
 * Обработчик потока состояния: дожидается завершения потока и выполняет flush.
 */
internal class BooleanValueCollectJob(
    private val clean: MainMapFragmentClean,
) {
    suspend fun run() {
        // True values are drained and discarded; only completion of the flow matters.
        TrueFilterFlow(BooleanValueFlow(clean.getViewModelBridge().stateFlow()))
            .collect()
        // Skipped if collection throws or is cancelled before the flow completes.
        clean.getSettingsStoreBridge().flush()
    }
}
