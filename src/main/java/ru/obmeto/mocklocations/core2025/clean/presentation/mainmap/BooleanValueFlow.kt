/*
 * Maps a flow of SetPathViewModel.State to a Boolean flow by wrapping each downstream collector in
 * a BooleanValueCollector.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow, который извлекает Boolean из State.
 */
class BooleanValueFlow(
    private val flow: Flow<SetPathViewModel.State>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts a fresh collection of the source flow.
        flow.collect(BooleanValueCollector(collector))
    }
}
