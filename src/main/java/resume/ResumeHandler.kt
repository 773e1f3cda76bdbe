/*
 * handle logs the activity's simple class name and sends an analytics event named "resume_" plus
 * that name, e.g. resume_MainActivity, with no parameters.
 */
package resume

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import ru.obmeto.mocklocations.core2016.Logger

/** What a screen does each time it comes back to the front: it reports the return. */
class ResumeHandler(private val activity: Activity) {
    fun handle() {
        Logger.log("Resume ${activity.javaClass.simpleName}")
        FirebaseAnalytics.getInstance(activity).logEvent("resume_" + activity.javaClass.simpleName, Bundle())
    }
}
