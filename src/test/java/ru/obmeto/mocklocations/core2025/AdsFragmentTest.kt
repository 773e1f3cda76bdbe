/*
 * Drives the ad paths of the route editor's screen, opened offline. One path is the no-ads
 * dialog's positive button, reached from the menu; the other is the banner and interstitial that
 * load by themselves. idleFor advances the paused main looper's clock, so the delayed steps run
 * without real waiting. The outcomes are read from the latest toast and from the MockLocations
 * log.
 */
package ru.obmeto.mocklocations.core2025

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.obmeto.mocklocations.R
import java.time.Duration

/** "Watch a video" in RouteWinActivity's no-ads dialog reaches AdsFragment, which loads a rewarded ad; offline none comes and the user is told. */
@RunWith(RobolectricTestRunner::class)
class AdsFragmentTest {
    @Test
    fun theVideoAskedForFromTheNoAdsDialogIsLoadedOrItsFailureShown() {
        val activity = openRouteWin()
        shadowOf(activity).clickMenuItem(R.id.hide_donation)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // the "watch" button's wait
        val noAds = activity.supportFragmentManager.findFragmentByTag("NoAdsDialogFragment") as DialogFragment
        (noAds.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The latest toast must carry the load-error text, showing the failure reached the user.
        assertEquals(activity.getString(R.string.ad_free_ad_load_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withAdsOnTheBannerAndTheInterstitialAreRequested() {
        val activity = openRouteWin()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the banner's wait is 1 s, the interstitial's 3 s more
        activity.window.decorView.requestLayout() // the banner comes with the next layout pass
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Every message logged under the app's tag so far, including both failure listeners'
        // messages.
        val logs = ShadowLog.getLogsForTag("MockLocations").map { it.msg }
        // Offline each request ends in its listener's failure.
        assertTrue(logs.any { it.startsWith("Banner ad failed to load") })
        assertTrue(logs.any { it.startsWith("Interstitial ad failed to load") })
    }
}
