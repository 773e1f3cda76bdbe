/*
 * Hosts PointInfoFragment in a plain AppCompatActivity, binds it to a coordinate and presses its
 * save button. It then runs the favourite editor that press started and saves there. The stored
 * favourites must hold exactly one point, rounded to five decimals: 55.123456 becomes 55.12346 and
 * 37.654321 becomes 37.65432.
 */
package ru.obmeto.mocklocations.core2025

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2025.pointeditor.PointInfoFragment
import ru.obmeto.mocklocations.ui.SetFavoriteActivity

/** A point saved from PointInfoFragment (no screen holds it yet: a test activity does) ends in the favourites. */
@RunWith(RobolectricTestRunner::class)
class PointInfoFragmentTest {
    @Test
    fun aSavedPointIsInTheFavourites() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The app theme is applied before the fragment is added, so the fragment's views inflate
        // with the app's styles.
        host.setTheme(R.style.AppTheme)
        val fragment = PointInfoFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The change listener does nothing; only the bound position is under test.
        fragment.bindPosition(LatLng(55.123456, 37.654321), object : PointInfoFragment.OnPointChangedListener {
            override fun onPointChanged(newLatLng: LatLng) {}
        })
        fragment.requireView().requireViewById<Button>(R.id.btn_save_favorite).performClick()

        // The intent the save button started is handed unchanged to the favourite editor, so the
        // coordinate reaches it only through that intent.
        val edit = shadowOf(host).nextStartedActivity
        val editor = Robolectric.buildActivity(SetFavoriteActivity::class.java, edit).setup().get()
        editor.requireViewById<Button>(R.id.bt_save_favorite).performClick()
        // Lets any posted save work finish before the favourites are read back through Files.
        shadowOf(Looper.getMainLooper()).idle()

        val favourites = Files(RuntimeEnvironment.getApplication()).favoritePoints
        assertEquals(1, favourites.size)
        assertEquals(55.12346, favourites[0].latLng.latitude, 1e-9)
        assertEquals(37.65432, favourites[0].latLng.longitude, 1e-9)
    }
}
