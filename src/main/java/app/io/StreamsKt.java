/*
 * Byte-stream counterpart of ReadersKt: copies an InputStream to an OutputStream in chunks and
 * collects a whole stream into a byte array.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class StreamsKt {
    // Default-argument bridge: bit 2 of the mask selects the default buffer size
    public static long copyTo$default(InputStream inputStream, OutputStream outputStream, int bufferSize, int mask, Object marker) throws IOException {
        if ((mask & 2) != 0) {
            bufferSize = 8192;
        }
        return copyTo(inputStream, outputStream, bufferSize);
    }

    public static final byte[] readBytes(InputStream inputStream) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "<this>");
        // Initial capacity is the larger of 8192 and available(): 100 available bytes gives 8192,
        // and 20000 gives 20000. The buffer still grows if available() underestimates.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        // Mask 2 replaces the 0 bufferSize with 8192.
        copyTo$default(inputStream, byteArrayOutputStream, 0, 2, null);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "buffer.toByteArray()");
        return byteArray;
    }

    /**
     * Loops until read returns -1, writing just the bytes read on each pass and summing them into
     * a long. A negative bufferSize throws NegativeArraySizeException, and neither stream is
     * closed.
     */
    public static final long copyTo(InputStream input, OutputStream out, int bufferSize) throws IOException {
        Intrinsics.checkNotNullParameter(input, "<this>");
        Intrinsics.checkNotNullParameter(out, "out");
        byte[] buffer = new byte[bufferSize];
        int read = input.read(buffer);
        long copied = 0;
        while (read >= 0) {
            out.write(buffer, 0, read);
            copied += read;
            read = input.read(buffer);
        }
        return copied;
    }
}
