/*
 * Bundles one PermissionState for each of four permission checks into a single immutable value
 * that compares by content.
 */
package ru.obmeto.mocklocations.core2025.clean.domain.model

import ru.obmeto.mocklocations.core2025.clean.domain.states.PermissionState

data class PermissionsStateModel(
    val locationPermission: PermissionState,
    val notificationPermission: PermissionState,
    val ignoreBatteryOptimizations: PermissionState,
    val mockLocationPermission: PermissionState,
)
