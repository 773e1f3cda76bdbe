/*
 * Packs every file under a folder into one archive, and unpacks an archive entry by entry into a
 * folder. Unzipping an archive made by zipFileAtPath recreates the folder, under its own name,
 * inside the target.
 */
package ru.obmeto.mocklocations.core2022

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Zips a folder with the folder's own name as the top of every entry ("raw_export/savedroutes/a"),
 * and unzips such an archive into a target folder.
 */
class Zip {

    fun zipFileAtPath(sourcePath: String, toLocation: String) {
        val source = File(sourcePath)
        ZipOutputStream(FileOutputStream(toLocation)).use { out ->
            source.walkTopDown().filter { it.isFile }.forEach { file ->
                out.putNextEntry(ZipEntry(source.name + "/" + file.relativeTo(source).invariantSeparatorsPath))
                FileInputStream(file).use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }

    fun unzip(zipFile: File, targetDir: File) {
        ZipInputStream(FileInputStream(zipFile)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val target = File(targetDir, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // Needed because archives from zipFileAtPath carry no directory entries.
                    target.parentFile?.mkdirs()
                    // zin.copyTo stops at the end of the current entry, not of the archive.
                    FileOutputStream(target).use { zin.copyTo(it) }
                }
                entry = zin.nextEntry
            }
        }
    }
}
