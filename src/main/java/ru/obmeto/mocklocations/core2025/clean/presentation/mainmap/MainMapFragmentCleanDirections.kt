/*
 * Offers the main map's navigation directions: actionToSettings wraps the graph's action id in
 * ActionOnlyNavDirections, which carries no arguments, ready for NavController.navigate.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ru.obmeto.mocklocations.R

/** The navigation graph's actions from the main map (what Safe Args generates). */
class MainMapFragmentCleanDirections private constructor() {
    companion object {
        fun actionToSettings(): NavDirections = ActionOnlyNavDirections(R.id.action_to_settings)
    }
}
