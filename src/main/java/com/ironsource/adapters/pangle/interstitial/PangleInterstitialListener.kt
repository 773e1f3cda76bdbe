/*
 * Relays Pangle interstitial load and interaction callbacks to the ironSource
 * InterstitialAdListener, logging each one through IronLog. Pangle's showed and dismissed events
 * are forwarded as opened and closed. Errors are split into no-fill and internal. A successful
 * load is handed to the adapter, which is held by weak reference, before mediation is told of it.
 */
package com.ironsource.adapters.pangle.interstitial

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import java.lang.ref.WeakReference

class PangleInterstitialListener(
    private val listener: InterstitialAdListener,
    private val adapter: WeakReference<PangleInterstitialAdapter>
) : PAGInterstitialAdLoadListener, PAGInterstitialAdInteractionListener {

    override fun onAdDismissed() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    override fun onAdShowed() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onError(code: Int, message: String) {
        IronLog.ADAPTER_CALLBACK.error(
            String.format(
                "Failed to load - error code = %s, message = %s",
                code,
                message
            )
        )
        // 20001 is Pangle's no-fill code
        val adapterErrorType: AdapterErrorType = if (code == 20001) {
            AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
        } else {
            AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }
        // Codes other than 20001, such as 40000, become ADAPTER_ERROR_TYPE_INTERNAL, and the code
        // and message are passed on as received.
        listener.onAdLoadFailed(
            adapterErrorType,
            code,
            message
        )
    }

    override fun onAdLoaded(interstitialAd: PAGInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // If the adapter has already been collected, the ad is not handed over, but the load is
        // still reported below. The second get() can also return null, and the safe call absorbs
        // that.
        adapter.get()
            ?.let {
                adapter.get()?.setCurrentInterstitialAd(interstitialAd)
            }

        listener.onAdLoaded()
    }

    override fun onAdClicked() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }
}
