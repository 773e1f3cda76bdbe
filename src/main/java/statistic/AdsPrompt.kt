/*
 * Shows a one-time dialog, keeping a flag in SettingsStore so that later calls return at once.
 */
package statistic

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.SettingsStore

/** Tells once why the app shows ads and how to go without them. */
class AdsPrompt(private val context: Context) {
    fun show(activity: Activity) {
        val settings = SettingsStore(context)
        if (settings.getBoolean("ads_prompt_shown", false) || activity.isFinishing) return
        // The flag is stored before the dialog shows, so it counts as shown from here on; a
        // finishing activity returns earlier and leaves the flag unset.
        settings.putBoolean("ads_prompt_shown", true)
        AlertDialog.Builder(activity).setMessage(R.string.ads_prompt_text).setPositiveButton(R.string.ok, null).show()
    }
}
