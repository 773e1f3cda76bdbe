/*
 * Shows Yandex banner, interstitial and rewarded ads in a fragment, driven by two flows from
 * AdsViewModel. The ads-state flow turns ads on or off. When on, it sizes a sticky banner to the
 * container once layout settles, then preloads an interstitial and shows an AdsPrompt. When off,
 * it hides the background and drops the banner and loaded ads. The event flow shows an
 * interstitial, preloads or shows a rewarded ad, or toasts earned points. Loaded ads sit in
 * nullable fields that are cleared after each show and then reloaded.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader
import common.AdsState
import common.WaitDialog
import ru.obmeto.mocklocations.databinding.FragmentAdsBinding
import util.AppDispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.Logger
import statistic.AdsPrompt
import statistic.AdsStatistic
import kotlin.math.roundToInt

class AdsFragment : Fragment() {

    companion object {
        private const val AD_UNIT_ID_BANNER = "YOUR_BANNER_AD_UNIT_ID"
        private const val AD_UNIT_ID_INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        private const val AD_UNIT_ID_REWARDED = "YOUR_REWARDED_AD_UNIT_ID"
    }

    // ==================== State ====================

    private var bannerAdView: BannerAdView? = null
    /**
     * Loaders are built from the fragment's context and kept until onDestroy. Each loaded ad is
     * used once and set back to null after it is dismissed or fails to show.
     */
    private var interstitialLoader: InterstitialAdLoader? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedLoader: RewardedAdLoader? = null
    private var rewardedAd: RewardedAd? = null

    /**
     * Impression callbacks of every ad format read this, and ad requests start from the coroutines
     * in onViewCreated, after onCreateView has set it.
     */
    private lateinit var mAdsStatistic: AdsStatistic
    private var waitDialog: WaitDialog? = null

    /**
     * Resolved on first use with no locking. ActivityProvider defers requireActivity until the
     * provider calls it, and the result is cast to AdsViewModel.
     */
    private val viewModel: AdsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val ownerProvider = ActivityProvider(this@AdsFragment)
        val viewModelProvider = AdsViewModelProvider(
            this@AdsFragment, null, ownerProvider, null, null
        )
        viewModelProvider.invoke() as AdsViewModel
    }

    private lateinit var binding: FragmentAdsBinding
    /**
     * Held so the one-shot banner listener can also be removed from outside its own callback, for
     * example when ads are turned off before layout happens.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Set true when the user cancels the wait dialog and reset for each new request. The rewarded
     * load callbacks check it, so a cancelled wait neither shows the ad nor toasts an error,
     * though a loaded ad is still kept in rewardedAd.
     */
    private var waitCancelled = false

    // ==================== Ad Initialization ====================

    private fun clearInterstitialAd() {
        interstitialAd = null
    }

    private fun clearRewardedAd() {
        rewardedAd = null
    }

    private fun destroyBanner() {
        // Removing the pending listener first stops a banner from being built after teardown.
        removeLayoutListener()
        bannerAdView?.destroy()
        bannerAdView = null
    }

    private fun createInterstitialLoader() {
        // Stays null when the fragment is detached, and loadInterstitialAd then does nothing
        // through its safe call.
        interstitialLoader = context?.let { InterstitialAdLoader(it) }
    }

    private fun createRewardedLoader() {
        rewardedLoader = context?.let { RewardedAdLoader(it) }
    }

    private fun computeBannerSize(): BannerAdSize? {
        val context = context ?: return null
        val displayMetrics = context.resources.displayMetrics
        // Before layout the container reports width 0, so the full screen width is used instead.
        val width = binding.adContainerView.let {
            if (it.width == 0) displayMetrics.widthPixels else it.width
        }
        // Converts pixels to dp: a 1080 px container at density 2.75 gives 392.7, which rounds to
        // 393.
        val adWidth = (width / displayMetrics.density).roundToInt()
        return BannerAdSize.sticky(context, adWidth)
    }

    private fun createBannerAd(adSize: BannerAdSize): BannerAdView {
        // The layout's own BannerAdView is configured and returned, so bannerAdView points at the
        // view inside the binding.
        return binding.adContainerView.also { adView ->
            adView.setAdSize(adSize)

            // The listener is set and the ad requested.
            adView.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdClicked() { Logger.log("Banner ad clicked") }
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    Logger.log("Banner ad failed to load: ${adRequestError.description}")
                }
                // If the host activity is null or destroyed when loading finishes (null also fails
                // the != false test), the banner is destroyed at once.
                override fun onAdLoaded() { if (activity?.isDestroyed != false) bannerAdView?.destroy() }
                override fun onImpression(data: ImpressionData?) { data?.let { mAdsStatistic.reportImpression(it) } }
            })

            adView.loadAd(AdRequest.Builder(AD_UNIT_ID_BANNER).build())
        }
    }

    private fun loadInterstitialAd() {
        val request = AdRequest.Builder(AD_UNIT_ID_INTERSTITIAL).build()
        // Without a loader (never created, or reset in onDestroy), the request is dropped.
        interstitialLoader?.let { loader ->
            loader.setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    Logger.log("Interstitial ad loaded successfully")
                }
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    Logger.log("Interstitial ad failed to load: ${adRequestError.description}")
                }
            })
            loader.loadAd(request)
        }
    }

    /**
     * With a callback, this serves a user tap: the callback runs once the ad loads, and a failure
     * logs an analytics event and shows a toast. Without a callback it is a silent preload.
     */
    internal fun loadRewardedAd(onRewardedLoaded: (() -> Unit)? = null) {
        val request = AdRequest.Builder(AD_UNIT_ID_REWARDED).build()
        // "Watch video" may come before any preload made the loader.
        if (rewardedLoader == null) createRewardedLoader()
        rewardedLoader?.let { loader ->
            loader.setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    // Dismissed on both outcomes, so the wait dialog closes whatever the result.
                    waitDialog?.dismiss()
                    Logger.log("Rewarded ad loaded successfully")
                    if (!waitCancelled) onRewardedLoaded?.invoke()
                }
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    waitDialog?.dismiss()
                    Logger.log("Rewarded ad failed to load: ${adRequestError.description}")
                    if (onRewardedLoaded != null && !waitCancelled) {
                        viewModel.logEvent("ad_free_ad_load_failed")
                        context?.let { Toast.makeText(it, R.string.ad_free_ad_load_error, Toast.LENGTH_LONG).show() }
                    }
                }
            })
            loader.loadAd(request)
        }
    }

    private fun showRewardedAd() {
        // Does nothing when no rewarded ad is loaded.
        rewardedAd?.let { ad ->
            ad.setAdEventListener(object : RewardedAdEventListener {
                override fun onAdShown() { Logger.log("Rewarded ad shown") }
                override fun onAdFailedToShow(adError: AdError) {
                    Logger.log("Rewarded ad failed to show: ${adError.description}")
                    context?.let { Toast.makeText(it, R.string.ad_free_ad_load_error, Toast.LENGTH_LONG).show() }
                    clearRewardedAd()
                    // Reloading without a callback prepares the next ad silently, so a later tap
                    // can show it at once.
                    loadRewardedAd()
                }
                override fun onAdDismissed() { Logger.log("Rewarded ad dismissed"); clearRewardedAd(); loadRewardedAd() }
                override fun onAdClicked() { Logger.log("Rewarded ad clicked") }
                override fun onAdImpression(data: ImpressionData?) { data?.let { mAdsStatistic.reportImpression(it) } }
                override fun onRewarded(reward: Reward) {
                    Logger.log("User earned reward for watching video")
                    // The reward goes to the view model only from here; closing the ad or failing
                    // to show it does not call this.
                    viewModel.onRewardEarned()
                }
            })
            // requireActivity throws if the fragment is no longer attached when this runs.
            ad.show(requireActivity())
        }
    }

    // ==================== Layout ====================

    private fun removeLayoutListener() {
        // Removes only from a live observer of an initialized binding, and the field is cleared in
        // every case.
        layoutListener?.let { listener ->
            if (::binding.isInitialized && binding.adContainerView.viewTreeObserver.isAlive) {
                binding.adContainerView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        layoutListener = null
    }

    private fun addLayoutListener() {
        val adContainer = binding.adContainerView
        removeLayoutListener()
        // The listener removes itself on its first callback, so each call builds the banner at
        // most once, after the container has a real width.
        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                removeLayoutListener()
                // isAdded guards against a layout pass that arrives after the fragment was
                // removed.
                if (isAdded) computeBannerSize()?.let { size -> bannerAdView = createBannerAd(size) }
            }
        }
        adContainer.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun showInterstitialAd() {
        // Does nothing if no interstitial has loaded yet, so a show request that comes before the
        // preload finishes is dropped.
        interstitialAd?.let { ad ->
            ad.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() { viewModel.onInterstitialShown() }
                override fun onAdFailedToShow(adError: AdError) {
                    clearInterstitialAd()
                    loadInterstitialAd()
                }
                // After dismissal or a failed show, the next interstitial is requested through the
                // same loader.
                override fun onAdDismissed() {
                    clearInterstitialAd()
                    loadInterstitialAd()
                }
                override fun onAdClicked() {}
                override fun onAdImpression(data: ImpressionData?) { data?.let { mAdsStatistic.reportImpression(it) } }
            })
            ad.show(requireActivity())
        }
    }

    private fun requestRewardedAd() {
        // A ready ad is shown at once. Otherwise a cancellable wait dialog covers the load, and
        // the ad is shown on success.
        if (rewardedAd != null) {
            showRewardedAd()
        } else {
            waitCancelled = false
            activity?.let { act ->
                waitDialog = WaitDialog(act, R.string.ad_watch_video_wait) { onWaitCancelled() }
                waitDialog?.show()
            }
            loadRewardedAd { showRewardedAd() }
        }
    }

    private fun onWaitCancelled() {
        Logger.log("User cancelled waiting for rewarded ad")
        waitCancelled = true
    }

    // ==================== Lifecycle ====================

    private fun resetInterstitialState() {
        // Dropping the loader makes later interstitial requests do nothing until
        // createInterstitialLoader runs again.
        interstitialLoader = null
        clearInterstitialAd()
    }

    private fun resetRewardedState() {
        rewardedLoader = null
        clearRewardedAd()
        // Closes any wait dialog still open when the fragment is destroyed.
        waitDialog?.dismiss()
    }

    private suspend fun applyAdsState(status: AdsState) {
        // The delays stagger setup: one second before the banner's layout listener, then three
        // more before the interstitial preload and the AdsPrompt. If the view drops below STARTED
        // during a delay, repeatOnLifecycle cancels the rest of the setup.
        if (status.adsEnabled) {
            binding.layoutAdsBackground.visibility = View.VISIBLE
            delay(1000)
            addLayoutListener()
            delay(3000)
            createInterstitialLoader()
            loadInterstitialAd()
            // The prompt is skipped if the fragment detached during the delays.
            val ctx = context ?: return
            val act = activity ?: return
            AdsPrompt(ctx).show(act)
        } else {
            binding.layoutAdsBackground.visibility = View.GONE
            // Turning ads off tears down the banner and drops loaded ads but keeps the loaders, so
            // turning ads back on can load again.
            destroyBanner()
            clearInterstitialAd()
            clearRewardedAd()
        }
    }

    private suspend fun handleAdEvent(event: AdsEvent) {
        when (event) {
            AdsEvent.ShowInterstitial -> showInterstitialAd()
            // The preload is skipped when an ad is already waiting; otherwise a fresh loader is
            // made each time.
            AdsEvent.PreloadRewarded -> if (rewardedAd == null) {
                createRewardedLoader()
                loadRewardedAd()
            }
            AdsEvent.ShowRewarded -> requestRewardedAd()
            is AdsEvent.PointsEarned -> context?.let { ctx ->
                Toast.makeText(ctx, ctx.getString(R.string.ad_free_points_earned, event.points), Toast.LENGTH_LONG).show()
            }
        }
    }

    // ==================== Fragment Lifecycle ====================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_ads, container, false)
        // Set here, before onViewCreated starts the coroutines whose ad callbacks report
        // impressions through it.
        mAdsStatistic = AdsStatistic(requireActivity())
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Loaders and unshown ads outlive the view and are dropped only when the fragment itself
        // is destroyed.
        resetInterstitialState()
        resetRewardedState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The banner and wait dialog belong to this view and the activity window, so they are
        // released together with the view.
        removeLayoutListener()
        destroyBanner()
        waitDialog?.dismiss()
        waitDialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection runs only while the view is at least STARTED and restarts each time it
        // returns there, so a state is applied again if the flow re-emits on resubscription.
        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.dispatcher()) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.adsState().collect { applyAdsState(it) }
            }
        }

        // Kept in a separate coroutine so the delays in applyAdsState never hold back events.
        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.dispatcher()) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events().collect { handleAdEvent(it) }
            }
        }
    }
}
