/*
 * Shows one ad per call, and each call builds its own new view or ad object and listener. For
 * banners setup must come first: without a container showBanner returns at once and no callback
 * ever runs, while showInterstitial needs no setup. Load failures are logged with the error's
 * description before the caller's onFail runs. Impressions and the interstitial's shown and
 * dismissed events are ignored.
 */
package ads

import android.app.Activity
import android.widget.LinearLayout
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import ru.obmeto.mocklocations.core2016.Logger
import kotlin.math.roundToInt

/**
 * Loads a Yandex banner into a container and an interstitial for one activity, and hands each
 * ad's load, failure and click to the caller (TestAdsActivity). Uses YandexAdProvider's demo ids.
 */
class AdsLoader(private val act: Activity) {
    private var bannerContainer: LinearLayout? = null
    private var enableMaxHeight = false

    fun setup(container: LinearLayout, enableMaxHeight: Boolean) {
        bannerContainer = container
        this.enableMaxHeight = enableMaxHeight
    }

    fun showBanner(onLoad: () -> Unit, onFail: () -> Unit, onClick: () -> Unit) {
        val container = bannerContainer ?: return
        val metrics = act.resources.displayMetrics
        // Before layout the container's width is 0, so the screen width is used instead. Pixels
        // become dp by dividing by density, e.g. 1080 px at density 2.75 gives 392.7, rounded to
        // 393.
        val widthDp = ((if (container.width == 0) metrics.widthPixels else container.width) / metrics.density).roundToInt()
        // As AdsClient: with enableMaxHeight the inline size of 12% of the screen height, if taller.
        val sticky = BannerAdSize.stickySize(act, widthDp)
        // Maximum inline height in dp, e.g. for a 2340 px screen at density 2.75: 0.12 × 2340 =
        // 280.8 px, divided by 2.75 gives 102.1, rounded to 102.
        val inline = BannerAdSize.inlineSize(act, widthDp, (0.12 * metrics.heightPixels / metrics.density).roundToInt())
        val banner = BannerAdView(act)
        banner.setAdUnitId("R-M-DEMO-320x50")
        // Equal heights also pick the inline size.
        banner.setAdSize(if (enableMaxHeight && sticky.height <= inline.height) inline else sticky)
        banner.setBannerAdEventListener(object : BannerAdEventListener {
            override fun onAdLoaded() = onLoad()
            override fun onAdFailedToLoad(error: AdRequestError) {
                Logger.log("Banner failed to load: " + error.description)
                onFail()
            }
            override fun onAdClicked() = onClick()
            override fun onImpression(impressionData: ImpressionData?) {}
        })
        // Earlier banners are removed, so repeated calls leave only one banner in the container.
        container.removeAllViews()
        container.addView(banner)
        banner.loadAd(AdRequest.Builder().build())
    }

    fun showInterstitial(onLoad: () -> Unit, onFail: () -> Unit, onClick: () -> Unit) {
        val ad = InterstitialAd(act)
        ad.setAdUnitId("R-M-DEMO-interstitial")
        ad.setInterstitialAdEventListener(object : InterstitialAdEventListener {
            // onLoad runs first, then the ad is shown as soon as it has loaded; this is the only
            // call to show.
            override fun onAdLoaded() {
                onLoad()
                ad.show()
            }
            override fun onAdFailedToLoad(error: AdRequestError) {
                Logger.log("Interstitial failed to load: " + error.description)
                onFail()
            }
            override fun onAdShown() {}
            override fun onAdDismissed() {}
            override fun onAdClicked() = onClick()
        })
        ad.loadAd(AdRequest.Builder().build())
    }
}
