package ru.obmeto.mocklocations.core2025

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obmeto.mocklocations.core2025.routewin.RouteWinActivity

/** The start screen with the route editor and its parts, opened offline: the map's tile loader then asks no outside server. */
fun openRouteWin(): RouteWinActivity {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    val activity = Robolectric.buildActivity(RouteWinActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}
