package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector для извлечения Int из State.
 */
class IntValueCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<SetPathViewModel.State> {
    override suspend fun emit(value: SetPathViewModel.State) {
        // Each State maps to exactly one count, with no filtering here.
        collector.emit(value.count())
    }
}
