/*
 * The check compares the simple name of the runtime class, so any other name, a subclass's
 * included, yields CLASSIC.
 */
package navigation

import android.app.Activity
import modes.NavMode

/** The navigation mode of the screen the activity shows: RouteWinActivity holds the route editor. */
class NavHelper(private val activity: Activity) {
    fun getCurrentNavMode(): NavMode =
        if (activity.javaClass.simpleName == "RouteWinActivity") NavMode.SEPARATE_SPEED_INPUT_FRAGMENT else NavMode.CLASSIC
}
