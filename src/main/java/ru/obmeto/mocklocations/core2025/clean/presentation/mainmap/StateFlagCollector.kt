/*
 * Maps each view model state to its isActive() result and forwards that Boolean downstream.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.FlowCollector

class StateFlagCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SetPathViewModel.State> {
    override suspend fun emit(value: SetPathViewModel.State) {
        downstream.emit(value.isActive())
    }
}
