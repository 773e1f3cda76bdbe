/*
 * Runs the ad-consent flow and answers later questions about the stored decision.
 * requestConsentIfNeed starts a main-thread coroutine only when ads are enabled.
 * requestInternalConsent reads the integer stored under "consent_for_ads" and stops if any
 * decision is already saved. Otherwise it asks the Consent SDK whether the request comes from the
 * EEA or an unknown region, and either saves NO_NEED_REQUEST or shows a modal dialog and saves the
 * answer. getUserConsent reads that same preference key, so it reflects only what this flow has
 * written.
 */
package ru.obmeto.mocklocations.core2024

import ru.obmeto.mocklocations.core2016.Logger

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.L
import ru.obmeto.mocklocations.core2016.PrefHelper
import ru.obmeto.mocklocations.core2022.adshelper.AdsMediator

// Запрос согласия пользователя на показ рекламы (Consent SDK)
class ConsentHelper(ct: Context) {
    private val mFiles: Files = Files(ct)
    private val mPrefHelper: PrefHelper = PrefHelper(ct)

    // Оборачиваем callback API Consent SDK в suspend-функцию
    private suspend fun getIsEurope(activity: Activity): Boolean {
        // The coroutine stays suspended until the SDK calls one of the two listener methods, and
        // each method resumes it once with a Boolean.
        return suspendCoroutine { continuation ->
            val consentInformation = ConsentInformation.getInstance(activity)
            val publisherIds = arrayOf("pub-0000000000000000")
            consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // This is true both inside the EEA and when the region cannot be determined,
                    // so an undetermined region still leads to the dialog.
                    val isRequestLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown
                    continuation.resume(isRequestLocationInEeaOrUnknown)
                }

                override fun onFailedToUpdateConsentInfo(reason: String) {
                    Logger.log("Handle failure to update consent info")
                    // A failed update leaves the region unknown, which gets the dialog as above.
                    continuation.resume(true)
                }
            })
        }
    }

    private fun getSavedConsentStatus(): AdsMediator.ConsentAdsStatus {
        // A missing key yields UNKNOWN's value. Any stored integer that matches none of the three
        // known values also maps to UNKNOWN, so the whole flow runs again on the next call.
        val savedConsentStatus = mPrefHelper?.getInt("consent_for_ads", AdsMediator.ConsentAdsStatus.UNKNOWN.value) ?: AdsMediator.ConsentAdsStatus.UNKNOWN
        return when (savedConsentStatus) {
            AdsMediator.ConsentAdsStatus.CONSENT.value -> AdsMediator.ConsentAdsStatus.CONSENT
            AdsMediator.ConsentAdsStatus.DO_NOT_CONSENT.value -> AdsMediator.ConsentAdsStatus.DO_NOT_CONSENT
            AdsMediator.ConsentAdsStatus.NO_NEED_REQUEST.value -> AdsMediator.ConsentAdsStatus.NO_NEED_REQUEST
            else -> AdsMediator.ConsentAdsStatus.UNKNOWN
        }
    }

    private suspend fun requestInternalConsent(activity: Activity) {
        Logger.log("Start request consent flow...")
        val savedConsentStatus = getSavedConsentStatus()
        Logger.log("Saved consent status = $savedConsentStatus")
        // Any saved decision ends the flow, including NO_NEED_REQUEST. The user is therefore asked
        // only while the stored value is still UNKNOWN.
        if (savedConsentStatus != AdsMediator.ConsentAdsStatus.UNKNOWN) {
            return
        }
        val isEurope = getIsEurope(activity)
        Logger.log("Is europe = $isEurope")
        if (!isEurope) {
            // Saving this means later launches skip the SDK network query entirely.
            saveConsentStatus(AdsMediator.ConsentAdsStatus.NO_NEED_REQUEST)
            return
        }
        val userAnswer = showConsentDialog(activity)
        Logger.log("User answer = $userAnswer")
        // The status is saved only after a button is clicked. If the dialog is never answered, the
        // preference stays UNKNOWN and the flow repeats on the next call.
        saveConsentStatus(userAnswer)
    }

    private fun saveConsentStatus(status: AdsMediator.ConsentAdsStatus) {
        mPrefHelper?.putInt("consent_for_ads", status.value)
    }

    private suspend fun showConsentDialog(activity: Activity): AdsMediator.ConsentAdsStatus {
        return suspendCoroutine { continuation ->
            val alertDialog = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_consent_ads, null)
            alertDialog.setView(dialogView)
            val hiperlTextButton = dialogView.findViewById<TextView>(R.id.privacy_hiperlink)
            hiperlTextButton.text = Html.fromHtml(
                "<a href=\"${activity.getString(R.string.privacy_polycy_site)}\">${activity.getString(R.string.privacy_polycy)}" + "</a>")
            // Without LinkMovementMethod the anchor would render as text but not open the privacy
            // policy when tapped.
            hiperlTextButton.movementMethod = LinkMovementMethod.getInstance()
            hiperlTextButton.setLinkTextColor(Color.BLUE)
            val buttonConsent = dialogView.findViewById<Button>(R.id.button_consent)
            val buttonDoNotConsent = dialogView.findViewById<Button>(R.id.button_do_not_consent)
            val alertConsentDialog = alertDialog.create()
            // Back presses and outside touches cannot close the dialog, so one of the two buttons
            // is the only way to resume the suspended coroutine.
            alertConsentDialog.setCancelable(false)
            alertConsentDialog.setCanceledOnTouchOutside(false)
            alertConsentDialog.show()
            buttonConsent?.setOnClickListener {
                // Resuming continues requestInternalConsent on the Main dispatcher, which then
                // saves CONSENT.
                continuation.resume(AdsMediator.ConsentAdsStatus.CONSENT)
                alertConsentDialog.dismiss()
            }
            buttonDoNotConsent?.setOnClickListener {
                continuation.resume(AdsMediator.ConsentAdsStatus.DO_NOT_CONSENT)
                alertConsentDialog.dismiss()
            }
        }
    }

    /**
     * Returns a three-way result. For example, NO_NEED_REQUEST yields null, the same as an
     * unanswered or never-requested state.
     */
    fun getUserConsent(): Boolean? {
        val savedConsentStatus = getSavedConsentStatus()
        if (savedConsentStatus == AdsMediator.ConsentAdsStatus.CONSENT) {
            return true
        }
        if (savedConsentStatus == AdsMediator.ConsentAdsStatus.DO_NOT_CONSENT) {
            return false
        }
        // NO_NEED_REQUEST, UNKNOWN
        return null
    }

    fun requestConsentIfNeed(act: Activity) {
        // When ads are disabled, nothing is written, so getUserConsent keeps returning null.
        if (!mFiles.isAdsEnabled) {
            Logger.log("В полной версии не запрашиваем согласие на показ рекламы")
            return
        }
        // The Main dispatcher is required because the dialog is inflated and shown directly inside
        // this coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            requestInternalConsent(act)
        }
    }
}
