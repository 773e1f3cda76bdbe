/*
 * Reads a whole file into a String and writes a String or byte array to a file, using UTF-8 when
 * the caller's default mask bit is set. Reading streams the file through an InputStreamReader into
 * ReadersKt.readText. Writing encodes the full text in memory and sends it out through
 * FilesKt.writeBytes, which forwards back to writeBytes here. Each opened stream is closed on both
 * the normal and the throwing path.
 */
package app.io;

import kotlin.Unit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

class FileTextKt {
    public static final String readText(File file, Charset charset) throws IOException {
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(charset, "charset");
        FileInputStream fileInputStream = new FileInputStream(file);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, charset);
        String text;
        try {
            // If reading throws, the catch rethrows the same Throwable after closeFinally closes
            // the reader with it as cause, so a failure in close is attached as suppressed instead
            // of hiding the read error.
            text = ReadersKt.readText(inputStreamReader);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(inputStreamReader, th);
            }
        }
        // On the normal path, closing the reader also closes the FileInputStream beneath it.
        CloseableKt.closeFinally(inputStreamReader, null);
        return text;
    }

    public static String readText$default(File file, Charset charset, int mask, Object marker) throws IOException {
        // Mask bit value 1 marks charset as omitted; the charset passed in is then ignored, even
        // when it is non-null.
        if ((mask & 1) != 0) {
            charset = Charsets.UTF_8;
        }
        return readText(file, charset);
    }

    public static void writeBytes(File file, byte[] array) throws IOException {
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(array, "array");
        // FileOutputStream creates the file or truncates an existing one, so earlier contents are
        // replaced rather than appended to.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(array);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(fileOutputStream, th);
            }
        }
        CloseableKt.closeFinally(fileOutputStream, null);
    }

    public static final void writeText(File file, String text, Charset charset) throws IOException {
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(charset, "charset");
        // The whole string is encoded at once; characters the charset cannot map are replaced
        // following String.getBytes rules.
        byte[] bytes = text.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        FilesKt.writeBytes(file, bytes);
    }

    public static void writeText$default(File file, String text, Charset charset, int mask, Object marker) throws IOException {
        // Here bit value 2, not 1, selects UTF-8 for the omitted charset; text has no default.
        if ((mask & 2) != 0) {
            charset = Charsets.UTF_8;
        }
        writeText(file, text, charset);
    }
}
