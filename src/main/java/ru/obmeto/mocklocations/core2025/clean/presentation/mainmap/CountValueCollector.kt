/*
 * Maps each view model state to its count() and emits that number to the wrapped collector.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.FlowCollector

class CountValueCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<SetPathViewModel.State> {
    override suspend fun emit(value: SetPathViewModel.State) {
        downstream.emit(value.count())
    }
}
