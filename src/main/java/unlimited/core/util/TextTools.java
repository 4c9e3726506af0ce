/*
 * Static helpers for text. Wildcard matching uses greedy backtracking that only ever goes back to
 * the last '*'. Sizes are scaled by 1024 and formatted with the default locale. Durations are
 * clamped at zero. The extension split ignores dots inside directory parts.
 */
package unlimited.core.util;

import java.text.NumberFormat;

/**
 * Text helpers: wildcard matching, sizes, durations and file extensions.
 */
public class TextTools {

    private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    /**
     * Matches text against a pattern in which '*' stands for any run of characters and '?' for
     * any one character. Case counts.
     */
    public static boolean matchesWildcard(String text, String pattern) {
        // t and p walk text and pattern; star is the last '*' seen, and mark is the text position
        // that star has matched up to.
        int t = 0, p = 0, star = -1, mark = 0;
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                t++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                // A '*' is first tried as matching nothing; mark records where it began.
                star = p++;
                mark = t;
            } else if (star != -1) {
                // On a mismatch the last '*' takes one more character. Example: "abcd" against
                // "a*d" fails at 'b' and at 'c', then matches 'd' with the star covering "bc".
                p = star + 1;
                t = ++mark;
            } else {
                return false;
            }
        }
        // Stars left at the end of the pattern match the empty rest of the text.
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * Formats a byte count in the largest binary unit that keeps it at 1 or more, e.g. 1536 with
     * 1 to 3 fraction digits gives "1.5 KB".
     */
    public static String formatSize(long bytes, int minFractionDigits, int maxFractionDigits) {
        double value = bytes;
        int unit = 0;
        // Scaling stops at TB, so 2048 TB prints as "2048 TB"; Math.abs lets negative counts scale
        // too.
        while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Uses the default locale, so the separator may be a comma, as in "1,5 KB".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(minFractionDigits);
        nf.setMaximumFractionDigits(maxFractionDigits);
        return nf.format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * Formats milliseconds as hours, minutes and seconds, e.g. 3723000 gives "01:02:03".
     */
    public static String formatDuration(long millis) {
        // Negative input gives "00:00:00"; hours do not wrap, so 90000000 ms gives "25:00:00".
        long seconds = Math.max(millis, 0) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Splits a name at its last '.' into the part before it and the extension; a name without
     * an extension gives the whole name and "".
     */
    public static String[] splitExtension(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        // Covers names with no dot, and dots inside a directory part such as "dir.v2/readme";
        // "file." gives "file" and "", and ".bashrc" gives "" and "bashrc".
        if (dot <= sep) {
            return new String[]{name, ""};
        }
        return new String[]{name.substring(0, dot), name.substring(dot + 1)};
    }
}
