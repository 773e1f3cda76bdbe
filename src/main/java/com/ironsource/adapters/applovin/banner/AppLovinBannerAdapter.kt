/*
 * Loads AppLovin banners for LevelPlay mediation. loadAd checks the zone id, the shared AppLovin
 * SDK instance and the requested size, and reports the first problem it finds to the listener.
 * Otherwise it maps the size to both an AppLovinAdSize and centered FrameLayout parameters, then
 * posts view creation to the main thread. destroyAd posts teardown to the same handler. Because
 * both posts go through one main-thread handler, the bannerAdView reference is only read and
 * written on the main thread, in the order the calls were posted.
 */
package com.ironsource.adapters.applovin.banner

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.ironsource.adapters.applovin.AppLovinAdapter
import com.ironsource.mediationsdk.AdapterUtils
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseBanner

class AppLovinBannerAdapter(networkSettings: NetworkSettings) : LevelPlayBaseBanner(networkSettings) {

    /**
     * Holds the view built by createAdView, which wires it to an AppLovinBannerListener.
     * destroyAdOnHandler destroys it and sets it back to null.
     */
    private var bannerAdView: AppLovinAdView? = null
    /**
     * Sends view creation and destruction to the main looper, whatever thread loadAd or destroyAd
     * is called on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun loadAd(
        adData: AdData,
        activity: Activity,
        bannerSize: ISBannerSize,
        listener: BannerAdListener
    ) {
        val zoneId = adData.getString(ZONE_ID)
        IronLog.ADAPTER_API.verbose("zoneId = ${zoneId.orEmpty()}")

        // The checks run in a fixed order: zone id, then SDK, then size. Each failure reports once
        // and returns before anything is posted, so no view is created.
        if (zoneId.isNullOrEmpty()) {
            val error = "Missing params - $ZONE_ID"
            IronLog.INTERNAL.error(error)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1002,
                error
            )
            return
        }

        val sdk: AppLovinSdk? = AppLovinAdapter.getAppLovinSdk()
        if (sdk == null) {
            val error = "AppLovin SDK instance is null"
            IronLog.INTERNAL.error(error)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1000,
                error
            )
            return
        }

        // The application context is used only for the screen-size check and dp-to-pixel
        // conversion, not for building the view.
        val context = activity.applicationContext

        // This runs before getBannerLayoutParams, so an unsupported size fails here, and the 0x0
        // fallbacks in getBannerLayoutParams are never used for a load.
        val appLovinBannerSize = getBannerSize(context, bannerSize)
        if (appLovinBannerSize == null) {
            val error = "Unsupported banner size"
            IronLog.INTERNAL.error(error)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1000,
                error
            )
            return
        }

        val bannerLayoutParams = getBannerLayoutParams(context, bannerSize)

        // The posted block captures this adapter, so loadAd returns before the view exists.
        mainHandler.post {
            createAdView(
                appLovinBannerSize,
                listener,
                bannerLayoutParams,
                this,
                sdk,
                zoneId
            )
        }
    }

    private fun getBannerLayoutParams(
        context: Context,
        bannerSize: ISBannerSize,
    ): FrameLayout.LayoutParams {
        // Each branch must match the size that getBannerSize picks for the same description. A
        // null or unrecognised description gets 0x0 parameters.
        val layoutParams = when (bannerSize.description) {
            null -> {
                FrameLayout.LayoutParams(0, 0)
            }

            RECTANGLE -> {
                FrameLayout.LayoutParams(
                    AdapterUtils.dpToPixels(
                        context,
                        MREC_WIDTH
                    ),
                    AdapterUtils.dpToPixels(context, MREC_HEIGHT)
                )
            }

            SMART -> {
                val layoutParams: FrameLayout.LayoutParams
                // On a large screen, SMART gets 728x90 dp; otherwise it gets 320x50 dp. This
                // mirrors the LEADER or BANNER choice in getBannerSize.
                if (AdapterUtils.isLargeScreen(context)) {
                    // Tablet
                    layoutParams = FrameLayout.LayoutParams(
                        AdapterUtils.dpToPixels(
                            context,
                            LEADER_WIDTH
                        ),
                        AdapterUtils.dpToPixels(
                            context,
                            LEADER_HEIGHT
                        )
                    )
                } else {
                    layoutParams = FrameLayout.LayoutParams(
                        AdapterUtils.dpToPixels(
                            context,
                            BANNER_WIDTH
                        ),
                        AdapterUtils.dpToPixels(
                            context,
                            BANNER_HEIGHT
                        )
                    )
                }
                layoutParams
            }

            CUSTOM -> {
                // The range uses until, so it excludes 61. Heights 40 through 60 get 320x50 dp,
                // while 39 or 61 fall through to 0x0.
                if (bannerSize.height in SHOW_BANNER_HEIGHT until SHOW_SMART_BANNER_HEIGHT) {
                    FrameLayout.LayoutParams(
                        AdapterUtils.dpToPixels(
                            context,
                            BANNER_WIDTH
                        ),
                        AdapterUtils.dpToPixels(context, BANNER_HEIGHT)
                    )
                } else {
                    FrameLayout.LayoutParams(0, 0)
                }
            }

            // LARGE gets the same 320x50 dp box as BANNER, because getBannerSize serves both as
            // AppLovinAdSize.BANNER.
            BANNER, LARGE -> {
                FrameLayout.LayoutParams(
                    AdapterUtils.dpToPixels(
                        context,
                        BANNER_WIDTH
                    ),
                    AdapterUtils.dpToPixels(context, BANNER_HEIGHT)
                )
            }

            else -> {
                FrameLayout.LayoutParams(0, 0)
            }
        }

        // Gravity is set after the when expression, so every branch, including the 0x0 ones, is
        // centered.
        layoutParams.gravity = Gravity.CENTER
        return layoutParams
    }

    // Maps the IronSource banner size to an AppLovin ad size, or null if unsupported
    private fun getBannerSize(
        context: Context,
        bannerSize: ISBannerSize,
    ): AppLovinAdSize? {
        // A null result makes loadAd report "Unsupported banner size". Null, unknown descriptions
        // and CUSTOM heights outside [40, 61) all end here as null.
        return when (bannerSize.description) {
            null -> {
                null
            }

            BANNER -> {
                AppLovinAdSize.BANNER
            }

            LARGE -> {
                AppLovinAdSize.BANNER
            }

            RECTANGLE -> {
                AppLovinAdSize.MREC
            }

            SMART -> {
                // Tablet
                if (AdapterUtils.isLargeScreen(context)) AppLovinAdSize.LEADER else AppLovinAdSize.BANNER
            }

            CUSTOM -> {
                if (bannerSize.height in SHOW_BANNER_HEIGHT until SHOW_SMART_BANNER_HEIGHT) {
                    AppLovinAdSize.BANNER
                } else {
                    null
                }
            }

            else -> {
                null
            }
        }
    }

    /**
     * The Handler runs posted blocks in order, so a destroy posted after a load's createAdView
     * runs after that view has been stored.
     */
    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        mainHandler.post { destroyAdOnHandler(this) }
    }

    companion object {

        private const val ZONE_ID = "zoneId"

        private const val BANNER = "BANNER"
        private const val LARGE = "LARGE"
        private const val RECTANGLE = "RECTANGLE"
        private const val SMART = "SMART"
        private const val CUSTOM = "CUSTOM"

        private const val MREC_WIDTH = 300
        private const val MREC_HEIGHT = 250
        private const val LEADER_WIDTH = 728
        private const val LEADER_HEIGHT = 90
        private const val BANNER_WIDTH = 320
        private const val BANNER_HEIGHT = 50

        // Custom sizes with a height in [40, 61) are served as a standard banner
        private const val SHOW_BANNER_HEIGHT = 40
        private const val SHOW_SMART_BANNER_HEIGHT = 61

        /**
         * The safe call makes this a no-op when no view exists, and clearing the field makes a
         * repeated destroy harmless.
         */
        private fun destroyAdOnHandler(bannerAdapter: AppLovinBannerAdapter) {
            bannerAdapter.bannerAdView?.destroy()
            bannerAdapter.bannerAdView = null
        }

        /**
         * Runs only inside the block that loadAd posts to mainHandler, so the view is built on the
         * main thread.
         */
        private fun createAdView(
            appLovinBannerSize: AppLovinAdSize,
            listener: BannerAdListener,
            bannerLayoutParams: FrameLayout.LayoutParams,
            bannerAdapter: AppLovinBannerAdapter,
            sdk: AppLovinSdk,
            zoneId: String,
        ) {

            val adView = AppLovinAdView(appLovinBannerSize)
            // The listener gets the caller's BannerAdListener, the view and the centered layout
            // parameters, so callbacks can carry all three.
            val appLovinBannerListener =
                AppLovinBannerListener(listener, adView, bannerLayoutParams)

            adView.setAdDisplayListener(appLovinBannerListener)
            adView.setAdClickListener(appLovinBannerListener)
            // Stored on the adapter so that a later destroyAd can reach and destroy this view.
            bannerAdapter.bannerAdView = adView

            sdk.adService
        }
    }
}
