/*
 * Decides from the purchase state and a stored ad-free deadline whether ads play, and tells the
 * screen what to do through a one-shot event channel. adsState carries the current decision, and
 * events carries commands such as showing an interstitial or a rewarded video. The screen runs
 * these and reports back through onRewardEarned or onInterstitialShown. A reward pushes the
 * deadline in SettingsStore forward by a day, and every state change reads both stores again.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.ads

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import common.AdsState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.core2016.SettingsStore

sealed class AdsEvent {
    object ShowInterstitial : AdsEvent()
    object PreloadRewarded : AdsEvent()
    object ShowRewarded : AdsEvent()
    class PointsEarned(val points: Int) : AdsEvent()
}

/**
 * The ads of RouteWinActivity's screen (AdsFragment) and its menu: no ads in the full version; a
 * watched video makes the app ad-free for a day more.
 */
class AdsViewModel(application: Application) : AndroidViewModel(application) {
    private val files = Files(application)
    private val settings = SettingsStore(application)
    private val analytics = FirebaseAnalytics.getInstance(application)
    /**
     * Built from the stores at construction; later changes show only after one of the methods
     * below reads them again.
     */
    private val state = MutableStateFlow(currentState())
    /**
     * BUFFERED lets trySend succeed while no screen is collecting; events wait in the channel up
     * to its buffer size.
     */
    private val events = Channel<AdsEvent>(Channel.BUFFERED)

    init {
        if (state.value.adsEnabled) events.trySend(AdsEvent.PreloadRewarded)
    }

    fun adsState(): StateFlow<AdsState> = state

    /**
     * receiveAsFlow hands each event to one collector only, and each event is consumed once.
     */
    fun events(): Flow<AdsEvent> = events.receiveAsFlow()

    private fun currentState(): AdsState {
        val full = files.getPurchaseState() == 1
        val adFree = System.currentTimeMillis() < settings.getLong(AD_FREE_UNTIL, 0L)
        // Example: not purchased with the deadline an hour ahead gives adsEnabled false but
        // showAds true.
        return AdsState(adsEnabled = !full && !adFree, showAds = !full)
    }

    fun onPurchased() {
        state.value = currentState()
    }

    fun onNotPurchased() {
        state.value = currentState()
    }

    /** After a route: the state is read again, and an interstitial follows while ads are on. */
    fun refresh() {
        state.value = currentState()
        if (state.value.adsEnabled) events.trySend(AdsEvent.ShowInterstitial)
    }

    fun watchVideo() {
        events.trySend(AdsEvent.ShowRewarded)
    }

    fun onRewardEarned() {
        // Rewards stack: with ten ad-free hours left, the new deadline is now plus 34 hours, not
        // now plus 24.
        val from = maxOf(System.currentTimeMillis(), settings.getLong(AD_FREE_UNTIL, 0L))
        settings.putLong(AD_FREE_UNTIL, from + DAY)
        logEvent("ad_free_reward_earned")
        state.value = currentState()
        events.trySend(AdsEvent.PointsEarned(1))
    }

    fun onInterstitialShown() = logEvent("ad_interstitial_shown")

    fun logEvent(name: String) = analytics.logEvent(name, Bundle())

    /** Each opening of the no-ads dialog makes its "watch" button wait a second longer, up to 10. */
    fun onDialogShown() {
        settings.putInt(DIALOG_SHOWN, settings.getInt(DIALOG_SHOWN, 0) + 1)
    }

    /**
     * Example: after 3 openings the delay is 3; after 25 it stays at 10.
     */
    fun getDialogDelay(): Int = minOf(settings.getInt(DIALOG_SHOWN, 0), 10)

    private companion object {
        const val AD_FREE_UNTIL = "ad_free_until"
        const val DIALOG_SHOWN = "ad_free_dialog_shown"
        // 86,400,000 ms.
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
