/*
 * One shared slot for the latest button error: a StateFlow that starts at null, where a newly
 * posted error replaces any that has not been dismissed yet.
 */
package tutorial

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The route-settings buttons' tutorial errors: the route editor posts one when a button is pressed
 * with the fields it needs still empty, the panel shows it until dismissed.
 */
class Tutorial {
    enum class ButtonEvent {
        STEP_320_SEPARATE_ADD_POINT_BUTTON,
        STEP_325_SEPARATE_RUN_ROUTE_BUTTON,
    }

    val buttonEvents = MutableStateFlow<ButtonEvent?>(null)
}
