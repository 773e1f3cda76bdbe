/*
 * Copies all characters from a Reader to a Writer in fixed-size chunks, and builds a whole-stream
 * String on top of that copy.
 */
package app.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import kotlin.jvm.internal.Intrinsics;

public final class ReadersKt {
    // Default-argument bridge: bit 2 of the mask selects the default buffer size
    public static long copyTo$default(Reader reader, Writer writer, int bufferSize, int mask, Object marker) throws IOException {
        if ((mask & 2) != 0) {
            bufferSize = 8192;
        }
        return copyTo(reader, writer, bufferSize);
    }

    public static final String readText(Reader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "<this>");
        StringWriter stringWriter = new StringWriter();
        // Mask 2 discards the 0 passed as bufferSize and uses 8192 instead, so the text is read in
        // chunks of up to 8192 chars.
        copyTo$default(reader, stringWriter, 0, 2, null);
        String text = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(text, "buffer.toString()");
        return text;
    }

    /**
     * Reads until read returns a negative value and writes only the count actually read each time.
     * The total is a long, so more than Integer.MAX_VALUE chars cannot overflow it. Neither stream
     * is closed here.
     */
    public static final long copyTo(Reader reader, Writer out, int bufferSize) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "<this>");
        Intrinsics.checkNotNullParameter(out, "out");
        char[] buffer = new char[bufferSize];
        int read = reader.read(buffer);
        long copied = 0;
        while (read >= 0) {
            out.write(buffer, 0, read);
            copied += read;
            read = reader.read(buffer);
        }
        return copied;
    }
}
