/*
 * Chooses the ad format (interstitial, banner or both) from a stored setting that falls back to a
 * remote-config default, and drives the app-wide AdsManager to match. Construction resolves the
 * format, preloads an interstitial unless the format is banner-only, and hands six ad unit IDs
 * parsed from remote-config JSON to AdsManager. Banner and interstitial calls are gated by the
 * package-hash check, the ads flag in Files and the current format, and refreshAds reads the
 * format again. Interstitial outcomes are sent as broadcasts restricted to the app's own package.
 */
package ru.obmeto.mocklocations.core2016

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ads.AdsManager
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.MyApplication
import java.lang.reflect.Type

class AdController(private val activity: Activity, private val adLayout: LinearLayout?) {
    /**
     * The shared AdsManager comes from the Application, so every controller drives the same
     * instance.
     */
    private val adHelper: AdsManager = (activity.application as MyApplication).bootstrapper
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    private val remoteConfig: RemoteConfigHelper = RemoteConfigHelper(activity)
    private val files: Files = Files(activity)
    private val settings: SettingsStore = SettingsStore(activity)
    /**
     * Always one of "interstitial_ad", "banner_ad" or "both_ad" after loadAdFormat.
     */
    private var adFormat: String
    private val appKeysName = "ads_keys"
    private val adFormatKey = "AdFormat"
    private val defaultAdOptions = "default_ads"
    private val adsPrefix = "ads_is_"
    private val adsChangedPrefix = "ads_changed_to_"

    init {
        adFormat = loadAdFormat()
        if (adFormat != "banner_ad") {
            loadInterstitialIfAllowed()
        }
        val list = loadAdKeys()
        // IDs are applied only when exactly six keys arrive; otherwise AdsManager keeps the ones
        // it already has.
        if(list.size == 6) {
            adHelper.setAdUnitIds(
                list[0], list[1], list[2],
                list[3], list[4], list[5]
            )
        }
    }


    private fun loadAdFormat(): String {
        val remoteDefault = remoteConfig.getString(defaultAdOptions)
        // The stored setting falls back to the remote default; a separate event is logged when the
        // two differ.
        val storedFormat = settings.getStringByScope(adFormatKey, remoteDefault, true)
        analytics.logEvent(adsPrefix + storedFormat, Bundle())
        if (remoteDefault != storedFormat) {
            analytics.logEvent(adsChangedPrefix + storedFormat, Bundle())
        }
        // An unknown or empty value falls back to showing both formats.
        return when(storedFormat) {
            "interstitial_ad",
            "banner_ad",
            "both_ad" -> storedFormat
            else -> "both_ad"
        }
    }

    /**
     * Compares the package name's hash with a fixed constant; it returns true when they differ,
     * and callers then skip ads.
     */
    private fun isExcludedPackage(): Boolean = activity.applicationInfo.packageName.hashCode() != 285720080

    private fun loadInterstitialIfAllowed() {
        if (isExcludedPackage()) return
        if (!files.isAdsEnabled()) return
        adHelper.loadInterstitial(activity)
    }

    fun showInterstitial() {
        // Unlike the gated paths, this always loads, without checking the package, the ads flag or
        // the format.
        adHelper.loadInterstitial(activity)
    }

    fun hideBanner() {
        if (adLayout != null) adLayout.visibility = View.GONE
        adHelper.hideBanner()
    }

    fun showBanner() {
        if (isExcludedPackage()) return
        if (!files.isAdsEnabled()) return
        if (adFormat != "both_ad" && adFormat != "banner_ad") {
            Logger.log("Not show banner adLayout=" + (adLayout != null) + " adPref=" + adFormat)
            return
        }
        if (adLayout != null) adLayout.visibility= View.VISIBLE
        if (adLayout != null) {
            adHelper.showBanner(adLayout)
        } else {
            Logger.log("adLayout = null")
        }
    }

    fun refreshAds() {
        adFormat = loadAdFormat()
        if (!files.isAdsEnabled()) return
        // Interstitial-only hides the banner; a banner format only pauses the manager rather than
        // showing a banner.
        if (adFormat == "interstitial_ad") {
            hideBanner()
        } else if (adFormat == "both_ad" || adFormat == "banner_ad") {
            adHelper.pause()
        }
        if (adFormat != "banner_ad") {
            loadInterstitialIfAllowed()
        }
    }

    fun showRewardedAd() {
        if (isExcludedPackage()) return
        if (!files.isAdsEnabled()) return
        if (adFormat == "banner_ad") return
        // Shows an interstitial despite the method name; the first callback sends 22, and the
        // other two send 23.
        adHelper.showInterstitial(
            activity,
            { sendBroadcastMessage(22) },
            { sendBroadcastMessage(23) },
            { sendBroadcastMessage(23) }
        )
    }

    fun showRewardedAds(
        onRewarded: () -> Unit,
        onProviderHaveNotAds: () -> Unit,
        onErrorLoadAds: () -> Unit
    ) {
        // Not gated by the package check, the ads flag or the format.
        adHelper.showRewarded(activity, onRewarded, onProviderHaveNotAds, onErrorLoadAds)
    }

    fun onAdDismissed() {
        hideBanner()
    }

    fun resumeAds() {
        adHelper.resume()
    }
    private fun sendBroadcastMessage(msg: Int) {
        val intent = Intent("com.example.fakegpsrouteandlocation.ServFL")
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(activity.packageName)
        intent.putExtra("msg", msg)
        activity.sendBroadcast(intent)
    }

    fun loadAdKeys(): List<String>{
        val jsonKeys = remoteConfig.getString(appKeysName )
        // Expects remote config to hold a JSON array of strings, which Gson parses through the
        // TypeToken.
        val listType: Type = object : TypeToken<List<String>>() {}.type
        val list:List<String> = Gson()
            .fromJson(jsonKeys, listType)
        Logger.log("list: $list")
        return list
    }
}
