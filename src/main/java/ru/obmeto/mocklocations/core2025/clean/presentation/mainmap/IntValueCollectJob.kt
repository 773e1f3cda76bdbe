package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.collect

/**
 * Обработчик потока состояния: дожидается завершения потока и выполняет flush.
 */
internal class IntValueCollectJob(
    private val clean: MainMapFragmentClean,
) {
    suspend fun run() {
        // Values above 1 are drained and discarded; the chain only signals completion.
        GreaterThanOneFlow(IntValueFlow(clean.getViewModelBridge().stateFlow()))
            .collect()
        // Reached only when the flow completes; never if it stays active.
        clean.getSettingsStoreBridge().flush()
    }
}
