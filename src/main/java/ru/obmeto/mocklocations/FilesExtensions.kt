/*
 * Provides helpers that copy a file into a directory under a name no sibling already uses, and
 * that save a file into the shared Downloads folder. copyAndRenameIfExists asks getName for a free
 * name. getName recursively bumps or appends a "(n)" counter until the name is absent from the
 * directory listing. saveToDownloads turns the file into a file URL and, depending on the Android
 * version, streams it either through a MediaStore Downloads row or straight into the public
 * Downloads directory.
 */
package ru.obmeto.mocklocations

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.MalformedURLException
import java.net.URL

fun Files.copyAndRenameIfExists(file: File, targetDir: File): Boolean {
    val fileName = file.name
    // A null listing, as when targetDir is missing or not a directory, is treated as an empty
    // directory, so the original name is kept.
    val existsFiles = targetDir.listFiles()?.map { it.name } ?: emptyList()

    val copyName = getName(fileName, existsFiles)

    val f = File(targetDir, copyName)

    Files.copyFile(file.absolutePath, f.absolutePath)

    // Success is judged only by whether the target path exists after the copy call.
    return f.exists()
}

fun getName(name: String, existsNames: List<String>): String {

    // Each pass changes the name and recurses, so the result is the first generated name not in
    // existsNames; a name not in the list comes back unchanged.
    if (existsNames.contains(name)) {

        var newName: String

        // Counter suffix like "(1)" .. "(999)" already present in the name
        val r = Regex("""\(([0-9]|[1-9][0-9]|[1-9][0-9][0-9])\)""")
        val m = r.find(name)
        m?.let {
            val mR = it.range
            // The digits between the parentheses are incremented: "route(4).gpx" becomes
            // "route(5).gpx". Only the first counter in the name is bumped, and "(999)" becomes
            // "(1000)", which the pattern no longer matches, so the next pass appends a fresh
            // "(1)".
            val number = name.substring(mR.first + 1, mR.last).toInt() + 1
            newName = StringBuilder(name)
                .replace(mR.first, mR.last + 1, "($number)")
                .toString()
        } ?: run {
            var ex: String
            try {
                // Takes the character four places from the end, which is a dot for a
                // three-character extension; names shorter than four characters throw here and are
                // treated as having no extension.
                ex = name.substring(name.length - 4, name.length - 3)
            } catch (e: StringIndexOutOfBoundsException) {
                ex = ""
            }
            // With a dot, "(1)" goes before it, so "track.gpx" becomes "track(1).gpx"; otherwise
            // it is appended, so "data" becomes "data(1)" and "map.json" becomes "map.json(1)".
            if (ex == ".")
                newName = StringBuilder(name)
                    .insert(name.length - 4, "(1)")
                    .toString()
            else
                newName = "$name(1)"
        }

        return getName(newName, existsNames)
    }
    return name
}

@Throws(FileNotFoundException::class, MalformedURLException::class)
private fun saveFileToExternalStorage(url: String, fileName: String) {
    val file = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        fileName
    )
    // Both streams are closed by use even if the copy throws.
    URL(url).openStream().use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
}

@RequiresApi(Build.VERSION_CODES.Q)
@Throws(FileNotFoundException::class, MalformedURLException::class)
private fun saveFileUsingMediaStore(context: Context, url: String, fileName: String, mimeType: String) {
    val contentValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }
    val resolver = context.contentResolver
    // If the insert returns no Uri, nothing is written and no error is raised.
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
    uri?.let {
        URL(url).openStream().use { input ->
            resolver.openOutputStream(uri).use { output ->
                input.copyTo(output!!, DEFAULT_BUFFER_SIZE)
            }
        }
    }
}

fun Files.saveToDownloads(ct: Context, file: File, newFileName: String, mimeType: String) {
    val url = file.toURI().toURL().toString()
    // From Android 10 (API 29) the MediaStore path is used with the mime type; older versions
    // write directly to the public Downloads directory and ignore mimeType.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveFileUsingMediaStore(ct, url, newFileName, mimeType)
    } else {
        saveFileToExternalStorage(url, newFileName)
    }
}
