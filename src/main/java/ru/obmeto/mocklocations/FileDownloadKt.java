/*
 * Copies a file into a directory under a name that does not clash with the files already there,
 * and copies a local file into the shared Downloads collection. copyFileUnique lists the target
 * directory and picks a free name with uniqueFileName, which adds or increments a "(n)" tag until
 * the name is unused. It then hands the copy to the static Files.copyFile. saveFileToDownloads
 * turns the file into a file: URL and streams it through a MediaStore Downloads row on API 29 and
 * above, or straight into the public Downloads directory below that. Checked exceptions from both
 * paths are rethrown unchanged through sneakyThrow.
 */
package ru.obmeto.mocklocations;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class FileDownloadKt {

    /**
     * files is only null-checked as the receiver, and the copy itself goes through the static
     * Files.copyFile. Success is reported as whether the target path exists once the copy call
     * returns.
     */
    public static final boolean copyFileUnique(Files files,
                                               File file,
                                               File targetDir) {
        Intrinsics.checkNotNullParameter(files, "<this>");
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(targetDir, "targetDir");
        File[] dirFiles = targetDir.listFiles();
        List<String> existsFileNames = null;
        // listFiles gives null when targetDir is not a readable directory. That case becomes an
        // empty name list, so the file keeps its own name.
        if (dirFiles != null) {
            ArrayList<String> names = new ArrayList<>(dirFiles.length);

            for (File existing : dirFiles) {
                names.add(existing.getName());
            }
            existsFileNames = names;
        }

        if (existsFileNames == null) {
            existsFileNames = CollectionsKt.emptyList();
        }
        String fileName = file.getName();
        Intrinsics.checkNotNullExpressionValue(fileName, "file.name");
        String newFileName = uniqueFileName(fileName, existsFileNames);

        File targetFile = new File(targetDir, newFileName);
        Files.copyFile(file.getAbsolutePath(), targetFile.getAbsolutePath());
        return targetFile.exists();
    }

    /**
     * Recurses until the candidate is absent from existsNames, using exact, case-sensitive String
     * equality. Example with "track.gpx" and "track(1).gpx" listed: the first pass inserts "(1)"
     * to give "track(1).gpx", which is taken, so the second pass bumps it to "track(2).gpx" and
     * returns that.
     */
    public static final String uniqueFileName(String name, List<String> existsNames) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(existsNames, "existsNames");
        if (existsNames.contains(name)) {
            // номер копии в скобках, например "(2)"
            Regex regex = new Regex("\\(([0-9]|[1-9][0-9]|[1-9][0-9][0-9])\\)");
            // find takes the first "(n)" anywhere in the name, with n from 0 to 999 and no leading
            // zero, so "a(5)b.txt" becomes "a(6)b.txt". A tag like "(1000)" no longer matches, and
            // the next pass adds a fresh "(1)".
            MatchResult match = regex.find(name, 0);
            String copyName;

            if (match == null) {
                String extensionDot;
                try {
                    // Reads the character four from the end to detect a three-letter extension.
                    // For names under four characters the start index is negative, the exception
                    // is caught, and the tag is appended at the end instead.
                    extensionDot = name.substring(name.length() - 4, name.length() - 3);
                    Intrinsics.checkNotNullExpressionValue(extensionDot, "this as java.lang.String…ing(startIndex, endIndex)");
                } catch (StringIndexOutOfBoundsException e) {
                    extensionDot = "";
                }

                // номер ставится перед трехбуквенным расширением, если оно есть
                if (Intrinsics.areEqual(extensionDot, ".")) {
                    StringBuilder stringBuilder = new StringBuilder(name);
                    // Example: "log.txt" (length 7) has '.' at index 3, so "(1)" goes in at index
                    // 3, giving "log(1).txt". "data.json" has 'j' there, so it becomes
                    // "data.json(1)".
                    stringBuilder.insert(name.length() - 4, "(1)");
                    copyName = stringBuilder.toString();
                    Intrinsics.checkNotNullExpressionValue(copyName, "stringBuilder.toString()");
                } else {
                    copyName = Intrinsics.stringPlus(name, "(1)");
                }
            } else {
                IntRange matchRange = match.getRange();

                // getRange is inclusive at both ends and covers the parentheses. So first+1 up to
                // last yields just the digits, and last+1 as the replace end swaps out the whole
                // "(n)".
                String numberText = name.substring(matchRange.getFirst() + 1, matchRange.getLast());
                Intrinsics.checkNotNullExpressionValue(numberText, "this as java.lang.String…ing(startIndex, endIndex)");

                int number = Integer.parseInt(numberText);
                StringBuilder stringBuilder = new StringBuilder(name);

                stringBuilder.replace(matchRange.getFirst(), matchRange.getLast() + 1, "(" + (number + 1) + ")");
                copyName = stringBuilder.toString();
                Intrinsics.checkNotNullExpressionValue(copyName, "stringBuilder.toString()");
            }

            name = uniqueFileName(copyName, existsNames);
        }
        return name;
    }

    /**
     * Streams whatever the URL yields into a file of that name in the public Downloads directory.
     * FileOutputStream truncates, so an existing file with that name is overwritten.
     */
    private static final void downloadToPublicDownloads(String fileUrl, String fileName)
            throws FileNotFoundException, MalformedURLException {
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

            InputStream input = new URL(fileUrl).openStream();
            Throwable inputError = null;

            try {
                FileOutputStream output = new FileOutputStream(file);
                Throwable outputError = null;

                try {
                    Intrinsics.checkNotNullExpressionValue(input, "input");
                    ByteStreamsKt.copyTo(input, output, 8192);
                } catch (Throwable e) {
                    outputError = e;
                    throw e;
                } finally {
                    // closeFinally closes output before input. When the copy has already failed,
                    // an error raised while closing is attached to that failure instead of
                    // replacing it.
                    CloseableKt.closeFinally(output, outputError);
                }
            } catch (Throwable e) {
                inputError = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(input, inputError);
            }
        } catch (Throwable e) {
            // Rethrows the original Throwable with its own type, checked or not. The throw keyword
            // here only tells the compiler that the path ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * Creates a Downloads entry with the given display name, MIME type and relative path, then
     * streams the URL into the content URI that the resolver returns.
     */
    private static final void downloadViaMediaStore(Context ct, String fileUrl, String fileName, String mimeType)
            throws FileNotFoundException, MalformedURLException {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", fileName);
            contentValues.put("mime_type", mimeType);
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = ct.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            // If the insert yields no URI, nothing is copied and the method returns normally, so
            // the caller sees no error.
            if (uri != null) {
                InputStream input = new URL(fileUrl).openStream();
                Throwable inputError = null;

                try {
                    OutputStream output = resolver.openOutputStream(uri);
                    Throwable outputError = null;

                    try {
                        Intrinsics.checkNotNullExpressionValue(input, "input");
                        // openOutputStream may return null, and this check turns a null stream
                        // into an exception before any byte is copied.
                        Intrinsics.checkNotNull(output);
                        Intrinsics.checkNotNullExpressionValue(output, "output!!");
                        ByteStreamsKt.copyTo(input, output, 8192);
                    } catch (Throwable e) {
                        outputError = e;
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(output, outputError);
                    }
                } catch (Throwable e) {
                    inputError = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(input, inputError);
                }

            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * file becomes a file: URL, so both helpers read the local file through URL.openStream.
     * MediaStore.Downloads exists only from API 29, which is why older versions write to the
     * public directory path directly. files is only null-checked.
     */
    public static final void saveFileToDownloads(Files files,
                                                 Context ct,
                                                 File file,
                                                 String newFileName,
                                                 String mimeType) {
        try {
            Intrinsics.checkNotNullParameter(files, "<this>");
            Intrinsics.checkNotNullParameter(ct, "ct");
            Intrinsics.checkNotNullParameter(file, "file");
            Intrinsics.checkNotNullParameter(newFileName, "newFileName");
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");

            URL url = file.toURI().toURL();
            if (Build.VERSION.SDK_INT >= 29) {
                String urlString = url.toString();
                Intrinsics.checkNotNullExpressionValue(urlString, "url.toString()");
                downloadViaMediaStore(ct, urlString, newFileName, mimeType);
            } else {
                String urlString = url.toString();
                Intrinsics.checkNotNullExpressionValue(urlString, "url.toString()");
                downloadToPublicDownloads(urlString, newFileName);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // пробрасывает проверяемые исключения без объявления, как в Kotlin
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the thrown object keeps its real type. T is
        // inferred as RuntimeException at the call sites, so callers need no throws clause.
        throw (T) thrown;
    }
}
