package ru.obmeto.mocklocations.core2025

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.obmeto.mocklocations.R

/** PermissionsFragment on the route editor's screen (RouteWinActivity, the start screen) asks for the location; refused, it shows why. */
@RunWith(RobolectricTestRunner::class)
class PermissionsFragmentTest {
    @Test
    fun aRefusedLocationPermissionShowsItsDialog() {
        val activity = openRouteWin()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.location_warning), dialog.requireViewById<TextView>(android.R.id.message).text.toString())
    }
}
