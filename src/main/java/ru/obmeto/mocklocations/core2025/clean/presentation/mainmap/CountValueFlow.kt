/*
 * Turns a state flow into a flow of counts; every collect wraps the collector in
 * CountValueCollector.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CountValueFlow(
    private val upstream: Flow<SetPathViewModel.State>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(CountValueCollector(collector))
    }
}
