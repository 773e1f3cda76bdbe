/*
 * Stores one elevation in the database. A route-editor view model is then aimed at a point with
 * automatic altitude switched on, and the main looper is pumped until its state stops loading. A
 * point about half a metre from the stored one (0.000004° north, 0.000003° east) gets 144 m. A
 * point 0.01° north, about 1.1 km away, gets an error.
 */
package ru.obmeto.mocklocations.core2025

import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obmeto.mocklocations.core2025.clean.presentation.mainmap.SetPathViewModel
import ru.obmeto.mocklocations.core2025.database.AppDatabase
import ru.obmeto.mocklocations.core2025.database.ElevationEntity
import tutorial.Tutorial
import kotlin.concurrent.thread

/** The route editor's altitude loading reads the elevations stored in AppDatabase. */
@RunWith(RobolectricTestRunner::class)
class AltitudeLoadingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun loadAltitudeAt(place: LatLng): SetPathViewModel {
        val editor = SetPathViewModel(app, Tutorial())
        editor.setTarget(place)
        editor.setAltitudeAuto(true)
        // Waits at most 100 × 20 ms = 2 s; the break ends the loop as soon as loading has
        // finished.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!editor.pathState.value.isLoadingAltitude) break
            Thread.sleep(20)
        }
        return editor
    }

    @Test
    fun theStoredElevationOfThePlaceIsLoaded() {
        // The insert runs on a separate thread that is joined, so the row exists before any
        // loading starts.
        thread { AppDatabase.getDatabase(app).getElevationDao().insert(ElevationEntity(latitude = 55.75, longitude = 37.6, elevation = 144.0)) }.join()

        assertEquals(144f, loadAltitudeAt(LatLng(55.750004, 37.600003)).pathState.value.altitude)
        // A fresh editor is built here, so its error can only come from the lookup at 55.76, 37.6.
        assertTrue(loadAltitudeAt(LatLng(55.76, 37.6)).pathState.value.isAltitudeError)
    }
}
