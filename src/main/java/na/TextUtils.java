package na;

public class TextUtils {
  public static String capitalize(final String str) {
    if (str == null || (str.length() == 0)) {
      return str;
    }
    final char firstChar = str.charAt(0);
    // Title case differs from upper case for some digraph characters, so the check and the
    // conversion both use title case.
    if (Character.isTitleCase(firstChar)) {
      // already capitalized
      return str;
    }

    final StringBuilder builder = new StringBuilder(str.length());
    builder.append(Character.toTitleCase(firstChar));
    builder.append(str.substring(1));
    return builder.toString();
  }

  /**
   * <p>
   * Checks, ignoring case, if CharSequence contains a search CharSequence, handling {@code null}.
   * </p>
   *
   * <p>
   * A {@code null} argument will return {@code false}.
   * </p>
   *
   * @param seq       the CharSequence to check, may be null
   * @param searchSeq the CharSequence to find, may be null
   *
   * @return true if the CharSequence contains the search CharSequence, false if not or {@code null}
   *         string input
   */
  public static boolean contains(final CharSequence seq, final CharSequence searchSeq) {
    if (seq == null || searchSeq == null) {
      return false;
    }
    final int len = searchSeq.length();
    // A longer search sequence makes max negative, so the loop never runs and the result is false;
    // an empty search matches at index 0.
    final int max = seq.length() - len;
    for (int i = 0; i <= max; i++) {
      if (RegionUtils.regionMatches(seq, true, i, searchSeq, 0, len)) {
        return true;
      }
    }
    return false;
  }
}
