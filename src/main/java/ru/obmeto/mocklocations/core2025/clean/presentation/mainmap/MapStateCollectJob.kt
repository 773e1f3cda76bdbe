package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.collect

/**
 * Обработчик потока состояния: дожидается завершения потока и выполняет flush.
 */
internal class MapStateCollectJob(
    private val clean: MainMapFragmentClean,
) {
    suspend fun run() {
        // The collected values are discarded; this call only waits for the flow to complete.
        PositiveCountFlow(CountValueFlow(clean.getViewModelBridge().stateFlow()))
            .collect()
        // Flush runs only after normal completion; a thrown error or cancellation skips it.
        clean.getSettingsStoreBridge().flush()
    }
}
