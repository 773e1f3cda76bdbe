/*
 * Keeps a shared view model's permission states in step with the system for location,
 * notifications, battery-optimization exemption and mock-location access, and carries out the
 * requests that view model asks for. Events from the view model are collected while the view is at
 * least STARTED, and each one is routed to a request or dialog method. Every onResume re-reads all
 * four states from the system and pushes them back. The two runtime permission requests go through
 * result launchers whose callbacks turn the grant map and the rationale flag into a
 * PermissionState. The dialogs read the current state once to decide what the positive button
 * does.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.permissions

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import events.PermissionsEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import ru.obmeto.mocklocations.MockLocationChecker
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.core2016.SettingsStore
import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState
import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState.GRANTED
import ru.obmeto.mocklocations.ui.EnableMockDialog
import util.AppDispatchers
import util.BatteryChecker
import util.ThemedAlertDialogBuilder
import viewmodel.PermissionsViewModel

class PermissionsFragment : Fragment() {

    /**
     * Scoped to the host activity, so the states outlive this fragment's view and are shared with
     * anything else in that activity that uses the same view model.
     */
    private val viewModel by activityViewModel<PermissionsViewModel>()

    /**
     * These are lazy because requireActivity and requireContext throw before the fragment is
     * attached. They are first touched from event handlers or onResume, when it is attached.
     */
    private val batteryChecker: BatteryChecker by lazy { createBatteryChecker() }
    private val enableMockDialog: EnableMockDialog by lazy { createEnableMockDialog() }
    private val settingsStore: SettingsStore by lazy { createSettingsStore() }

    /**
     * Both launchers are registered as property initializers because registerForActivityResult
     * must be called before the fragment reaches STARTED. Calling it later from an event handler
     * would throw.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions -> onLocationPermissionResult(permissions) }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions -> onNotificationPermissionResult(permissions) }

    private fun createBatteryChecker(): BatteryChecker = BatteryChecker(requireActivity())
    private fun createEnableMockDialog(): EnableMockDialog = EnableMockDialog(requireActivity())
    private fun createSettingsStore(): SettingsStore = SettingsStore(requireContext())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // repeatOnLifecycle stops collecting when the view drops below STARTED and starts again on
        // return. This way no request or dialog is started while the fragment is not visible.
        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()){
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events().collect { event ->
                    when (event) {
                        PermissionsEvent.RequestMockLocationPermission -> requestMockLocation()
                        PermissionsEvent.RequestLocationPermission -> requestLocationPermission()
                        PermissionsEvent.RequestSettingsPermission -> openSettingsIfDenied()
                        PermissionsEvent.RequestNotificationPermission -> requestNotificationPermission()
                        PermissionsEvent.ShowLocationPermissionDialog -> showLocationPermissionDialog()
                        PermissionsEvent.ShowNotificationPermissionDialog -> showNotificationPermissionDialog()
                    }
                }
            }
        }
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onResume() {
        super.onResume()
        // This runs again after the user returns from the system permission prompt or a settings
        // screen. That lets changes made outside the app reach the view model.
        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()){
            syncAllPermissions()
        }

    }

    /**
     * Reads the system state and pushes all four values on every call, even unchanged ones. The
     * view model therefore always gets a full snapshot.
     */
    private fun syncAllPermissions() {
        val locationPermissionState = getLocationPermissionState()
        Logger.log("обновили из checkAllPermissions = $locationPermissionState")
        viewModel.updateLocationPermissionState(locationPermissionState)
        viewModel.updateNotificationPermissionState(getNotificationPermissionState())
        viewModel.updateSettingsPermissionState(getSettingsPermissionState())
        viewModel.updateMockLocationState(checkMockLocationState())
    }

    private fun requestMockLocation() {
        val state = checkMockLocationState()
        // When the state is already GRANTED, nothing is pushed here, and the value from the last
        // sync stands.
        if (state != GRANTED) {
            // A true result from showIfNeeded means mocking is still off and the dialog was
            // shown, so the state stays DENIED.
            viewModel.updateMockLocationState(
                if (enableMockDialog.showIfNeeded()) PermissionState.DENIED else GRANTED
            )
        }
    }

    private fun checkMockLocationState(): PermissionState {
        val state = if (MockLocationChecker(requireContext()).isMockLocationEnabled()) GRANTED else PermissionState.DENIED
        Logger.log("Разрешение на подмену расположения = $state")
        return state
    }

    private fun openSettingsIfDenied() {
        if (getSettingsPermissionState() != GRANTED) {
            batteryChecker.requestDisableOptimization()
        }
    }


    /**
     * The "settings" state means battery optimization is off for the app. Optimization still
     * enabled maps to DENIED.
     */
    private fun getSettingsPermissionState(): PermissionState {
        return if (batteryChecker.isOptimizationEnabled()) PermissionState.DENIED else GRANTED
    }

    /**
     * Rationale is checked only for fine location. For example, fine denied and coarse granted
     * (approximate location) gives GRANTED. Both denied gives SHOULD_SHOW_RATIONALE only if the
     * system says to explain fine location. Before any request and after a permanent denial, the
     * rationale flag is false, so both cases come out DENIED. DENIED_COMPLETELY is never produced
     * here.
     */
    private fun getLocationPermissionState(): PermissionState {
        val grantedFine = getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
        val grantedCoarse = getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION)
        val shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        // Either precision counts as GRANTED, as in onLocationPermissionResult.
        return when {
            grantedFine == GRANTED || grantedCoarse == GRANTED -> GRANTED
            shouldShowRationale -> PermissionState.SHOULD_SHOW_RATIONALE
            else -> PermissionState.DENIED
        }
    }

    private suspend fun requestLocationPermission() {
        if (getLocationPermissionState() != GRANTED) {
            // Both permissions are requested together so the system prompt can offer the precise
            // or approximate choice.
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            // Pushing GRANTED gives the view model an answer even though no prompt is shown.
            viewModel.updateLocationPermissionState(GRANTED)
        }
    }

    // --- Уведомления ---
    private fun getNotificationPermissionState(): PermissionState {
        // Below API 33 notifications need no runtime permission, so they count as GRANTED.
        val state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPermissionState(Manifest.permission.POST_NOTIFICATIONS)
        } else GRANTED
        Logger.log("Разрешение на показ уведомлений = $state")
        return state
    }

    private fun requestNotificationPermission() {
        if (getNotificationPermissionState() != GRANTED) {
            // The prompt can only be reached on API 33 and above, since older versions report
            // GRANTED and take the else branch.
            notificationPermissionLauncher.launch(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            )
        } else {
            viewModel.updateNotificationPermissionState(GRANTED)
        }
    }

    // --- Общая логика ---
    private fun getPermissionState(permission: String): PermissionState {
        return when {
            // The grant check comes first. A true rationale flag means the user denied once and
            // may still be asked again.
            ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED -> GRANTED
            shouldShowRequestPermissionRationale(permission) -> PermissionState.SHOULD_SHOW_RATIONALE
            else -> PermissionState.DENIED
        }
    }

    // --- Колбэки на результат запроса ---
    private fun onLocationPermissionResult(permissions: Map<String, Boolean>) {
        lifecycleScope.launch(AppDispatchers.main()) {
            // A permission missing from the result map counts as not granted. Rationale is then
            // checked for both permissions, so a denial of either one that can still be explained
            // gives SHOULD_SHOW_RATIONALE.
            val grantedFine = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val grantedCoarse = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            val shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)

            val newState = when {
                grantedFine || grantedCoarse -> GRANTED
                shouldShow -> PermissionState.SHOULD_SHOW_RATIONALE
                else -> PermissionState.DENIED
            }

            viewModel.updateLocationPermissionState(newState)
        }
    }

    private fun onNotificationPermissionResult(permissions: Map<String, Boolean>) {

        // Below API 33 the state is left as it was, because getNotificationPermissionState already
        // treats it as GRANTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = permissions[Manifest.permission.POST_NOTIFICATIONS] == true
        val newState = when {
            granted -> GRANTED
            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> PermissionState.SHOULD_SHOW_RATIONALE
            else -> PermissionState.DENIED
        }
        viewModel.updateNotificationPermissionState(newState)
    }

    private suspend fun showLocationPermissionDialog() {
        // first() takes the current snapshot once. A null snapshot or a null field is not
        // DENIED_COMPLETELY, so it leads to the retry path. The branch is fixed when the dialog
        // opens, not when the button is pressed.
        val state = viewModel.permissionsState().first()?.locationPermission
        val userForbid = state == PermissionState.DENIED_COMPLETELY
        showConfirmDialog(
            getString(R.string.location_name),
            getString(R.string.location_warning)
        )
        {
            if (userForbid) {
                openAppSettings()
            } else {
                viewModel.retryLocationPermission()
            }
        }
    }

    private suspend fun showNotificationPermissionDialog() {
        val state = viewModel.permissionsState().first()?.notificationPermission
        val userForbid = state == PermissionState.DENIED_COMPLETELY
        showConfirmDialog(
            getString(R.string.notification_name),
            getString(R.string.notification_permission_denied)
        )
        {
            // Both branches open app settings, so the notification state has no effect on the
            // action.
            if (userForbid) {
                openAppSettings()
            } else {
                openAppSettings()
            }
        }

    }
    fun openAppSettings() {

        // The package URI opens this app's own details page. There, permissions the system will no
        // longer prompt for can still be granted by hand.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", requireContext().packageName, null)
        }
        startActivity(intent)
    }

    fun showConfirmDialog(
        title: String,
        message: String,
        grantAction: () -> Unit
    ) {
        // Not cancelable, so only the two buttons close it. The neutral button does nothing beyond
        // dismissing, and grantAction runs only on OK.
        ThemedAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.str_ok)) { _, _ ->
                grantAction()
            }
            .setNeutralButton(getString(android.R.string.cancel)) { _, _ ->
            }
            .setCancelable(false)
            .create()
            .show()
    }


}
