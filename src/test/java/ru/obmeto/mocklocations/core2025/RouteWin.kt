/*
 * Opens RouteWinActivity for tests after clearing the active network, then drains the main looper
 * so the work posted during setup has run. Both helpers take this path; the controller form lets a
 * test pause and resume the same screen.
 */
package ru.obmeto.mocklocations.core2025

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.obmeto.mocklocations.core2025.routewin.RouteWinActivity

/** The start screen with the route editor and its parts, opened offline: the map's tile loader then asks no outside server. */
fun openRouteWin(): RouteWinActivity = routeWinController().get()

/** [openRouteWin] with its controller, for a test that pauses and resumes the screen as a system prompt does. */
fun routeWinController(): ActivityController<RouteWinActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Clearing the network before the screen is created means every connectivity check made during
    // setup already sees no connection.
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    val screen = Robolectric.buildActivity(RouteWinActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return screen
}
