/*
 * Runs the screen that exports the app's data to a timestamped zip archive and imports it back
 * from a zip the user picks. The export and import buttons first check the purchase state, then do
 * the work in a lifecycle coroutine on the IO dispatcher, and switch back to Main to show results.
 * While a job runs, the screen locks its orientation, shows a wait dialog and disables the button,
 * and all three are undone in the Main block. Picked files arrive through the onActivityResult
 * forwarding to FilePicker.
 */
package ru.obmeto.mocklocations.ui

import ru.obmeto.mocklocations.core2016.Logger

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nb.FilePicker
import ru.obmeto.mocklocations.core2022.ExportImportHelper
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.OrientationHelper
import ru.obmeto.mocklocations.PurchaseActivity
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.saveToDownloads
import java.io.File

class ImportExportActivity : AppCompatActivity() {

    /**
     * Lazy, so the analytics instance is obtained on the first logged event rather than at
     * construction.
     */
    private val analytics by lazy { FirebaseAnalytics.getInstance(this) }
    /**
     * The lateinit fields are assigned in onCreate, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myFiles: Files
    lateinit var mExportImportHelper: ExportImportHelper
    private var filePicker: FilePicker? = null
    lateinit var mLockOrientation: OrientationHelper
    /**
     * Holds only the latest wait dialog, because each showWaitDialog call replaces it; disabling
     * the button keeps a second one from being opened over it.
     */
    private var waitDialog: AlertDialog? = null

    /**
     * Prints uncaught coroutine exceptions instead of letting them crash the process; only the
     * import coroutine installs it.
     */
    class StackTraceExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

    private val exceptionHandler = StackTraceExceptionHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_export)
        with(this) {
            mLockOrientation = OrientationHelper(this)
            mExportImportHelper = ExportImportHelper(this)
            filePicker = FilePicker(this)
            myFiles = Files(this)
            // findViewById may return null here, and then that button simply gets no listener.
            val bExport: Button? = findViewById(R.id.export_files_button)
            bExport?.setOnClickListener {
                onExportClicked(bExport)
            }
            val bImport: Button? = findViewById(R.id.import_files_button)
            bImport?.setOnClickListener {
                onImportClicked(bImport)
            }
        }
    }

    private fun onExportClicked(button: Button?) {
        // Any purchase state other than 1 opens PurchaseActivity instead of exporting.
        if (myFiles.getPurchaseState() != 1) {
            val purchaseIntent = Intent(applicationContext, PurchaseActivity::class.java)
            purchaseIntent.putExtra("nameextra", 1)
            startActivity(purchaseIntent)
        } else {
            analytics.logEvent("ie_activity_export", Bundle())
            val archiveBaseName =
                this@ImportExportActivity.getString(R.string.mock_location_export_zip)
            // Makes each archive name unique, e.g. "backup.zip" at time 1700000000000 becomes
            // "backup_1700000000000.zip"; a base name without ".zip" is left unchanged.
            val archiveName = archiveBaseName.replace(
                ".zip",
                "_" + System.currentTimeMillis() + ".zip")
            // Locking orientation keeps a rotation from recreating the activity while the job
            // runs, which would strand the dialog and button of the old instance.
            mLockOrientation.lockOrientation()
            showWaitDialog()
            button?.isEnabled = false
            // lifecycleScope cancels this job when the activity is destroyed, and the Main cleanup
            // block is then skipped.
            lifecycleScope.launch(Dispatchers.IO) {
                val exportResult = mExportImportHelper.exportFiles(archiveName)
                withContext(Dispatchers.Main) {
                    // A null result shows no dialog, but the cleanup below still runs.
                    if (exportResult != null) {
                        showExportResult(exportResult)
                    }
                    mLockOrientation.unlockOrientation()
                    dismissWait()
                    button?.isEnabled = true
                }
            }
        }
    }

    private fun showWaitDialog() {
        val inflater = layoutInflater
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(R.string.wait_please)
        dialogBuilder.setView(
            inflater.inflate(
                R.layout.dialog_wait_for_export,
                null
            )
        )
        waitDialog = dialogBuilder.create()
        waitDialog?.setCanceledOnTouchOutside(false)
        waitDialog?.show()
    }

    private fun dismissWait() {
        waitDialog?.dismiss()
    }

    private fun showExportResult(exportResult: ExportImportHelper.ExportResult) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.export_file_complete)
        // When the result has no file, toString turns the null name into the text "null".
        builder.setMessage(exportResult.file?.name.toString())
        builder.setPositiveButton(R.string.save_at_downloads) { _, _ ->
            exportResult.file?.let {
                // Copies the archive into Downloads under its own name with the zip MIME type.
                myFiles.saveToDownloads(this, it, it.name, "application/zip")
            }
        }
        builder.setNegativeButton(R.string.share) { _, _ ->
            startActivity(exportResult.intent)
        }
        builder.create().show()
    }

    private fun onImportClicked(button: Button?) {
        // Same purchase gate as export; 1 is the only state that lets import proceed.
        if (myFiles.getPurchaseState() != 1) {
            val purchaseIntent = Intent(applicationContext, PurchaseActivity::class.java)
            purchaseIntent.putExtra("nameextra", 1)
            startActivity(purchaseIntent)
        } else {
            analytics.logEvent("ie_activity_import", Bundle())
            openFilePicker(button)
        }
    }

    private fun openFilePicker(button: Button?) {
        // The callback runs only after onActivityResult forwards the picker's result; a null file
        // means nothing was picked, and nothing is changed.
        filePicker?.pickFile("application/zip") { file: File? ->
            Logger.log("Picked file ${file?.canonicalPath} + exists=${file?.exists()}")
            file?.let {
                mLockOrientation.lockOrientation()
                button?.isEnabled = false
                showWaitDialog()
                // An archive that importFile cannot read (damaged, unreadable) gives null, and the
                // Main block below shows an error in place of the counts.
                lifecycleScope.launch(Dispatchers.IO + exceptionHandler) {
                    // Catching here turns any import failure into a null result, so the Main block
                    // always restores the button, orientation and dialog.
                    val importResults = try {
                        mExportImportHelper.importFile(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    withContext(Dispatchers.Main) {
                        button?.isEnabled = true
                        if (importResults != null) showImportResultDialog(importResults)
                        else Toast.makeText(this@ImportExportActivity, R.string.import_failed, Toast.LENGTH_LONG).show()
                        mLockOrientation.unlockOrientation()
                        // The success event is logged only when counts were returned.
                        if (importResults != null) analytics.logEvent("ie_activity_import_success", Bundle())
                        dismissWait()
                    }
                }
            }
        }
    }

    private fun showImportResultDialog(importResult: ExportImportHelper.ImportResults) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.import_complete)
        val format = getString(R.string.import_completed_message)
        // Arguments are passed favorites first and routes second, so the placeholders in
        // import_completed_message must follow that order.
        val text =
            String.format(
                format,
                importResult.importedFavoritePointsCount,
                importResult.importedSavedRoutesCount
            )
        builder.setMessage(text)
        builder.setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
            onResultDismissed()
        }
        builder.create().show()
    }

    private fun onResultDismissed() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Must stay after super so FilePicker receives its request codes; without it the pick
        // callback never fires.
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }
}
