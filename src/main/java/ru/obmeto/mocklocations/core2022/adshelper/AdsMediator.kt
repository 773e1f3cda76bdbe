/*
 * Routes banner, interstitial and rewarded ad requests from screens to one provider object,
 * holding them in a queue until that provider reports that its setup has finished. initiliazeAds
 * builds the key list and reads the stored consent answer, then starts provider setup once; the
 * setup callback sets a flag and runs the queued actions in the order they were added. A separate
 * consent flow started by requestConsentIfNeed asks users in the EEA, or whose region is unknown,
 * through a dialog that cannot be dismissed without an answer. It stores that answer in
 * preferences and passes it to the provider once the provider is ready. Interstitials are also
 * limited by a minimum gap between shows, read from remote settings.
 */
package ru.obmeto.mocklocations.core2022.adshelper

import ru.obmeto.mocklocations.core2016.Logger

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentStatus
import com.google.android.ump.ConsentInformation
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.L
import ru.obmeto.mocklocations.core2016.PrefHelper
import ru.obmeto.mocklocations.core2016.RemouteHelper

class AdsMediator {

    /**
     * The value is what gets stored under "consent_for_ads", and getSavedConsentStatus maps it
     * back to a status, so changing a number changes how previously saved answers are read.
     */
    enum class ConsentAdsStatus(val value: Int) {
        DO_NOT_CONSENT(-1), UNKNOWN(0), CONSENT(1), NO_NEED_REQUEST(2)
    }

    /**
     * Assigned only in initialize, and reading a lateinit before that throws
     * UninitializedPropertyAccessException, which is why the public show, pause and resume methods
     * reach it through doWhenAdsInitialized.
     */
    internal lateinit var provider: IAds
    private lateinit var consentInformation: ConsentInformation
    private lateinit var sharedPref: SharedPreferences
    private var mPrefHelper: PrefHelper? = null
    private var mRemouteHelper: RemouteHelper? = null
    /**
     * Epoch millis of the last allowed interstitial; starting at 0 means the first check passes
     * for any realistic gap.
     */
    private var prevAdsTime: Long = 0
    /**
     * getAndSet flips this atomically, so provider setup starts only on the first initiliazeAds
     * call.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Set by invokeWhenAdsInitialized; once true, doWhenAdsInitialized runs actions immediately
     * instead of queuing them.
     */
    private val isAdsInitialized = AtomicBoolean(false)
    private val listeners = mutableListOf<() -> Unit>()
    /**
     * Consumed by position in initialize: indexes 0 to 2 are the Google ids and 3 to 5 the Yandex
     * ids, matching the order of the setKeys parameters.
     */
    private var keyList = listOf<String>()

    companion object {
        const val ADS_PREF_FILE = "ads_pref_file"
        // loadAdsType returns GOOGLE_ADS when this key has never been written.
        const val ADS_TYPE = "ads_type"

        const val YANDEX_ADS = 0
        const val GOOGLE_ADS = 1

        const val YANDEX_DEMO_BANNER_ID = "R-M-DEMO-320x50"
    }

    /**
     * The gap falls back to 3 seconds while mRemouteHelper is null. Example with a 3 s gap (3000
     * ms): last show at 10000 and now 12500 gives 2500, which is not above 3000, so the result is
     * false; at 13001 it is true and prevAdsTime becomes 13001. Exactly 3000 is refused because
     * the comparison is strict.
     */
    private fun checkIsTimeForAds(): Boolean {
        val minTimeMillisBetweenPages = (mRemouteHelper?.getLong("seconds_between_ads") ?: 3) * 1000
        val nowTimeMillis = System.currentTimeMillis()
        val absoluteMillies = nowTimeMillis - prevAdsTime
        Logger.log(
            "Собрались показать межстраничную рекламу \n"
                    + "время с предыдущего показа = $absoluteMillies миллесекунд \n"
                    + "минимальное время между показами = $minTimeMillisBetweenPages миллисекунд"
        )
        // The time is recorded only when a show is allowed, so refused attempts do not push the
        // next window back.
        return if (absoluteMillies > minTimeMillisBetweenPages) {
            prevAdsTime = nowTimeMillis
            Logger.log("Показ межстраничной рекламы разрешен")
            true
        } else {
            false
        }
    }

    /**
     * The whole call waits for initialization. When throttled, only doAfterAds runs, so callers
     * should continue their flow in that callback.
     */
    fun showInterstitialAds(
        activity: Activity,
        doWhenShowAds: () -> Unit,
        doAfterAds: () -> Unit,
        doWhenErrorAds: () -> Unit
    ) {
        doWhenAdsInitialized {
            if (checkIsTimeForAds()) {
                provider.showInterstitialAds(
                    activity,
                    doWhenShowAds,
                    doAfterAds,
                    doWhenErrorAds
                )
                Logger.log(
                    "provider.showInterstitialAds(activity, doWhenShowAds, doAfterAds, doWhenErrorAds)"
                )
            } else {
                // Lets the caller continue as if an ad had been shown and closed.
                doAfterAds.invoke()
            }
        }
    }

    /**
     * Unlike interstitials, rewarded ads are not throttled; the request is only queued until the
     * provider is ready.
     */
    fun showRewardedAds(
        activity: Activity,
        onRewarded: () -> Unit,
        onProviderHaveNotAds: () -> Unit,
        onErrorLoadAds: () -> Unit
    ) {
        doWhenAdsInitialized {
            provider.showRewardedAds(activity, onRewarded, onProviderHaveNotAds, onErrorLoadAds)
            Logger.log(
                "provider.showRewardedAds(activity, onRewarded, onProviderHaveNotAds, onErrorLoadAds)"
            )
        }
    }

    /**
     * The container and activity stay captured in the queued action until initialization finishes.
     */
    fun showBanner(container: LinearLayout, act: Activity) {
        doWhenAdsInitialized {
            provider.showBanner(container, act)
            Logger.log("provider.showBanner(container, act)")
        }
    }

    fun loadInterstitialAds(activity: Activity) {
    }

    fun pauseBanner() {
        doWhenAdsInitialized {
            provider.pauseBanner()
            Logger.log(" provider.pauseBanner()")
        }
    }

    fun closeBanner() {
        doWhenAdsInitialized {
            provider.hideBanner()
            Logger.log("provider.hideBanner()")
        }
    }

    fun resumeBanner() {
        doWhenAdsInitialized {
            provider.resumeBanner()
            Logger.log("provider.resumeBanner()")
        }
    }

    /**
     * Like the banner calls, this is deferred while setup is pending and reaches the provider only
     * after it is ready.
     */
    fun onDestroyActivity() {
        doWhenAdsInitialized {
            provider.onDestroyActivity()
            Logger.log("provider.onDestroyActivity()")
        }
    }

    /**
     * Это функция первичной интиализации  рекламы
     * @onComplete - колбек, вызывается после инициализации рекламного провайдера
     * (или сразу, если инициализация уже была запущена).
     * */
    fun initiliazeAds(act: Activity, onComplete: () -> Unit) {

        // Must be created before getSavedConsentStatus. While it is null, the saved status reads
        // as UNKNOWN and saveConsentStatus writes nothing.
        mPrefHelper = PrefHelper(act)

        // Replaced on every call, but only initialize reads it, and initialize runs once.
        keyList = createKeys()

        Logger.log("Load consent ...")
        val consentStatus = getSavedConsentStatus()
        Logger.log("Saved consent status = $consentStatus")
        val application = act.application

        // At first setup the provider receives the stored answer; an answer given later reaches it
        // through requestInternalConsent.
        initializeMobileAdsSdk(application, consentStatus, onComplete)
    }

    /**
     * Only writes the choice to preferences; initialize does not read it when building the
     * provider.
     */
    fun setAdsProvider(ct: Context, adsCompany: Int) {
        saveAdsType(ct, adsCompany)
    }

    fun saveAdsType(ct: Context, adsType: Int) {
        val sPref = ct.getSharedPreferences(ADS_PREF_FILE, Context.MODE_PRIVATE)
        val ed = sPref.edit()
        ed.putInt(ADS_TYPE, adsType)
        ed.apply()
    }

    fun loadAdsType(ct: Context): Int {
        val sPref = ct.getSharedPreferences(ADS_PREF_FILE, Context.MODE_PRIVATE)
        return sPref.getInt(ADS_TYPE, GOOGLE_ADS)
    }

    /**
     * Expects the remote "ads_keys" value to be a JSON array of strings, such as ["a","b"], parsed
     * by Gson into a List.
     */
    fun loadKeys(activity: Activity): List<String> {

        val type = object : TypeToken<List<String>>() {}.type
        val remouteHelper = RemouteHelper(activity)
        val keysString = remouteHelper.getString("ads_keys")

        val list: List<String> = Gson().fromJson<Any>(keysString, type) as List<String>
        Logger.log("list: $list")
        return list
    }

    fun requestConsentIfNeed(activity: AppCompatActivity) {
        Logger.log("Request Consent If Need")
        // Runs on the main dispatcher because the consent dialog has to be built and shown on the
        // UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            requestInternalConsent(activity)
        }
    }

    /**
     * Acts only when no answer is stored. Any saved status, including NO_NEED_REQUEST, makes it
     * return early, so a user who has already been handled is never asked again.
     */
    private suspend fun requestInternalConsent(activity: Activity) {

        Logger.log("Start request consent flow...")

        val consentStatus = getSavedConsentStatus()
        Logger.log("Saved consent status = $consentStatus")
        val resultConsentStatus = if (consentStatus == ConsentAdsStatus.UNKNOWN) {
            // показываем диалог о согласии
            val isEurope = getIsEurope(activity)
            Logger.log("Is europe = $isEurope")
            if (isEurope) {
                showConsentDialog(activity)
            } else {
                ConsentAdsStatus.NO_NEED_REQUEST
            }
        } else {
            // Leaves the function entirely, so nothing is saved or forwarded.
            return
        }
        Logger.log("User answer = $resultConsentStatus")
        // NO_NEED_REQUEST is saved as well, so the region lookup is not repeated on later
        // launches.
        saveConsentStatus(resultConsentStatus)
        // The answer also reaches the provider, which may have been initialized before it.
        when (resultConsentStatus) {
            ConsentAdsStatus.CONSENT -> doWhenAdsInitialized { provider.setUserConsent(true) }
            ConsentAdsStatus.DO_NOT_CONSENT -> doWhenAdsInitialized { provider.setUserConsent(false) }
            else -> {}
        }
    }

    private fun saveConsentStatus(resultConsentStatus: ConsentAdsStatus) {
        mPrefHelper?.putInt("consent_for_ads", resultConsentStatus.value)
    }

    /**
     * Integers outside the four enum values, such as 5, become UNKNOWN, which reopens the consent
     * flow.
     */
    private fun getSavedConsentStatus(): ConsentAdsStatus {
        val retint: Int =
            mPrefHelper?.getInt("consent_for_ads", ConsentAdsStatus.UNKNOWN.value) ?: ConsentAdsStatus.UNKNOWN.value
        return when (retint) {
            ConsentAdsStatus.CONSENT.value -> ConsentAdsStatus.CONSENT
            ConsentAdsStatus.DO_NOT_CONSENT.value -> ConsentAdsStatus.DO_NOT_CONSENT
            ConsentAdsStatus.UNKNOWN.value -> ConsentAdsStatus.UNKNOWN
            ConsentAdsStatus.NO_NEED_REQUEST.value -> ConsentAdsStatus.NO_NEED_REQUEST
            else -> ConsentAdsStatus.UNKNOWN
        }

    }

    private suspend fun getIsEurope(activity: Activity): Boolean {
        // Bridges the listener API into a suspend call; each listener path resumes the
        // continuation exactly once.
        return suspendCoroutine {
            val consentInformation = com.google.ads.consent.ConsentInformation.getInstance(activity)
            val publisherIds = arrayOf("pub-0000000000000000")
            consentInformation.requestConsentInfoUpdate(
                publisherIds,
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // True both inside the EEA and when the location cannot be determined.
                        val isEurope = consentInformation.isRequestLocationInEeaOrUnknown()
                        it.resume(isEurope)
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        Logger.log("Handle failure to update consent info")
                        // A failed update leaves the region unknown, which counts as EEA as above.
                        it.resume(true)
                    }
                })
        }
    }

    /**
     * Suspends until one of the two buttons is pressed. The dialog is made non-cancelable so back
     * presses or outside touches cannot close it and leave the coroutine waiting.
     */
    private suspend fun showConsentDialog(activity: Activity): ConsentAdsStatus {
        return suspendCoroutine { continuation ->
            val dialogBuilder = AlertDialog.Builder(activity)
            val inflater: LayoutInflater = activity.getLayoutInflater()
            val dialogView: View = inflater.inflate(R.layout.dialog_consent_ads, null)
            dialogBuilder.setView(dialogView)

            val hiperlink: TextView = dialogView.findViewById(R.id.privacy_hiperlink)
            // Builds an anchor from two string resources, and LinkMovementMethod makes the link
            // clickable inside the TextView.
            hiperlink.text = Html.fromHtml("<a href=\"" + activity
                .getString(R.string.privacy_polycy_site) + "\">" + activity.getString(R.string.privacy_polycy) + "</a>");
            hiperlink.movementMethod = LinkMovementMethod.getInstance();
            hiperlink.setLinkTextColor(Color.BLUE);
            val consentBtn = dialogView
                .findViewById<Button>(R.id.button_consent)
            val btnDontConsent = dialogView
                .findViewById<Button>(R.id.button_do_not_consent)
            val dialog = dialogBuilder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            consentBtn?.setOnClickListener {
                continuation.resume(ConsentAdsStatus.CONSENT)
                dialog.dismiss()
            }
            btnDontConsent?.setOnClickListener {
                continuation.resume(ConsentAdsStatus.DO_NOT_CONSENT)
                dialog.dismiss()
            }
        }
    }

    /**
     * Returns six ids in a fixed order: Google banner, interstitial and rewarded, then Yandex in
     * the same order. initialize depends on these positions.
     */
    fun createKeys(): List<String> {
        val demoKeyBanner1 = "ca-app-pub-3940256099942544/6300978111"
        val demoKeyInterstListAd1 = "ca-app-pub-3940256099942544/1033173712"
        val demoKeyVideoListAd1 = "ca-app-pub-3940256099942544/5224354917"
        val demoKeyBanner2 = "R-M-0000000-1"
        val demoKeyInterstListAd2 = "R-M-0000000-2"
        val demoKeyVideoListAd2 = "R-M-0000000-3"
        val list = listOf(
            demoKeyBanner1,
            demoKeyInterstListAd1,
            demoKeyVideoListAd1,
            demoKeyBanner2,
            demoKeyInterstListAd2,
            demoKeyVideoListAd2
        )

        Logger.log(Gson().toJson(list))
        return list
    }

    private fun initializeMobileAdsSdk(
        application: Application,
        consentStatus: ConsentAdsStatus,
        onComplete: () -> Unit
    ) {
        // getAndSet returns the previous value, so a repeat call sees true and calls onComplete
        // right away, possibly before setup ends; queued actions still wait for isAdsInitialized.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            Logger.log("Реклама уже инициализирована")
            onComplete.invoke()
            return
        }
        Logger.log("Initialize the Mobile Ads SDK.")
        Logger.log("MobileAds.initialize(this)")
        Logger.log("Mobile ads Cosent status = $consentStatus")

        // When setup completes, the flag is set and the queue is drained before the caller's
        // onComplete runs, so pending ad calls are dispatched first.
        initialize(application, consentStatus) {
            Logger.log("Ads top level init complete")
            invokeWhenAdsInitialized()
            onComplete.invoke()
        }
    }

    private fun initialize(application: Application, consentStatus: ConsentAdsStatus, onComplete: () -> Unit) {

        // The provider here is always YandexAds, so setKeys takes its Yandex branch.
        provider = YandexAds()
        // For any other list size setKeys is skipped, and the provider keeps whatever ids it
        // already has.
        if (keyList.size == 6) {
            setKeys(
                keyList[0],
                keyList[1],
                keyList[2],
                keyList[3],
                keyList[4],
                keyList[5]
            )
        }

        // Consent is applied before provider.initialize is called. UNKNOWN and NO_NEED_REQUEST
        // pass nothing to the provider.
        when (consentStatus) {
            ConsentAdsStatus.CONSENT -> provider.setUserConsent(true)
            ConsentAdsStatus.DO_NOT_CONSENT -> provider.setUserConsent(false)
            else -> {}
        }

        provider.initialize(application) {
            onComplete()
        }

        sharedPref = application.getSharedPreferences(ADS_PREF_FILE, Context.MODE_PRIVATE)
        mRemouteHelper = RemouteHelper(null)
    }

    /**
     * The flag is set before draining, so an action that itself calls doWhenAdsInitialized runs at
     * once instead of adding to the list while forEach is iterating over it.
     */
    private fun invokeWhenAdsInitialized() {
        isAdsInitialized.set(true)
        listeners.forEach { it.invoke() }
        listeners.clear()
    }

    private fun doWhenAdsInitialized(action: () -> Unit) {
        if (isAdsInitialized.get()) {
            action.invoke()
        } else {
            listeners.add(action)
        }
    }

    /**
     * Picks one triple of ids based on the provider's runtime type; a provider that is neither
     * type gets no ids.
     */
    fun setKeys(
        googleBannerId: String,
        googleInterstitialId: String,
        googleRewardedId: String,
        yandexBannerId: String,
        yandexInterstitialId: String,
        yandexRewardedId: String
    ) {
        if (provider is GoogleAds) {
            provider.setBannerId(googleBannerId)
            provider.setInterstitialId(googleInterstitialId)
            provider.setRewardedId(googleRewardedId)
            Logger.log("Установили ключи для Google рекламы")
        } else if (provider is YandexAds) {
            provider.setBannerId(yandexBannerId)
            provider.setInterstitialId(yandexInterstitialId)
            provider.setRewardedId(yandexRewardedId)
            Logger.log("Установили ключи для Яндекс рекламы")
        }
    }
}
