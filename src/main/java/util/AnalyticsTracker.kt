/*
 * Sends one event by name through the FirebaseAnalytics instance of the given context, with an
 * empty parameter bundle.
 */
package util

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Logs a named step of the app, without parameters, to the app's analytics. */
object AnalyticsTracker {
    @JvmStatic
    fun logEvent(context: Context, name: String) {
        FirebaseAnalytics.getInstance(context).logEvent(name, Bundle())
    }
}
