package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector для извлечения Boolean из ValueResult.
 */
class BooleanValueCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<MapViewModel.ValueResult> {
    override suspend fun emit(value: MapViewModel.ValueResult) {
        // Every ValueResult yields one flag, true or false, with none skipped.
        collector.emit(value.flag())
    }
}
