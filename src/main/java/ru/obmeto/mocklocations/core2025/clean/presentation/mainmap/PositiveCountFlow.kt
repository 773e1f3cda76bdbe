/*
 * Filters an Int flow down to positive values by wrapping each collector in
 * PositiveCountCollector.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PositiveCountFlow(
    private val upstream: Flow<Int>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PositiveCountCollector(collector))
    }
}
