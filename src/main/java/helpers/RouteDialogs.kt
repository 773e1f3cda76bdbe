/*
 * Each call builds and shows a new dialog with a title, a message and an OK button whose null
 * listener only closes it. Nothing is kept between calls.
 */
package helpers

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import ru.obmeto.mocklocations.R

/** The route screen's information dialogs. */
class RouteDialogs(private val activity: Activity) {

    /** How to start: the drawer's "start" item. */
    fun showStartDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.route_start_title)
            .setMessage(R.string.route_start_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /** How the ads go away. */
    fun showNoAdsInfo() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.no_ads_title)
            .setMessage(R.string.no_ads_info)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
