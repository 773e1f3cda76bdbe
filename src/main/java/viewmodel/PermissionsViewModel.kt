/*
 * Turns each reported permission state into a published model and queued requests for
 * PermissionsFragment. Each update replaces one field of current, pushes the model to the
 * StateFlow, then decides what to ask next. Requests go through one buffered channel, read as a
 * single flow. The two awaiting flags are set only as the fragment takes a location or
 * notification request. askOnce remembers the requests it has sent, so repeated onResume reports
 * do not ask again. retryLocationPermission goes around it.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import events.PermissionsEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import ru.obmeto.mocklocations.core2025.clean.domain.model.PermissionsStateModel
import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState
import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState.DENIED
import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState.DENIED_COMPLETELY
import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState.GRANTED

/**
 * The app's permissions as PermissionsFragment reads them, and what to ask next: location first;
 * once it is granted, notifications, the battery optimisation and mock locations, each asked once.
 * A request that comes back refused shows its dialog; refused without a rationale means "don't ask
 * again", after which the dialog leads to the app's settings. A request is awaited from the moment
 * the fragment takes it, so a state that onResume reads before that is no answer.
 */
class PermissionsViewModel : ViewModel() {
    /**
     * Stays null until the first update, so collectors can tell "not known yet" from all denied.
     */
    private val state = MutableStateFlow<PermissionsStateModel?>(null)
    /**
     * Events sent before the fragment collects wait in the buffer. receiveAsFlow hands each one to
     * a single collector only.
     */
    private val events = Channel<PermissionsEvent>(Channel.BUFFERED)
    /**
     * Base for copy(): fields that have not been reported yet read as DENIED, but this initial
     * model is never published.
     */
    private var current = PermissionsStateModel(DENIED, DENIED, DENIED, DENIED)
    private var awaitingLocation = false
    private var awaitingNotification = false
    private val asked = mutableSetOf<PermissionsEvent>()

    /**
     * The flag is set as the event leaves the channel, not when it is sent, so a request still
     * queued does not count as awaited.
     */
    fun events(): Flow<PermissionsEvent> = events.receiveAsFlow().onEach {
        if (it == PermissionsEvent.RequestLocationPermission) awaitingLocation = true
        if (it == PermissionsEvent.RequestNotificationPermission) awaitingNotification = true
    }

    fun permissionsState(): Flow<PermissionsStateModel?> = state

    fun updateLocationPermissionState(value: PermissionState) {
        // Read and reset: only the first report after a request was taken counts as its answer.
        val wasAsked = awaitingLocation
        awaitingLocation = false
        // Trace: onResume reports DENIED and the request goes out once. The fragment takes it and
        // the user refuses. The next DENIED is published as DENIED_COMPLETELY and the dialog is
        // queued. Later DENIED reports then ask nothing.
        publish(current.copy(locationPermission = if (wasAsked && value == DENIED) DENIED_COMPLETELY else value))
        when {
            value == GRANTED -> askOthers()
            wasAsked -> events.trySend(PermissionsEvent.ShowLocationPermissionDialog)
            else -> askOnce(PermissionsEvent.RequestLocationPermission)
        }
    }

    fun updateNotificationPermissionState(value: PermissionState) {
        val wasAsked = awaitingNotification
        awaitingNotification = false
        publish(current.copy(notificationPermission = if (wasAsked && value == DENIED) DENIED_COMPLETELY else value))
        // After a request, any non-granted answer shows the dialog. Otherwise, whether granted or
        // not an answer, the remaining permissions are checked.
        if (wasAsked && value != GRANTED) events.trySend(PermissionsEvent.ShowNotificationPermissionDialog)
        else askOthers()
    }

    fun updateSettingsPermissionState(value: PermissionState) {
        // This update and the mock-location one have no awaiting flag, so the reported value is
        // published as it is.
        publish(current.copy(ignoreBatteryOptimizations = value))
        askOthers()
    }

    fun updateMockLocationState(value: PermissionState) {
        publish(current.copy(mockLocationPermission = value))
        askOthers()
    }

    /** The location dialog's OK while the system may still ask: the request again. */
    fun retryLocationPermission() {
        // Skips askOnce, so it sends even though location was asked before. Once the fragment
        // takes it, the awaiting flag is set again and the next report is read as its answer.
        events.trySend(PermissionsEvent.RequestLocationPermission)
    }

    private fun publish(model: PermissionsStateModel) {
        // current is set first, so askOthers right after sees the new value.
        current = model
        state.value = model
    }

    private fun askOthers() {
        // Nothing else is asked while location is not granted. The three checks are independent,
        // so one call can queue up to three requests, in this order.
        if (current.locationPermission != GRANTED) return
        // Only plain DENIED asks; GRANTED and DENIED_COMPLETELY are left alone.
        if (current.notificationPermission == DENIED) askOnce(PermissionsEvent.RequestNotificationPermission)
        if (current.ignoreBatteryOptimizations == DENIED) askOnce(PermissionsEvent.RequestSettingsPermission)
        if (current.mockLocationPermission == DENIED) askOnce(PermissionsEvent.RequestMockLocationPermission)
    }

    private fun askOnce(event: PermissionsEvent) {
        // Set.add returns false for a repeat, so each request goes out at most once through this
        // path.
        if (asked.add(event)) events.trySend(event)
    }
}
