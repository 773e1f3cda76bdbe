package j$.util;

import j$.sun.nio.cs.c;

import java.util.Arrays;

/**
 * Only decoding is provided. The two decoders are shared singletons because their only state is a
 * final flag.
 */
public class Base64 {
    public static Decoder getDecoder() {
        return Decoder.d;
    }

    public static Decoder getUrlDecoder() {
        return Decoder.e;
    }


    /**
     * Decodes standard or URL-safe Base64 text, with or without trailing '=' padding. Any byte
     * outside the selected alphabet, including line breaks, is rejected.
     */
    public static class Decoder {

        // Maps each input byte to its 6-bit value; -1 marks an illegal byte, -2 the padding '='.
        public static final int[] b = new int[256];

        static {
            // Every byte not set below stays -1 and is reported as illegal.
            Arrays.fill(b, -1);
            for (int i = 0; i < 64; i++) {
                b[a_2.a[i]] = i;
            }
            // handle padding 61 means '='
            b[61] = -2;
        }

        // Same lookup for the URL and file name safe alphabet.
        public static final int[] c_3 = new int[256];

        static {
            Arrays.fill(c_3, -1);
            for (int i = 0; i < 64; i++) {
                c_3[a_2.b[i]] = i;
            }
            // handle padding
            c_3[61] = -2;
        }

        public static final Decoder d = new Decoder(false);

        public static final Decoder e = new Decoder(true);

        public final boolean a;

        public Decoder(boolean isURL) {
            a = isURL;
        }

        /**
         * Returns an empty array for an empty string. Throws IllegalArgumentException on an
         * illegal byte, misplaced padding, a lone final character or any data after the padding.
         */
        public byte[] decode(String decode) {
            byte[] input = decode.getBytes(c.a);

            int padding, outSize;
            int len = input.length;
            if (len == 0) {
                return new byte[0];
            } else {
                // One character carries only 6 bits, which is too few for a whole byte.
                if (len < 2) {
                    throw new IllegalArgumentException(
                            "Input byte[] should at least have 2 bytes for base64 bytes");
                }
                // Check the last two bytes to see if the padding bytes are added.
                if (input[len - 1] == '=') {
                    padding = input[len - 2] == '=' ? 2 : 1;
                } else {
                    padding = 0;
                }

                // Calculate the output length of the byte array.
                if (padding == 0 && (len & 0x3) != 0) {
                    // no padding given: count the characters missing from the last unit
                    padding = 4 - (len & 0x3);
                }
                // For example, "QUJD" gives 3*1-0 = 3 bytes, "QUI=" gives 3*1-1 = 2, and unpadded
                // "QUI" is counted as padding 1, so it also gives 2.
                outSize = 3 * ((len + 3) / 4) - padding;
            }
            byte[] output = new byte[outSize];

            int buffer = 0;
            // This is the shift for the next 6-bit character: 18, 12, 6, then 0 for the fourth. A
            // value of 18 also means no partial unit is pending.
            int nextInputByte = 18;
            int mark = 0;
            int end = input.length;
            int[] base64 = a ? c_3 : b;

            int i = 0;
            while (i < end) {
                // get the next available 32 bits
                while (nextInputByte == 18 && i + 4 < end) {
                    // ignore most error-checking for the speed of bulk decoding
                    int x = (base64[0xFF & input[i]] << 18) | (base64[0xFF & input[i + 1]] << 12) | (base64[0xFF & input[i + 2]] << 6) |
                            (base64[0xFF & input[i + 3]]);
                    // A negative lookup (an illegal byte or '=') makes x negative, so the unit is
                    // handed to the per-character path, which reports the exact error or handles
                    // the padding. The bound i + 4 < end keeps the final unit on that path as
                    // well.
                    if (x < 0) {
                        break;
                    }
                    output[mark++] = (byte) (x >> 16);
                    output[mark++] = (byte) (x >> 8);
                    output[mark++] = (byte) x;
                    i += 4;
                }

                // read next valid byte
                int ch = base64[0xFF & input[i++]];
                if (ch < 0) {
                    if (ch != -2) {
                        throw new IllegalArgumentException(
                                "Illegal base64 character " + Integer.toString(input[i - 1], 16));
                    }
                    // Padding ends the data: it is only valid after two characters of a unit
                    // (followed by a second '=') or after three.
                    if (nextInputByte == 6 && (i == end || input[i++] != '=') || nextInputByte == 18) {
                        throw new IllegalArgumentException("Input byte array has wrong 4-byte ending unit");
                    }
                    // Valid padding ends decoding, and any bytes left after it are rejected below.
                    break;
                }
                // Non-padding character.
                // Push bits into the buffer from the left.
                buffer |= ch << nextInputByte;
                nextInputByte -= 6;
                if (nextInputByte < 0) {
                    // Got four characters in the buffer.
                    // Pull the three bytes out.
                    output[mark++] = (byte) (buffer >> 16);
                    output[mark++] = (byte) (buffer >> 8);
                    output[mark++] = (byte) buffer;

                    nextInputByte = 18;
                    buffer = 0;
                }
            }
            // For a trailing partial unit, two characters give one byte and three give two. A
            // single character (shift 12) cannot form a byte.
            if (nextInputByte == 6) {
                output[mark++] = (byte) (buffer >> 16);
            } else if (nextInputByte == 0) {
                output[mark++] = (byte) (buffer >> 16);
                output[mark++] = (byte) (buffer >> 8);
            } else if (nextInputByte == 12) {
                throw new IllegalArgumentException("Last unit does not have enough valid bits");
            }
            // Only happens when padding stopped the loop before the end of the input.
            if (i < end) {
                throw new IllegalArgumentException("Input byte array has incorrect ending byte at " + i);
            }
            // Shrinks the array when fewer bytes were written than the length-based estimate.
            if (mark != output.length) {
                byte[] tmp = new byte[mark];
                System.arraycopy(output, 0, tmp, 0, mark);
                output = tmp;
            }
            return output;
        }
    }
}
