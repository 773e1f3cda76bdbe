/*
 * Relays Pangle banner load and interaction callbacks to the ironSource BannerAdListener, logging
 * each one through IronLog. One instance serves as both the load listener and the interaction
 * listener. A successful load passes the Pangle banner view to mediation together with the
 * layoutParams fixed at construction, and later show and click events reach the same listener.
 */
package com.ironsource.adapters.pangle.banner

import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import java.lang.ref.WeakReference

class PangleBannerListener(
    private val listener: BannerAdListener,
    private val adapter: WeakReference<PangleBannerAdapter>,
    private val layoutParams: FrameLayout.LayoutParams
) : PAGBannerAdLoadListener, PAGBannerAdInteractionListener {

    /**
     * This only logs: a banner dismissal is not forwarded to the mediation listener.
     */
    override fun onAdDismissed() {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdShowed() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdShown()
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
        // Any code other than 20001 is reported as internal; for example, code 40000 becomes
        // ADAPTER_ERROR_TYPE_INTERNAL. The raw code and message are passed on unchanged either
        // way.
        listener.onAdLoadFailed(
            adapterErrorType,
            code,
            message
        )
    }

    override fun onAdLoaded(bannerAd: PAGBannerAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The same layoutParams object is reused for every load this listener reports.
        listener.onAdLoaded(
            bannerAd.bannerView,
            layoutParams
        )
    }

    override fun onAdClicked() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }
}
