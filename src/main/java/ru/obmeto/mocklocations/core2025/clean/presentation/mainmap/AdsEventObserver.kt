/*
 * Suspends while collecting the view model's ad events, handing each one to AdsEventCollector.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

internal class AdsEventObserver(private val clean: MainMapFragmentClean) {
    suspend fun observe() {
        clean.mapViewModel.adsEvents().collect(AdsEventCollector(clean))
    }
}
