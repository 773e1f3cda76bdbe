/*
 * Wraps an Int flow so that collecting it yields only values above one, filtered through
 * GreaterThanOneCollector as each arrives.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow, который фильтрует значения > 1.
 */
class GreaterThanOneFlow(
    private val flow: Flow<Int>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(GreaterThanOneCollector(collector))
    }
}
