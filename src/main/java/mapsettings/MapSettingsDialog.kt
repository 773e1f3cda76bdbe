/*
 * The setting is stored as text, and text that does not parse counts as 1. The checked item is the
 * setting minus 1, e.g. "2" checks index 1, and tapping index 0 stores "1". A tap saves at once
 * and closes the dialog without an OK button.
 */
package mapsettings

import android.content.Context
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.SettingsStore
import util.ThemedAlertDialogBuilder

/** Chooses the map source the map screens read ("MapSource": 1 Google, 2 osmdroid). */
class MapSettingsDialog(private val context: Context) {
    fun show() {
        val settings = SettingsStore(context)
        val current = settings.getStringByScope("MapSource", "1", true).toIntOrNull() ?: 1
        ThemedAlertDialogBuilder(context)
            .setTitle(R.string.map_settings_title)
            .setSingleChoiceItems(R.array.map_sources, current - 1) { dialog, which ->
                settings.putStringByScope("MapSource", (which + 1).toString(), true)
                dialog.dismiss()
            }
            .show()
    }
}
