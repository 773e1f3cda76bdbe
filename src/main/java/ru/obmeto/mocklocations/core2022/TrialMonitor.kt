/*
 * Keeps a trial end time as epoch milliseconds in preferences under "endTrialTime", where 0 means
 * unset. Construction seeds a 24-hour trial on first launch and logs to Firebase Analytics whether
 * the trial is active. The trial counts as active only for a Russian device language and only
 * until the stored end. addTrialTime extends that end, and launchExtendTrialActivityIfNeed offers
 * an extension as the end nears.
 */
package ru.obmeto.mocklocations.core2022

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale
import java.util.concurrent.TimeUnit

import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.core2016.PrefHelper
import ru.obmeto.mocklocations.core2016.RemouteHelper
import ru.obmeto.mocklocations.ui.ExtendTrialActivity

class TrialMonitor(val ct: Context) {
    lateinit var mPrefHelper: PrefHelper
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    init {
        // mPrefHelper must be assigned before the seeding call below, which reads and writes
        // through it, so the active check that follows sees the seeded end.
        mPrefHelper = PrefHelper(ct)
        initEndTrialDateFirstLaunch()

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics =  FirebaseAnalytics.getInstance(ct)

        if (isTrialActive()) {
            mFirebaseAnalytics.logEvent("trial_active", Bundle())
        } else {
            mFirebaseAnalytics.logEvent("trial_not_active", Bundle())
        }
    }

    private fun initEndTrialDateFirstLaunch() {
        if (getEndTrialMillis() == 0L) {
            setEndTrialInMillis(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24L))
        }
    }

    fun addTrialTime(timeInMillis: Long) {
        // Extends from the stored end while it still lies ahead, otherwise from now, so lapsed
        // time is not credited. An end 2 h ahead plus 1 h gives 3 h ahead, and an end 5 h past
        // plus 1 h gives 1 h from now.
        if (getEndTrialMillis() > System.currentTimeMillis()){
            setEndTrialInMillis(getEndTrialMillis()+timeInMillis)
        } else {
            setEndTrialInMillis(System.currentTimeMillis()+timeInMillis)
        }
    }

    fun checkIsExtendedTrialEnabled(act: Activity) {
        val isExtendedTrialEnabled = RemouteHelper(act).getBoolean("is_extended_trial_enabled")
        mPrefHelper.putBoolean("is_extended_trial_enabled", isExtendedTrialEnabled)
    }

    fun getEndTrialMillis(): Long {
        return mPrefHelper.getLong("endTrialTime", 0L).toLong()
    }

    fun setEndTrialInMillis(dateInMillis : Long) {
        mPrefHelper.putLong("endTrialTime", dateInMillis)
    }

    fun isExtendedTrialEnabled() : Boolean {
        return Locale.getDefault().language == "ru";
    }

    fun isTrialActive() : Boolean {
        if (!isExtendedTrialEnabled()) return false
        return System.currentTimeMillis() <= getEndTrialMillis()
    }

    fun launchExtendTrialActivityIfNeed() {
        val checkbox = mPrefHelper.getBoolean("show_extend_trial_activity", true)
        // This is also true once the trial has expired, since the difference is then negative.
        // With 2 h left the difference is 7,200,000 ms, which is under the 10,800,000 ms limit.
        val isLowerThanThreeHours = (getEndTrialMillis() - System.currentTimeMillis()) < TimeUnit.HOURS.toMillis(3L)
        val isNotPaidUser = Files(ct).getPurchaseState() != 1

        if (!checkbox) {
            mFirebaseAnalytics.logEvent("trial_launch_activity_disabled", Bundle())
        }

        if (checkbox && isLowerThanThreeHours && isExtendedTrialEnabled() && isNotPaidUser) {
            ct.startActivity(Intent(ct, ExtendTrialActivity::class.java))
        }
    }
}
