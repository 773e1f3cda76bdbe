/*
 * export copies the files on the IO dispatcher inside viewModelScope, so the work stops if the
 * view model is cleared. Each name from databaseList is copied under the same name. One toast
 * follows after all the copies, switched to the main thread because it is UI.
 */
package export

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.saveToDownloads

/** The options menu's DB export: the app's database files are copied into Downloads. */
class ExportViewModel(private val app: Application) : ViewModel() {

    fun export() {
        viewModelScope.launch(Dispatchers.IO) {
            val files = Files(app)
            for (name in app.databaseList()) {
                Logger.log("Export DB $name")
                files.saveToDownloads(app, app.getDatabasePath(name), name, "application/octet-stream")
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(app, R.string.export_file_complete, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
