/*
 * Lets an activity pick one file and receive it as a File through a callback. startFilePicker
 * stores the callback and opens the in-app ChooseApkPickerActivity below Android Q, or the system
 * document picker from Q on, both with request code FILE_CODE. The host activity must forward its
 * onActivityResult here. Below Q the returned URI is turned directly into a File; from Q on, the
 * content is first copied into a temp folder in the external cache.
 */
package ru.obmeto.mocklocations.core2022

import ru.obmeto.mocklocations.core2016.Logger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.nononsenseapps.filepicker.Utils
import java.io.File
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.core2016.PrefHelper
import ru.obmeto.mocklocations.ui.ChooseApkPickerActivity

class FilePickerHelper(val act: Activity) {
    lateinit var mPrefHelper: PrefHelper
    lateinit var mFiles: Files

    init {
        mPrefHelper = PrefHelper(act)
        mFiles = Files(act)

    }
    companion object {
        const val FILE_CODE = 345
        const val FILTER_ALL_FILES = "*/*"
        const val FILTER_ZIP_FILES = "application/zip"

    }

    /**
     * Holds one callback only; each startFilePicker call replaces it, and a cancelled pick leaves
     * it set.
     */
    var onFilePickedEvent:((File) -> Unit)? = null

    private fun onFileSelected(data: Intent?) {
        data?:return
        val tempFileWitchCopyOfPickedFile : File? = when{
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {

                // Multi-selection results are not handled and yield no file.
                if (!data.getBooleanExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        false
                    )
                ) {
                    data.getData()?.let { returnUri ->
                        Utils.getFileForUri(
                            returnUri
                        )
                    }
                }
                else null

            }
            else -> {
                //Android Q comes with new prohibitions for direct file access.

                val inputUri = data.getData()?:return
                val inputParent = File(act.externalCacheDir.toString())

                // Wiped on every pick, so it only ever holds the latest copy.
                val tempDir = File(inputParent, "temp").also {

                    if (it.exists()) {
                        mFiles.deleteRecursively(it)
                    }
                    it.mkdir()
                }

                // File(it).name keeps only the last path segment of the display name. The
                // canonical check then rejects names that still leave the folder: ".." resolves
                // temp/.. to the cache folder, whose parent is not temp, so the pick is dropped.
                val outputName = getFileNameFromUri(act, inputUri)?.let { File(it).name }
                val outputFile = File(tempDir, outputName)
                if (outputFile.canonicalFile.parentFile != tempDir.canonicalFile) return
                mFiles.copyUriToFile(inputUri, outputFile)

                outputFile
            }
        }
        // The callback only runs for a file that exists after resolving or copying.
        if (tempFileWitchCopyOfPickedFile?.exists() == true) {
            Logger.log("tempFile = ${tempFileWitchCopyOfPickedFile.absolutePath} ${tempFileWitchCopyOfPickedFile.exists()}")
            onFilePickedEvent?.invoke(tempFileWitchCopyOfPickedFile)
        }

    }

    private fun startFilePickerAndroid10(filter:String) {
        val uri =
            Uri.fromFile(File(Environment.getExternalStorageDirectory().path))
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)

        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, and the
        // MIME filter narrows the list further.
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = filter
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        act.startActivityForResult(intent, FILE_CODE)



    }

    private fun startFilePickerOld(filter:String) {
        val exportDirPath = mPrefHelper.getString(
            "last_path",
            Environment.getExternalStorageDirectory().path
        )
        // Starts from the path saved under "last_path" and falls back to the external storage root
        // when that path no longer exists.
        var tmpFileStart = File(exportDirPath)
        if (!tmpFileStart.exists()) {
            tmpFileStart = File(Environment.getExternalStorageDirectory().path)
        }

        val i = Intent(act, ChooseApkPickerActivity::class.java)

        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        i.putExtra(
            "nononsense.intent.ALLOW_CREATE_DIR",
            false
        )
        // pick files only
        i.putExtra(
            "nononsense.intent.MODE",
            0
        )

        // Configure initial directory by specifying a String.
        // You could specify a String like "/storage/emulated/0/", but that can
        // dangerous. Always use Android's API calls to get paths to the SD-card or
        // internal memory.
        i.putExtra(
            "nononsense.intent.START_PATH",
            tmpFileStart.toString()
        )
        val filterLists = filter.split("/")
        if (filterLists.size == 2) {
            i.putExtra(
                "filter",
                "." + filterLists[1]
            )
        }

        act.startActivityForResult(
            i,
            FILE_CODE
        )
    }

    /**
     * Reads DISPLAY_NAME from the first row. A null cursor gives null, and a provider without that
     * column makes getColumnIndexOrThrow throw.
     */
    fun getFileNameFromUri(context: Context, uri: Uri): String? {
        val returnCursor = context.contentResolver.query(uri, null, null, null, null)
        returnCursor?.moveToFirst()
        val fileName: String? = returnCursor?.getString(
            returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
        )
        returnCursor?.close()
        return fileName
    }


    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            FILE_CODE -> {
                if (resultCode != Activity.RESULT_OK) return
                onFileSelected(data)
            }


        }
    }

    fun startFilePicker(filter:String = FILTER_ALL_FILES, onFilePicked: ((File) -> Unit)) {
        onFilePickedEvent = onFilePicked
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            startFilePickerOld(filter)
        }
        else {
            startFilePickerAndroid10(filter)
        }
    }
}
