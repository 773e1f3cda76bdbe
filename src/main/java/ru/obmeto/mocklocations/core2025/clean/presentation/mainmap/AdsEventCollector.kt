/*
 * Receives ad events from the view model and logs every one. On Reload, it asks the hosting
 * activity to reload its ads.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import kotlinx.coroutines.flow.FlowCollector
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.core2025.routewin.RouteWinActivity

internal class AdsEventCollector(
    private val clean: MainMapFragmentClean,
) : FlowCollector<SetPathViewModel.AdsEvent> {
    override suspend fun emit(value: SetPathViewModel.AdsEvent) {
        Logger.log("Ads event: $value")
        when (value) {
            SetPathViewModel.AdsEvent.Reload -> {
                val activity = clean.requireActivity()
                // Hosts other than RouteWinActivity ignore the event, so Reload has no effect
                // there.
                if (activity is RouteWinActivity) {
                    activity.reloadAds()
                }
            }
        }
    }
}
