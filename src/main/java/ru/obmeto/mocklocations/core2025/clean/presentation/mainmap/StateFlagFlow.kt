/*
 * Turns a state flow into a flow of isActive() flags; every collect wraps the collector in
 * StateFlagCollector.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StateFlagFlow(
    private val upstream: Flow<SetPathViewModel.State>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StateFlagCollector(collector))
    }
}
