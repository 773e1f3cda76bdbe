/*
 * Turns on power-save mode in the shadowed power manager so the battery strip shows. The test then
 * opens the strip's details dialog and ticks "don't ask again". The strip must hide at once. The
 * last check opens a fresh screen to prove the choice was stored, not just applied to the current
 * view.
 */
package ru.obmeto.mocklocations.core2025

import android.content.Context
import android.os.PowerManager
import android.view.View
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.obmeto.mocklocations.R

/** The battery-saver strip (on the route editor's screen, RouteWinActivity): "don't ask again" hides it for good. */
@RunWith(RobolectricTestRunner::class)
class BatteryOptimizationFragmentTest {
    private fun strip(): View {
        return openRouteWin().requireViewById(R.id.battery_status)
    }

    @Test
    fun dontAskAgainIsKept() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        val strip = strip()
        assertEquals(View.VISIBLE, strip.visibility)

        strip.requireViewById<View>(R.id.details_button).performClick()
        // The checkbox lives in the latest dialog, the one the details button has just shown.
        ShadowDialog.getLatestDialog().requireViewById<CheckBox>(R.id.dontaskagain).performClick()
        assertEquals(View.GONE, strip.visibility)

        assertEquals(View.GONE, strip().visibility)
    }
}
