/*
 * Forwarding entry points that pass every argument, mask included, unchanged to the matching
 * FileTextKt methods.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public final class FilesKt {
    public static String readText$default(File file, Charset charset, int mask, Object marker) throws IOException {
        return FileTextKt.readText$default(file, charset, mask, marker);
    }

    /**
     * FileTextKt.writeText reaches writeBytes through here, so both write paths end in the same
     * stream handling.
     */
    public static void writeBytes(File file, byte[] array) throws IOException {
        FileTextKt.writeBytes(file, array);
    }

    public static void writeText$default(File file, String text, Charset charset, int mask, Object marker) throws IOException {
        FileTextKt.writeText$default(file, text, charset, mask, marker);
    }
}
