/*
 * Wraps the Yandex Mobile Ads SDK for one Activity. It builds a banner sized to its container and
 * loads it, and it shows interstitial and rewarded ads through the AdsProvider held by
 * MyApplication. That provider owns the shared state: the interstitial timing check, the preloaded
 * interstitial, consent and rewarded ads. For a banner, showBanner puts a new BannerAdView in the
 * container, sizes it with adSizeCalculate, attaches a logging listener, then loads. For an
 * interstitial, showInterstitialAd checks the timing, wires the caller's callbacks and asks the
 * provider to reload after the ad closes or fails.
 */
package ru.obmeto.mocklocations.core2024

import ru.obmeto.mocklocations.core2016.Logger

import android.content.Context
import android.widget.LinearLayout
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import android.app.Activity
import kotlin.math.roundToInt
import ru.obmeto.mocklocations.MyApplication
import ru.obmeto.mocklocations.core2016.L

/**
 * The Activity's application must be a MyApplication, or the cast in init throws
 * ClassCastException.
 */
class AdsClient(val act: Activity) {

    internal lateinit var mAdsProvider: AdsProvider

    init {
        mAdsProvider = (act.application as MyApplication).mAdsProvider
    }

    /**
     * Replaced on every showBanner call; the earlier view is only detached through removeAllViews.
     */
    private var mBannerAdView: BannerAdView? = null

    private fun adSizeCalculate(container: LinearLayout, ct: Context, enableMaxHeight: Boolean): BannerAdSize {
        val initialWidth = container.width
        // An unlaid-out container reports width 0, so the screen width is used instead; pixels
        // divided by density gives dp, e.g. 1080 px at density 2.625 is about 411.4, rounded to
        // 411.
        val adWidth = (if (initialWidth == 0) ct.resources.displayMetrics.widthPixels else initialWidth) /
                ct.resources.displayMetrics.density
        val given = BannerAdSize.stickySize(
            ct,
            adWidth.roundToInt()
        )
        // Screen height in dp; 12 percent of it caps the inline size, e.g. 2340 px / 2.625 ≈ 891
        // dp gives 0.12 × 891 ≈ 106.9, rounded to 107.
        val screenHeightDp = (ct.resources.displayMetrics.heightPixels /
                ct.resources.displayMetrics.density).roundToInt()

        val maxSize = BannerAdSize.inlineSize(
            ct,
            adWidth.roundToInt(),
            (0.12 * screenHeightDp).roundToInt()
        )
        if (enableMaxHeight) {
            // The taller size wins, and a tie goes to the inline size.
            return if (given.height <= maxSize.height) {
                maxSize
            } else {
                given
            }
        } else {
            return given
        }
    }

    fun requestConsentIfNeed(act: Activity) {
        mAdsProvider.requestConsentIfNeed(act)
    }

    fun showBanner(container: LinearLayout, enableMaxHeight: Boolean) {
        Logger.log("Вызвали функцию показа Яндекс баннера")
        mBannerAdView = BannerAdView(act)
        // Clearing first keeps repeated calls from stacking banners in the same container.
        container.removeAllViews()
        container.addView(mBannerAdView)
        // Sizing happens after addView, but the container width can still be 0 until layout runs.
        val adSize = adSizeCalculate(container, act, enableMaxHeight)
        Logger.log("Banner size = ${adSize.width} x ${adSize.height}")

        mBannerAdView?.let { bannerAdView ->
            bannerAdView.setAdSize(adSize)
            bannerAdView.setAdUnitId("R-M-XXXXXXX-1")
            bannerAdView.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    // Called when an ad is loaded.
                }

                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    // Called when an ad request failed.
                    Logger.log("Ad failed to load with AdRequestError. " + adRequestError.getDescription())
                }

                override fun onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Logger.log("Called when a click is recorded for an ad.")
                }

                override fun onLeftApplication() {
                    // Called when user is about to leave application (e.g., to go to the browser), as a result of clicking on the ad.
                    Logger.log("Called when user is about to leave application (e.g., to go to the browser), as a result of clicking on the ad.")
                }

                override fun onReturnedToApplication() {
                    // Called when user returned to application after click.
                    Logger.log("Called when user returned to application after click.")
                }

                override fun onImpression(impressionData: ImpressionData?) {
                    // Called when an impression is recorded for an ad.
                    Logger.log("Called when an impression is recorded for an ad. " + (impressionData?.getRawData()))
                }
            })
            val adRequest = AdRequest.Builder().build()
            bannerAdView.loadAd(adRequest)
        }


    }


    fun showInterstitialAd(
        doWhenShowAds: () -> Unit,
        doAfterAds: () -> Unit,
        doWhenErrorAds: () -> Unit
    ) {
        // Returns with no callback at all. The same happens when the provider has no preloaded
        // interstitial.
        if (!mAdsProvider.checkIsTimeForAds(act)) return

        var interstitialAd = mAdsProvider.getInterstitialAd()
        interstitialAd?.let {
            it.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() {
                    // Called when ad is shown.
                    Logger.log("Called when ad is shown.")
                    doWhenShowAds.invoke()
                }

                override fun onAdDismissed() {
                    // Called when ad is dismissed.
                    Logger.log("Called when ad is dismissed.")
                    // Detaching the listener and dropping the reference stops this ad instance
                    // from reaching the callbacks again. The provider then prepares the next ad.
                    interstitialAd?.setAdEventListener(null)
                    interstitialAd = null

                    //Загрузка новой рекламы после показа
                    mAdsProvider.loadInterstitialAd()

                    doAfterAds.invoke()
                }

                override fun onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Logger.log("Called when a click is recorded for an ad.")
                }

                override fun onAdFailedToShow(adError: AdError) {
                    // Called when an InterstitialAd failed to show.
                    Logger.log("Called when an InterstitialAd failed to show.")
                    interstitialAd?.setAdEventListener(null)
                    interstitialAd = null

                    // A failed show still triggers a fresh load, so the next timed call has an ad
                    // to try.
                    mAdsProvider.loadInterstitialAd()
                    doWhenErrorAds.invoke()
                }

                override fun onAdImpression(impressionData: ImpressionData?) {
                    // Called when an impression is recorded for an ad.
                    Logger.log("Called when an impression is recorded for an ad. " + (impressionData?.getRawData()))
                }
            })
            // Showing needs the Activity; the callbacks above arrive later through the listener.
            it.show(act)
        }


    }

    fun showRewardedAd(onRewarded: () -> Unit, onProviderHaveNotAds: () -> Unit, onErrorLoadAds: () -> Unit) {

        // Which of the three callbacks runs is decided entirely by the provider.
        mAdsProvider.showRewardedAds(act, onRewarded, onProviderHaveNotAds, onErrorLoadAds)

    }
}
