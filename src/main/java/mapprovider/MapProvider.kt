/*
 * Each attach makes a new MapSwitcher and wraps the manager it passes back in a GoogleMapHolder; a
 * null manager reaches onReady as null.
 */
package mapprovider

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import map.MapSwitcher
import ru.obmeto.mocklocations.provider.GoogleMapHolder

/** Shows the map the settings choose (MapSwitcher) in the container and hands over its holder. */
class MapProvider(private val activity: AppCompatActivity) {
    fun attach(container: View?, onReady: (GoogleMapHolder?) -> Unit) {
        MapSwitcher(activity).reloadMap(container) { manager -> onReady(manager?.let { GoogleMapHolder(it) }) }
    }
}
