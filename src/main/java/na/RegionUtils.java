package na;

public class RegionUtils {
    /**
     * Compares {@code length} characters of {@code charSequence}, starting at
     * {@code thisOffset}, with those of {@code other}, starting at
     * {@code otherOffset}, ignoring case if {@code ignoreCase} is true.
     *
     * @return <code>true</code> if the regions match
     */
    static boolean regionMatches(CharSequence charSequence, boolean ignoreCase, int thisOffset,
            CharSequence other, int otherOffset, int length) {
        // Two Strings go to String.regionMatches, which returns false for out-of-range offsets
        // instead of throwing.
        if (charSequence instanceof String && other instanceof String) {
            return ((String) charSequence).regionMatches(ignoreCase, thisOffset, (String) other, otherOffset, length);
        }
        int thisIndex = thisOffset, otherIndex = otherOffset, remaining = length;
        // For other CharSequences, charAt throws if the region runs past either end; a length of
        // zero or less matches at once.
        while (remaining-- > 0) {
            char c1 = charSequence.charAt(thisIndex++);
            char c2 = other.charAt(otherIndex++);
            if (c1 == c2) {
                continue;
            }
            if (ignoreCase) {
                // If characters don't match but case may be ignored,
                // try converting both characters to uppercase.
                // If the results match, then the comparison scan should
                // continue.
                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                if (u1 == u2) {
                    continue;
                }
                // Otherwise compare the lowercase forms of the original characters.
                if (Character.toLowerCase(c1) == Character.toLowerCase(c2)) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }
}
