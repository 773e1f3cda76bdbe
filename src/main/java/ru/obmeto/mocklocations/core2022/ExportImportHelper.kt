/*
 * Packs the app's saved routes, favorite points and search history into a zip for sharing, and
 * merges such a zip back into the app's storage. Export runs in a fixed order: copy the source
 * folders into raw_export, zip that folder into export, delete raw_export, then wrap the zip in a
 * share chooser. Import unzips into a temporary folder, copies each category into its target
 * folder and merges the search history files into one deduplicated list. All three working folders
 * sit under the app's external files directory and are wiped before reuse, so each call starts
 * from an empty folder.
 */
package ru.obmeto.mocklocations.core2022

import ru.obmeto.mocklocations.core2016.Logger

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.SearchActivity
import ru.obmeto.mocklocations.copyAndRenameIfExists

class ExportImportHelper(val ct: Context) {

    private fun getExportDir(): File {
        return File(ct.getExternalFilesDir(null).toString() + "/" + EXPORT_FILE_DIR)
    }

    private fun getRawExportDir(): File {
        return File(ct.getExternalFilesDir(null).toString() + "/" + RAW_EXPORT_FILE_DIR)
    }

    private val mFiles = Files(ct)
    private val mZip = Zip()

    companion object {
        const val EXPORT_FILE_DIR = "export"
        const val RAW_EXPORT_FILE_DIR = "raw_export"
        const val TEMP_UNZIP_FOLDER = "temp_unzip_folder"
    }

    /**
     * Rebuilds the staging folder from scratch so nothing from an earlier export ends up in this
     * one. Each source that exists and has at least one entry is copied into a subfolder of the
     * same name: a non-empty savedroutes becomes raw_export/savedroutes. Missing or empty sources
     * are skipped, so the archive may hold fewer than three folders.
     */
    private fun copyToRawFolder(dirsForCopy: List<File>) {
        if (getRawExportDir().exists()) {
            mFiles.deleteRecursively(getRawExportDir())
        }
        getRawExportDir().mkdir()

        for (dir in dirsForCopy) {
            if (dir.exists() && dir.listFiles().isNotEmpty()) {

                File(getRawExportDir(), dir.name)
                    .also { it.mkdir() }
                    .also {
                        Files.copyDirectory(
                            dir.absolutePath,
                            it.absolutePath
                        )
                    }

            }
        }
    }

    /**
     * The authority is the package name plus ".provider"; it has to match a FileProvider declared
     * for the app, or getUriForFile throws. The read grant lets the receiving app open the content
     * URI. The send intent comes back wrapped in a chooser, under its EXTRA_INTENT.
     */
    private fun prepareShareIntent(zipFile: File): Intent? {
        val zipUri = FileProvider.getUriForFile(
            ct,
            ct.applicationContext
                .packageName + ".provider", zipFile
        )

        val shareIntent = Intent()

        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_STREAM, zipUri
        )
        shareIntent.putExtra(
            Intent.EXTRA_TITLE, ct.getString(
                R.string.export_file_complete
            )
        )
        shareIntent.type = "application/zip"
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(shareIntent, null)
    }

    private fun zipRawFolder(zipFile: File) {
        if (getRawExportDir().exists()) mZip.zipFileAtPath(
            getRawExportDir().absolutePath,
            zipFile.absolutePath
        )
    }

    data class ExportResult(val file: File?, val intent: Intent?)
    /**
     * The block resumes the continuation synchronously at its end, so all copying and zipping run
     * on the caller's thread.
     */
    suspend fun exportFiles(exportFileName: String = "export.zip"): ExportResult = suspendCoroutine { continuation ->
        copyToRawFolder(
            listOf(
                File(ct.getExternalFilesDir(null).toString() + "/savedroutes"),
                File(mFiles.getFavoritePointsFolder()),
                File(mFiles.getSearchHistoryFolder())
            )
        )


        /**
         * Clearing the export folder first leaves the new archive as its only file.
         */
        mFiles.deleteRecursively(getExportDir())
        getExportDir().mkdir()

        val tempZipFile = File(
            getExportDir(),
            exportFileName
        )

        zipRawFolder(tempZipFile)
        mFiles.deleteRecursively(getRawExportDir())
        val resultIntent = prepareShareIntent(tempZipFile)

        Logger.log("resultIntent extras = ${resultIntent?.hasExtra(Intent.EXTRA_STREAM)}")

        continuation.resume(ExportResult(tempZipFile, resultIntent))
    }


    /**
     * Mutable counters filled in by importFile; each stays zero for a category that is missing
     * from the archive.
     */
    data class ImportResults(
        var importedFavoritePointsCount: Int = 0,
        var importedSavedRoutesCount: Int = 0,
        var importedSearchHistoryCount: Int = 0
    )


    /**
     * The unpacked archive must have a raw_export folder at its top level, as exportFiles stages
     * it; otherwise every lookup below yields null and nothing is imported. Subfolders are matched
     * by exact name, and a missing one only skips its own category.
     */
    suspend fun importFile(zipFile: File): ImportResults = suspendCoroutine { continuation ->
        Logger.log("Zip file = ${zipFile.absolutePath}")
        Logger.log("isExists = ${zipFile.exists()}")


        val unzipFolder =
            File(ct.getExternalFilesDir(null), TEMP_UNZIP_FOLDER)
        mFiles.deleteRecursively(unzipFolder)
        unzipFolder.mkdir()
        mZip.unzip(zipFile, unzipFolder)

        val dirs = unzipFolder.listFiles()
        val rawExportDirInZip =
            dirs.firstOrNull { it.name == RAW_EXPORT_FILE_DIR }

        val favoritePoints = rawExportDirInZip?.listFiles()?.firstOrNull {
            it.name == "favoritepoints"
        }

        val savedRoutes = rawExportDirInZip?.listFiles()?.firstOrNull {
            it.name == "savedroutes"
        }
        val searchHistory = rawExportDirInZip?.listFiles()?.firstOrNull {
            it.name == "historyfolder"
        }


        //targets dirs
        var targetFavoritePoints = File(ct.getExternalFilesDir(null), "favoritepoints")
        var targetSavedRoutes = File(ct.getExternalFilesDir(null), "savedroutes")
        var targetSearchHistory = File(ct.getExternalFilesDir(null), "historyfolder")


        if (!targetFavoritePoints.exists()) {
            targetFavoritePoints.mkdir()
        }
        if (!targetSavedRoutes.exists()) {
            targetSavedRoutes.mkdir()
        }
        if (!targetSearchHistory.exists()) {
            targetSearchHistory.mkdir()
        }

        //copy all imported files, renaming duplicates instead of overwriting existing ones
        val results = ImportResults()

        favoritePoints?.listFiles()?.forEach {
            if (mFiles.copyAndRenameIfExists(
                    it,
                    targetFavoritePoints
                )
            ) results.importedFavoritePointsCount++
        }
        savedRoutes?.listFiles()?.forEach {
            if (mFiles.copyAndRenameIfExists(it, targetSavedRoutes)) results.importedSavedRoutesCount++
        }


        /**
         * Search history is counted by entries, not files: this count is compared with the one
         * taken after the merge.
         */
        val searchHistoryCount = mFiles.getSearchHistory().size
        searchHistory?.listFiles()?.forEach {
            mFiles.copyAndRenameIfExists(it, targetSearchHistory)

            val searchFilesList = targetSearchHistory.listFiles()
            if (searchFilesList != null) {
                val all = ArrayList<SearchActivity.SearchHistoryItem>()

                // A single file needs no merge. With more, every history file is read and then
                // deleted, and entries are kept in listing order by their first (placeName,
                // position) pair. For example, one existing file with 3 entries plus an imported
                // file with 4 entries, one of which repeats an existing place and position, saves
                // a list of 6.
                if (searchFilesList.size > 1) {
                    // merge all history files into one, dropping duplicate entries
                    searchFilesList.forEach {
                        val searchItems = mFiles.getSearchHistory(it)
                        all.addAll(searchItems)
                        it.delete()
                    }
                    val set = HashSet<Pair<*, *>>()
                    val mergedArray = ArrayList<SearchActivity.SearchHistoryItem>()
                    for (item in all) {
                        if (set.add(Pair(item.placeName, item.position))) {
                            mergedArray.add(item)
                        }
                    }
                    mFiles.saveSearchHistory(mergedArray)
                }
            }
        }

        val newValue = mFiles.getSearchHistory().size
        /**
         * Counting the change in size means dropped duplicates are not reported; in the example
         * above this gives 6 minus 3, so 3 rather than 4.
         */
        results.importedSearchHistoryCount = newValue - searchHistoryCount

        mFiles.deleteRecursively(unzipFolder)

        continuation.resume(results)
    }


    /**
     * Reads back the send intent that prepareShareIntent wrapped in the chooser, then logs its
     * extras and stream; nothing is written to storage here.
     */
    fun saveToDownloads(intent: Intent) {
        val finalIntent: Intent? =
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        Logger.log("target $finalIntent")
        if (finalIntent != null) {
            finalIntent.extras?.keySet()?.forEach {
                Logger.log(" Key = $it")
                val s = finalIntent.getStringExtra(it)
                Logger.log("s = $s")
            }
        }
        Logger.log("Uri ${finalIntent?.getStringExtra(Intent.EXTRA_STREAM)}")
    }
}
