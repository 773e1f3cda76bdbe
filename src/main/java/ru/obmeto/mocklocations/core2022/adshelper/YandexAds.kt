/*
 * Adapts the Yandex Mobile Ads SDK to the IAds interface, covering SDK start-up, a sticky banner,
 * interstitial display and rewarded-ad loading. initialize stores the application context in ct,
 * which adSizeCalculate later reads, so initialize has to run before showBanner. Interstitial and
 * rewarded ad objects live in nullable fields. The event listeners reset these fields after an ad
 * is dismissed or fails to show, and the destroy helpers do the same. Caller-supplied lambdas are
 * the only way results reach the rest of the app.
 */
package ru.obmeto.mocklocations.core2022.adshelper

import ru.obmeto.mocklocations.core2016.Logger

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader
import ru.obmeto.mocklocations.core2016.L
import kotlin.math.roundToInt

class YandexAds : IAds {
	override var bannerId: String = "demo-banner-yandex"
	override var interstitialId: String = "demo-interstitial-yandex"
	override var rewardedId: String = "demo-rewarded-yandex"
	/**
	 * Assigned in initialize and read by adSizeCalculate; reading it before initialize throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var ct: Context
	private var interstitialAdLoader: InterstitialAdLoader? = null
	var interstitialAd: InterstitialAd? = null
	private var rewardedAdLoader: RewardedAdLoader? = null
	var rewardedAd: RewardedAd? = null
	private lateinit var mRewardedAd: RewardedAd
	private var mBannerAdView: BannerAdView? = null
	private var bannerAd: BannerAdView? = null

	/**
	 * The context is saved before the SDK starts, so it is already set when onComplete runs inside
	 * the SDK's completion callback.
	 */
	override fun initialize(application: Application, onComplete: () -> Unit) {
		ct = application.applicationContext
		MobileAds.initialize(application) {
			onComplete.invoke()
			Log.d("MyLog", "SDK Yandex initialized")
		}
	}


	override fun setUserConsent(isConsent: Boolean) {
		MobileAds.setUserConsent(isConsent)

	}

	/**
	 * Acts only on the view from the latest showBanner call; GONE keeps the view in the container
	 * but takes it out of layout.
	 */
	override fun hideBanner() {
		Logger.log("Hide yandex banner")
		mBannerAdView?.visibility = View.GONE
	}

	/**
	 * Each call creates a new BannerAdView and replaces everything in the container, overwriting
	 * the reference to any earlier banner.
	 */
	override fun showBanner(container: LinearLayout, act: Activity) {
		Logger.log("Вызвали функцию показа Яндекс баннера")
		mBannerAdView = BannerAdView(act)
		container.removeAllViews()
		container.addView(mBannerAdView)


		if (mBannerAdView == null) return
		mBannerAdView?.apply {
			// The size is worked out from the container's width at the moment of this call.
			setAdSize(adSizeCalculate(container))
			setAdUnitId(bannerId)
			setBannerAdEventListener(object : BannerAdEventListener {
				override fun onAdFailedToLoad(adRequestError: AdRequestError) {
					Logger.log("Ad failed to load with AdRequestError. " + adRequestError.getDescription());
				}

				override fun onAdLoaded() {}
				override fun onAdClicked() {
					Logger.log("Called when a click is recorded for an ad.");
				}

				override fun onLeftApplication() {
					Logger.log("Called when user is about to leave application (e.g., to go to the browser), as a result of clicking on the ad.");
				}

				override fun onReturnedToApplication() {
					Logger.log("Called when user returned to application after click.");
				}

				override fun onImpression(impressionData: ImpressionData?) {
					Logger.log("Called when an impression is recorded for an ad. " + impressionData?.rawData);
				}

			})
			loadAd(AdRequest.Builder().build())
		}


	}

	/**
	 * An unmeasured container reports width 0, so the screen width is used instead. Pixels are
	 * converted to dp by dividing by density and rounding: 1080 px at density 2.75 gives 392.7,
	 * which becomes 393 dp for stickySize.
	 */
	private fun adSizeCalculate(container: LinearLayout): BannerAdSize {
		val width =
			if (container.width == 0) ct.resources.displayMetrics.widthPixels else container.width

		val adWidth = (width / ct.resources.displayMetrics.density).roundToInt()
		return BannerAdSize.stickySize(ct, adWidth)
	}

	override fun resumeBanner() {

	}

	override fun pauseBanner() {

	}

	override fun loadInterstitialAds(act: Activity) {

	}

	/**
	 * If interstitialAd is null, nothing is shown and none of the three callbacks run. The
	 * listener is attached before show so that this display's events reach it.
	 */
	override fun showInterstitialAds(
		act: Activity,
		doWhenShowAds: () -> Unit,
			doAfterAds: () -> Unit, doWhenErrorAds: () -> Unit) {
		interstitialAd?.apply {
			setAdEventListener(object : InterstitialAdEventListener {
				override fun onAdShown() {
					doWhenShowAds()
					Logger.log("Called when ad is shown.")
				}

				override fun onAdFailedToShow(adError: AdError) {
					Logger.log("Called when an InterstitialAd failed to show. " + adError.getDescription());
					// The listener is detached and the reference cleared before reloading, so this
					// ad object is not shown again; the caller's error callback runs last.
					interstitialAd?.setAdEventListener(null)
					interstitialAd = null
					loadInterstitialAd()
					doWhenErrorAds()
				}

				override fun onAdDismissed() {
					Logger.log("Called when ad is dismissed.");

					// Dismissal uses the same reset-then-reload order as a failed show, then hands
					// control back through doAfterAds.
					interstitialAd?.setAdEventListener(null)
					interstitialAd = null
					loadInterstitialAd()
					doAfterAds()
				}

				override fun onAdClicked() {
					Logger.log("Called when a click is recorded for an ad.");
				}

				override fun onAdImpression(impressionData: ImpressionData?) {
					Logger.log("Called when an impression is recorded for an ad.");

				}

			})
			show(act)
		}
	}

	private fun loadInterstitialAd(){

	}

	override fun showRewardedAds(
			act: Activity,
			onRewarded: () -> Unit,
			onProviderHaveNotAds: () -> Unit, onErrorLoadAds: () -> Unit
	) {

		// The dialog is shown before the loader is created; only the failure path below hides it.
		val loadingDialog = LoadDialog(act)
		loadingDialog.show()
		// Creating an ad loader.
		rewardedAdLoader = RewardedAdLoader(act).apply {
			// Defining the listener of the ad loader.
			setAdLoadListener(object : RewardedAdLoadListener {
				override fun onAdLoaded(rewardedAd: RewardedAd) {
					// The ad was successfully loaded.
				}

				// The dialog is hidden first, then the error code decides which caller callback
				// runs: code 4 goes to onProviderHaveNotAds and any other code goes to
				// onErrorLoadAds.
				override fun onAdFailedToLoad(adRequestError: AdRequestError) {
					Logger.log("Ad failed to load with AdRequestError. " + adRequestError.getDescription());
					loadingDialog.hide()
					// 4: the provider has no ad to fill the request
					if (adRequestError.code == 4) {
						onProviderHaveNotAds()
					}else{
						onErrorLoadAds.invoke()
					}
					Logger.log("Rewarded yandex ads faled to load: $adRequestError")
				}
			})
		}

		loadRewardedAd()
	}

	private fun loadRewardedAd(){

	}

	private fun showAd(
			act: Activity,
			onRewarded: () -> Unit
	) {

	}


	/**
	 * Only writes a log entry; no SDK objects are released here.
	 */
	override fun onDestroyActivity() {
		Logger.log("Освобождаем ресурсы Яндекс рекламы в методе onDestroy")
	}


	/**
	 * On a failed load it only logs the error description; the ads reference it holds is never
	 * read.
	 */
	private inner class InterstitialLoadListener constructor(private val ads: YandexAds) :
		InterstitialAdLoadListener {

		override fun onAdLoaded(ad: InterstitialAd) {}
		override fun onAdFailedToLoad(adRequestError: AdRequestError) {
			Logger.log("Ad failed to load with AdRequestError. " + adRequestError.getDescription());
		}

	}


	/**
	 * Forwards the SDK's reward event to the caller's onRewarded. A failed show clears only
	 * rewardedAd, while a dismissal also calls destroyRewardedAd, which drops the loader as well.
	 */
	private inner class RewardedEventListener constructor(
		private val ads: YandexAds,
		private val onRewarded: () -> Unit
	) :
		RewardedAdEventListener {

		override fun onAdShown() {
		}

		override fun onAdFailedToShow(adError: AdError) {
			ads.rewardedAd?.setAdEventListener(null)
			ads.rewardedAd = null
		}

		override fun onAdDismissed() {
			ads.rewardedAd?.setAdEventListener(null)
			ads.rewardedAd = null
			ads.destroyRewardedAd()
		}

		override fun onAdClicked() {
		}

		override fun onAdImpression(impressionData: ImpressionData?) {

		}

		override fun onRewarded(reward: Reward) {
			onRewarded()
		}
	}


	/**
	 * Each listener is set to null before its reference is dropped, so the SDK object keeps no
	 * listener pointing back at this instance.
	 */
	private fun destroyRewardedAd() {
		rewardedAdLoader?.setAdLoadListener(null)
		rewardedAdLoader = null

		rewardedAd?.setAdEventListener(null)
		rewardedAd = null
	}

	/**
	 * Clears only the interstitial ad and its listener; interstitialAdLoader is left as it is.
	 */
	private fun destroyInterstitialAd() {
		interstitialAd?.setAdEventListener(null)
		interstitialAd = null
	}
}
