/*
 * Checks whether a name ends with an extension, ignoring letter case, by comparing only the name's
 * last characters.
 */
package text;

/**
 * File-name checks for the pickers.
 */
public final class TextMatcher {

    private TextMatcher() {
    }

    /**
     * True when the name ends with the extension, ignoring case: "track.GPX" matches ".gpx".
     */
    public static boolean matches(String name, String extension) {
        // An extension longer than the name gives a negative offset, and regionMatches then
        // returns false.
        return name.regionMatches(true, name.length() - extension.length(), extension, 0, extension.length());
    }
}
