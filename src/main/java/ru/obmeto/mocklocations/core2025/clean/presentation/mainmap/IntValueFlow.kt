/*
 * Turns a State flow into an Int flow of each state's count by collecting it through
 * IntValueCollector.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow, который извлекает Int из State.
 */
class IntValueFlow(
    private val flow: Flow<SetPathViewModel.State>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(IntValueCollector(collector))
    }
}
