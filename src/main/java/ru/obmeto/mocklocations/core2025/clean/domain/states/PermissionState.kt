/*
 * Lists the four outcomes a single permission check can report.
 */
package ru.obmeto.mocklocations.core2025.clean.domain.states

enum class PermissionState {
    GRANTED,
    DENIED,
    SHOULD_SHOW_RATIONALE,
    DENIED_COMPLETELY
}
