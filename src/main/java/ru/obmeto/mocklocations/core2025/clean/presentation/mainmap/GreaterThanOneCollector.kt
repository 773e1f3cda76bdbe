/*
 * Forwards only integers above one to the wrapped collector and silently drops the rest.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector для фильтрации значений > 1.
 */
class GreaterThanOneCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The test is strict: 1 and anything lower are dropped, while 2 passes.
        if (value > 1) {
            collector.emit(value)
        }
    }
}
