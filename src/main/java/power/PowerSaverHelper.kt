/*
 * Both checks ask the system services on every call. Background restriction exists from Android P
 * on; on older versions the && stops before the ActivityManager call and the result is false.
 */
package power

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

/** The phone's power saver and the background restriction set for this app. */
class PowerSaverHelper(private val activity: Activity) {
    fun isPowerSaverOn(): Boolean = (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode

    fun isBackgroundRestricted(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
}
