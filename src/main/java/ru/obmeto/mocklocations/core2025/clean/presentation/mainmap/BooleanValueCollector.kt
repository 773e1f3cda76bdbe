package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector для извлечения Boolean из State.
 */
class BooleanValueCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SetPathViewModel.State> {
    override suspend fun emit(value: SetPathViewModel.State) {
        // Every State yields one flag, true or false, with none skipped.
        collector.emit(value.isActive())
    }
}
