/*
 * Replaces the manifest theme of any activity passed in with AppCompat's light theme that has no
 * action bar.
 */
package startup

import android.app.Activity
import ru.obmeto.mocklocations.R

/** Runs before super.onCreate: the screen brings its own Toolbar, so its theme has no action bar. */
object ActivityPreparer {
    @JvmStatic
    fun prepare(activity: Activity) {
        activity.setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
    }
}
