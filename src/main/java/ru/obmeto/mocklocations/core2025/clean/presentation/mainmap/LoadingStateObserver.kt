package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

internal class LoadingStateObserver(private val clean: MainMapFragmentClean) {
    suspend fun observe() {
        // Waits on the state flag, keeping only true values, before refreshing.
        BooleanFilterFlow(
            StateFlagFlow(MainMapFragmentClean.getViewModelBridge(clean).stateFlow()),
        ).collect()
        // Runs only after the collect above returns, that is once the state flow completes.
        MainMapFragmentClean.getSettingsStoreBridge(clean).refresh()
    }
}
