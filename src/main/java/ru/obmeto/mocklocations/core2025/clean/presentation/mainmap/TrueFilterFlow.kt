/*
 * Wraps a Boolean flow so collectors see only its true values, filtered by TrueFilterCollector as
 * each arrives.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow, который фильтрует значения == true.
 */
class TrueFilterFlow(
    private val flow: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TrueFilterCollector(collector))
    }
}
