/*
 * Implements IAds, keeping the banner, interstitial and rewarded unit ids given to the constructor
 * as mutable properties that override those the interface declares.
 */
package ru.obmeto.mocklocations.core2022.adshelper

import android.app.Activity
import android.app.Application
import android.widget.LinearLayout

class GoogleAds(override var bannerId: String,
    override var interstitialId: String,
    override var rewardedId: String): IAds {
    override fun setKeys(bannerId: String, interstitialId: String, rewardedId: String) {
        TODO("Not yet implemented")
    }

    override fun initialize(application: Application, onComplete: () -> Unit) {
        TODO("Not yet implemented")
    }

    override fun onDestroyActivity() {
        TODO("Not yet implemented")
    }

    override fun showBanner(container: LinearLayout, activity: Activity) {
        TODO("Not yet implemented")
    }

    override fun hideBanner() {
        TODO("Not yet implemented")
    }

    override fun pauseBanner() {
        TODO("Not yet implemented")
    }

    override fun resumeBanner() {
        TODO("Not yet implemented")
    }

    override fun loadInterstitialAds(act: Activity) {

    }

    override fun showInterstitialAds(
        act: Activity,
        doWhenShowAds: () -> Unit,
        doAfterAds: () -> Unit,
        doWhenErrorAds: () -> Unit
    ) {
        TODO("Not yet implemented")
    }

    override fun showRewardedAds(
        act: Activity,
        onRewarded: () -> Unit,
        onProviderHaveNotAds: () -> Unit,
        onErrorLoadAds: () -> Unit
    ) {
        TODO("Not yet implemented")
    }

    override fun setUserConsent(isConsent: Boolean) {
        TODO("Not yet implemented")
    }

}
