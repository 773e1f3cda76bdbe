/*
 * Activity-level entry point that puts the app's ad switch (Files.isAdsEnabled) in front of
 * AdsClient. It reads the remote big-banner flag through RemouteHelper. It turns the interstitial
 * lifecycle into broadcasts sent to the app's own package. The banner container is kept so
 * destroyBanner can later hide it.
 */
package ru.obmeto.mocklocations.core2024

import ru.obmeto.mocklocations.core2016.Logger

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.core2016.L
import ru.obmeto.mocklocations.core2016.PrefHelper
import ru.obmeto.mocklocations.core2016.RemouteHelper

class AdsHelper2024( val act: Activity) {

    private val mAdsClient: AdsClient = AdsClient(act)

    /**
     * Set by showBanner and kept after hiding, so a later destroyBanner hides the same layout
     * again.
     */
    var bannerContainerLayout: LinearLayout? = null


    private val mFiles = Files(act)
    private val mPrefHelper = PrefHelper(act)
    private val mRemouteHelper = RemouteHelper(act)


    fun requestConsentIfNeed() {
        mAdsClient.requestConsentIfNeed(act)
    }


    fun pauseAds() {

    }

    fun resumeAds() {
    }

    fun onDestroyActivity() {
    }

    fun showRewardedAds(onRewarded: () -> Unit, onProviderHaveNotAds: () -> Unit, onErrorLoadAds: () -> Unit) {
        mAdsClient.showRewardedAd(onRewarded, onProviderHaveNotAds, onErrorLoadAds)
    }


    fun prepareInterstitialAsRevardedAds() {
    }

    private fun sendMessage(msg: Int) {
        // setPackage limits delivery to this app; receivers read the int under the extra "msg".
        val intent = Intent("com.example.fakegpsrouteandlocation.ServFL")
        intent.setPackage(act.packageName)
        intent.putExtra("msg", msg) // put the message id into the extras
        act.sendBroadcast(intent)
    }


    fun showBanner(reklamaLayout: LinearLayout?) {
        if (!mFiles.isAdsEnabled()) return

        // Remote flag deciding whether adSizeCalculate may choose the taller inline size.
        val enableMaxHeight = mRemouteHelper.getBoolean("enable_big_ad_banner")
        Logger.log("Разрешен показ большого рекламного баннера = $enableMaxHeight")
        bannerContainerLayout = reklamaLayout
        // The container becomes visible before any ad has loaded.
        reklamaLayout?.visibility = View.VISIBLE
        reklamaLayout?.let {
            mAdsClient.showBanner(it, enableMaxHeight!!)
        } ?: run { Logger.log("reklamaLayout = null") }
    }

    fun showInterstitialAds() {


        if (!mFiles.isAdsEnabled()) return
        // 22 marks the ad as on screen; 23 is sent for both dismissal and failure, so receivers
        // treat both as the ad being over.
        mAdsClient.showInterstitialAd(
            doWhenShowAds = {
                sendMessage(22)
            },
            doAfterAds = {
                sendMessage(23)
            },
            doWhenErrorAds = {
                sendMessage(23)
            }

        )
    }

    fun destroyBanner() {
        val reklamaLayout = bannerContainerLayout
        // Only hides the container; the banner view stays inside it.
        reklamaLayout?.visibility = View.GONE

    }

    fun destroyAds() {
        destroyBanner()
    }
}
