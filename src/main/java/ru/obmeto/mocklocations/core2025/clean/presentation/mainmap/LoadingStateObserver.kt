package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.first

internal class LoadingStateObserver(private val clean: MainMapFragmentClean) {
    suspend fun observe() {
        // Waits on the state flag, keeping only true values, before refreshing.
        BooleanFilterFlow(
            StateFlagFlow(clean.mapViewModel.stateFlow()),
        ).first()
        // Runs once the first true value has arrived.
        clean.tutorial.refresh()
    }
}
