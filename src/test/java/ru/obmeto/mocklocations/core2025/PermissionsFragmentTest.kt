/*
 * Plays both sides of the runtime permission prompts on the route editor's screen. The fragment's
 * request is read from the activities it started, and answer() sends back a result built the way
 * the system builds one. One test refuses location with rationale allowed, checks the warning
 * dialog, grants on the retry and then refuses notifications. The other grants only coarse
 * location and reads the view model's state after the resume. The screen is opened once per test
 * instance, so each test starts with a fresh activity.
 */
package ru.obmeto.mocklocations.core2025

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.obmeto.mocklocations.MainLooper.idle
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState
import viewmodel.PermissionsViewModel

/**
 * PermissionsFragment on the route editor's screen (RouteWinActivity, the start screen) asks for the location; refused, it
 * shows why; granted, it asks for notifications, whose dialog waits for their answer.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionsFragmentTest {
    private companion object {
        /**
         * Extra keys of the platform's permission-request intent; the result must carry the same
         * names in the order the prompt asked them.
         */
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    private val app = RuntimeEnvironment.getApplication()
    private val screen = routeWinController()
    private val activity = screen.get()

    /** Answers the last system prompt (only [only] granted, when given) as a phone does: the screen paused, the prompt's result, then onResume; returns what it asked. */
    private fun answer(granted: Boolean, only: String? = null): Array<String> {
        var prompt: Intent? = null
        // Drains every started-for-result activity and keeps the last permission request, since
        // several may have been queued.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .filter { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.forEach { prompt = it.intent }
        val asked = prompt!!.getStringArrayExtra(NAMES)!!
        // Denies everything when granted is false. Otherwise it grants every asked name, or just
        // only: asked [fine, coarse] with only = coarse grants coarse alone.
        val grant = asked.filter { granted && (only == null || it == only) }
        shadowOf(app).grantPermissions(*grant.toTypedArray())
        // One result per asked name, in the same order, matching the grants already given to the
        // app.
        val result = IntArray(asked.size) { if (asked[it] in grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Pausing before the result and resuming after it reproduces the order the fragment sees
        // when a real prompt covers the screen.
        screen.pause()
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(NAMES, asked).putExtra(RESULTS, result))
        screen.resume()
        idle()
        return asked
    }

    private fun showing(message: Int) = ShadowDialog.getShownDialogs().filter {
        // Matches dialogs by their message text. A dialog with no message view gives the string
        // "null" and never matches.
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text.toString() == app.getString(message)
    }

    @Test
    fun aRefusedPermissionShowsItsDialogOnlyOnTheAnswer() {
        // With the rationale flag set, the refusal counts as one the fragment may explain, so its
        // warning dialog appears.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertTrue(answer(false).contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // single() also fails if the warning is shown more than once.
        val location = showing(R.string.location_warning).single() as AlertDialog

        // OK asks again; granted, notifications are asked, and their dialog waits for the answer
        location.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        answer(true)
        // There is no notification warning yet: the dialog must wait for the notifications answer
        // rather than show on the request.
        assertEquals(0, showing(R.string.notification_permission_denied).size)
        assertTrue(answer(false).contains(Manifest.permission.POST_NOTIFICATIONS))
        assertEquals(1, showing(R.string.notification_permission_denied).size)
    }

    @Test
    fun approximateLocationAloneStaysGrantedAfterTheResume() {
        // Fine location is asked too, but only coarse is granted.
        answer(true, Manifest.permission.ACCESS_COARSE_LOCATION)
        val state = ViewModelProvider(activity)[PermissionsViewModel::class.java].permissionsState()
        // The first value the state flow gives after the resume must still read GRANTED for
        // location.
        assertEquals(PermissionState.GRANTED, runBlocking { state.first() }!!.locationPermission)
    }
}
