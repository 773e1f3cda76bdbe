/*
 * Sends one ad_impression analytics event per call, carrying the impression's raw data string
 * under the key data.
 */
package statistic

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.mobile.ads.common.ImpressionData

/** Reports an ad impression to the analytics. */
class AdsStatistic(private val activity: Activity) {
    fun reportImpression(data: ImpressionData) {
        val params = Bundle()
        params.putString("data", data.rawData)
        FirebaseAnalytics.getInstance(activity).logEvent("ad_impression", params)
    }
}
