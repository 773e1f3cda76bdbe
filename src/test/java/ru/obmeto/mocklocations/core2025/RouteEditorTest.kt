/*
 * Drives the route editor on RouteWinActivity through its real views, using the osmdroid map. A
 * tap on a place is made by centring the map there and tapping the middle. runRoute builds a
 * two-point route at 150 km/h and checks its summary. It then starts ServFL from the intent the
 * Run button produced and records the GPS fixes that reach a listener through TestProviderShadow.
 * The other tests stop the route from the button or the notification, add points from search and
 * favourites, re-attach the map fragment and clamp the speed to its limit. Time passes through
 * MainLooper's idle, watch and waitFor helpers.
 */
package ru.obmeto.mocklocations.core2025

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.MainLooper.idle
import ru.obmeto.mocklocations.MainLooper.waitFor
import ru.obmeto.mocklocations.MainLooper.watch
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.SearchActivity
import ru.obmeto.mocklocations.ServFL
import ru.obmeto.mocklocations.TestProviderShadow
import ru.obmeto.mocklocations.core2025.clean.presentation.mainmap.MapFragment
import ru.obmeto.mocklocations.core2025.clean.presentation.mainmap.SetPathViewModel
import ru.obmeto.mocklocations.core2016.SettingsStore
import ru.obmeto.mocklocations.models.FavoritePoint
import ru.obmeto.mocklocations.ui.FavoritesActivity

/** The route editor (MainMapFragmentClean): points from map taps, the summary, limits, and the simulation by ServFL. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestProviderShadow::class])
class RouteEditorTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        SettingsStore(app).putStringByScope("MapSource", "2", true) // osmdroid: no Play services here
        return openRouteWin()
    }

    /** A tap on the map where it shows this place. */
    private fun tap(activity: Activity, latitude: Double, longitude: Double) {
        val map = activity.requireViewById<MapView>(R.id.osm_map)
        // A high zoom keeps the place under the centre pixel precise, so the tapped point lands
        // very close to the given coordinates.
        map.controller.setZoom(18.0)
        map.controller.setCenter(GeoPoint(latitude, longitude))
        // An ACTION_UP at the view's centre, handed straight to the first events overlay, stands
        // in for a confirmed single tap.
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0)
        map.overlays.filterIsInstance<MapEventsOverlay>().first().onSingleTapConfirmed(event, map)
        idle()
    }

    private fun enter(activity: Activity, id: Int, value: String) {
        val field = activity.requireViewById<EditText>(id)
        field.setText(value)
        // IME_ACTION_DONE makes the field commit its value as the keyboard's Done key would, and
        // that commit is where the editor reads it.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    private fun click(activity: Activity, id: Int) {
        activity.requireViewById<TextView>(id).performClick()
        idle()
    }

    /**
     * Every GPS fix the listener receives, in order; runRoute and assertNoMoreFixes share it
     * within one test.
     */
    private val fixes = ArrayList<Location>()

    /** Two taps with Add point, then Run: ServFL mocks the route for 3 s; the route editor and the service are returned. */
    private fun runRoute(): Pair<Activity, ServFL> {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The listener is registered before the screen opens, so the first mocked fix is not
        // missed.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, { fixes.add(it) }, Looper.getMainLooper())
        val activity = open()
        enter(activity, R.id.speedInputEditText, "150")
        tap(activity, 55.75, 37.60)
        click(activity, R.id.addPointButton)
        tap(activity, 55.76, 37.60)
        click(activity, R.id.addPointButton)

        val summary = activity.requireViewById<TextView>(R.id.textViewRouteSummary).text.toString()
        // The two points are 0.01° of latitude apart, about 1.11 km. At 150 km/h that takes about
        // 1.113 / 150 × 60 ≈ 0.44 min, shown as 0.4.
        assertTrue(summary, Regex("Route 1\\.11\\d km, 150\\.0 km/h, 0\\.4 min").matches(summary))

        click(activity, R.id.runButton)
        // Run only issues a start intent. The test builds ServFL from that same intent and
        // delivers its start command itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(ServFL::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(ServFL::class.java, start).create().startCommand(0, 1).get()
        // Three seconds at 150 km/h is about 125 m, some 0.0011° of latitude. That is well past
        // the 1e-4 margin the last fix must clear.
        watch(3000)
        assertTrue(fixes.size >= 2)
        assertEquals(55.75, fixes.first().latitude, 1e-4)
        assertTrue(fixes.last().latitude > fixes.first().latitude + 1e-4)
        return activity to service
    }

    /** After a stop: once 1.5 s have let the last fix through, no further fix comes in the next 1.5 s. */
    private fun assertNoMoreFixes() {
        watch(1500)
        val stopped = fixes.size
        watch(1500)
        assertEquals(stopped, fixes.size)
    }

    @Test
    fun twoTapsAndAddPointMakeARouteThatServFlMocks() {
        val (activity, _) = runRoute()
        // Stops the route from the editor's own button; the fix count must then settle.
        click(activity, R.id.stopButton)
        assertNoMoreFixes()
    }

    @Test
    fun theNotificationsStopEndsTheRunningRoute() {
        val (_, service) = runRoute()
        // Finds the foreground notification's action titled with the stop string and fires its
        // pending intent, as a tap would.
        val stop = shadowOf(service).lastForegroundNotification.actions.first { it.title == app.getString(R.string.stop) }
        stop.actionIntent.send()
        assertNoMoreFixes()
        // The service must have stopped itself, and Files' status must be back to 0.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, Files(app).status)
    }

    /** Opens Search or Favourites from the editor's [button], lets [choose] act there and hands its result back. */
    private fun <T : Activity> find(activity: Activity, button: Int, screen: Class<T>, choose: (T) -> Unit) {
        click(activity, button)
        var request = shadowOf(activity).nextStartedActivityForResult
        // Skips other started screens, such as permission prompts, until the requested class is
        // reached.
        while (request.intent.component?.className != screen.name) request = shadowOf(activity).nextStartedActivityForResult
        val found = Robolectric.buildActivity(screen, request.intent).setup().get()
        choose(found)
        // waitFor keeps running the looper until the opened screen is finishing, which is when its
        // result has been set.
        waitFor { found.isFinishing }
        // The finished screen's result code and data are fed back to the editor as its activity
        // result.
        shadowOf(activity).receiveResult(request.intent, shadowOf(found).resultCode, shadowOf(found).resultIntent)
        idle()
    }

    private fun search(activity: Activity, addMarker: Boolean) = find(activity, R.id.searchButton, SearchActivity::class.java) {
        it.requireViewById<CheckBox>(R.id.AddMarkerCheckBox).isChecked = addMarker
        // A coordinate pair typed as plain text. With the box unticked, the place is only shown on
        // the map.
        it.requireViewById<EditText>(R.id.searchEditText).setText("48.85837, 2.29448")
        it.onSearchClick(null)
    }

    @Test
    fun aPlaceFromSearchOrFavouritesBecomesARoutePointOnlyWithTheBoxTicked() {
        val activity = open()
        tap(activity, 55.75, 37.60)
        click(activity, R.id.addPointButton)
        val summary = activity.requireViewById<TextView>(R.id.textViewRouteSummary)
        // The summary text stands for the route: a new point changes it, a place that is only
        // shown does not.
        val onePoint = summary.text.toString()

        search(activity, false)
        assertEquals(onePoint, summary.text.toString()) // the place is only shown
        search(activity, true)
        val twoPoints = summary.text.toString()
        assertNotEquals(onePoint, twoPoints)

        // Saved before the list opens, so the favourite is at adapter position 0.
        Files(app).saveFavoritePoint(FavoritePoint("Home", LatLng(55.76, 37.60), 0))
        find(activity, R.id.favoritesButton, FavoritesActivity::class.java) {
            // Idles first so the favourites list is bound before its first row is looked up.
            idle()
            it.requireViewById<CheckBox>(R.id.AddMarkerFavoriteCheckBox).isChecked = true
            it.requireViewById<RecyclerView>(R.id.recycler_view_favorite_point).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        assertNotEquals(twoPoints, summary.text.toString())
    }

    @Test
    fun theMapsNewViewTakesOverTheOldViewsCollectors() {
        val activity = open() as FragmentActivity
        val myLocation = activity.getViewModel<SetPathViewModel>().myLocationEnabled
        // Collectors of the my-location flow before the map fragment's view is recreated.
        val collectors = myLocation.subscriptionCount.value
        // Walks the fragments at every nesting depth, since the map fragment may be nested in
        // child managers.
        fun all(fragments: List<Fragment>): List<Fragment> = fragments + fragments.flatMap { all(it.childFragmentManager.fragments) }
        val map = all(activity.supportFragmentManager.fragments).filterIsInstance<MapFragment>().first()
        // Detach then attach destroys and recreates the map's view. An equal count afterwards
        // means the old view's collectors were dropped, not added to.
        map.parentFragmentManager.beginTransaction().detach(map).commitNow()
        map.parentFragmentManager.beginTransaction().attach(map).commitNow()
        idle()
        assertEquals(collectors, myLocation.subscriptionCount.value)
    }

    @Test
    fun aSpeedOutsideTheLimitsIsRefused() {
        val activity = open()
        enter(activity, R.id.editTextMaxSpeedInputLimit, "50")
        // 80 is above the limit of 50 set just before, so the editor refuses it. The field and
        // slider show 5, and the slider's top becomes 50.
        enter(activity, R.id.speedInputEditText, "80")

        val slider = activity.requireViewById<Slider>(R.id.sliderSpeedInput)
        assertEquals("5", activity.requireViewById<EditText>(R.id.speedInputEditText).text.toString())
        assertEquals(5f, slider.value)
        assertEquals(50f, slider.valueTo)

        // 40 is within the limit, so the slider follows it.
        enter(activity, R.id.speedInputEditText, "40")
        assertEquals(40f, slider.value)
    }
}
