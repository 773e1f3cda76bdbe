/*
 * Exposes the shared Tutorial's button-error slot read-only and clears it on dismissal, so every
 * holder of that Tutorial sees the reset.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow
import tutorial.Tutorial

/** The route-settings panel's view of the tutorial button errors. */
class EventViewModel(private val tutorial: Tutorial) : ViewModel() {
    val buttonEvents: StateFlow<Tutorial.ButtonEvent?> = tutorial.buttonEvents

    fun dismissError() {
        tutorial.buttonEvents.value = null
    }
}
