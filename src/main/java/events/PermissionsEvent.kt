/*
 * Each Request constant starts one permission request; each of the two Show constants shows a
 * dialog instead.
 */
package events

/** What PermissionsViewModel asks PermissionsFragment to do. */
enum class PermissionsEvent {
    RequestMockLocationPermission,
    RequestLocationPermission,
    RequestSettingsPermission,
    RequestNotificationPermission,
    ShowLocationPermissionDialog,
    ShowNotificationPermissionDialog,
}
