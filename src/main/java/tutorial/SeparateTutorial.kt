/*
 * Keeps the main map tutorial's progress as a stored number and as a StateFlow that the screens
 * observe. The number is the current step's position in SeparateStep. Each advance first saves the
 * next position, then publishes the matching step, or null once the position passes the last
 * entry. flush and refresh are plain aliases of nextStep.
 */
package tutorial

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.obmeto.mocklocations.core2016.SettingsStore

/**
 * The tutorial's step store of the main map: the current step is kept in the settings, each done
 * hint or finished wait moves it on by one, and null means the tutorial is over.
 */
class SeparateTutorial(application: Application) : AndroidViewModel(application) {

    /**
     * Steps are stored by position, so the declaration order is the order the tutorial walks.
     * Inserting or reordering entries changes what an already stored number means.
     */
    enum class SeparateStep {
        STEP_010_CHOOSE_POINT_ON_MAP,
        STEP_020_ADD_POINT_BUTTON,
        STEP_025_SET_STOP_TIME,
        STEP_030_SET_SPEED,
        STEP_040_RUN_BUTTON,
        STEP_050_CLASSIC_MODE_BUTTON,
        STEP_300_SEPARATE_SHOW_VIDEO,
        STEP_301_SEPARATE_WAIT_TO_BUILD_ROUTE,
        STEP_310_SEPARATE_CONFORM_BUTTON,
        STEP_315_SEPARATE_WAIT_FOR_OPEN_SEPARATE_WINDOWS,
        STEP_330_SEPARATE_TRY_NEW_INTERFACE,
        STEP_3001_SEPARATE_APP_FIRST_POINT_TO_ROUTE,
        STEP_3010_SEPARATE_APP_NEXT_POINT_TO_ROUTE,
    }

    private val settings = SettingsStore(application)
    /**
     * The settings are read only here, when the model is built; after that only nextStep changes
     * the value.
     */
    private val step = MutableStateFlow(readStep())

    /**
     * A stored number outside the entries' range maps to null, so a finished tutorial stays
     * finished after a restart.
     */
    private fun readStep(): SeparateStep? =
        SeparateStep.values().getOrNull(settings.getInt(KEY, 0))

    fun stepFlow(): StateFlow<SeparateStep?> = step

    fun nextStep() {
        // Once the step is null the call does nothing, so extra calls after the end write nothing.
        val next = (step.value ?: return).ordinal + 1
        settings.putInt(KEY, next)
        // From STEP_3010 (position 12), next is 13: 13 is saved and the flow gets null, and
        // readStep also returns null for 13 on the next start.
        step.value = SeparateStep.values().getOrNull(next)
    }

    /** A wait step is over (route built, video seen): on to the next step. */
    fun flush() = nextStep()

    /** The separate windows are open: on to the next step. */
    fun refresh() = nextStep()

    private companion object {
        const val KEY = "separate_tutorial_step"
    }
}
