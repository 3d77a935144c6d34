/** Stand-in for the maker's banking library: small text helpers, null-safe where callers pass null. */
package de.businesslogics.util;

import de.businesslogics.validation.RegularExpressions;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class StringUtils {

    private static final String[] BINARY_PREFIXES = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    private StringUtils() {
    }

    /** Whether the text matches the pattern; null never does. */
    public static boolean check(String text, RegularExpressions expression) {
        return expression.matches(text);
    }

    /** The trimmed text; null becomes the empty text. */
    public static String checkNullAndTrim(String text) {
        return text == null ? "" : text.trim();
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    public static String trimAndUpperCase(String text) {
        return text == null ? null : text.trim().toUpperCase(Locale.ROOT);
    }

    public static String removeAllWhitespace(String text) {
        return text == null ? null : text.replaceAll("\\s+", "");
    }

    /** The text without the given character at its start, e.g. leading zeros. */
    public static String removeLeadingChars(String text, char c) {
        if (text == null) {
            return null;
        }
        int i = 0;
        while (i < text.length() && text.charAt(i) == c) {
            i++;
        }
        return text.substring(i);
    }

    /** The text with its first character in upper case. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** The text with every character that is not allowed in a file name on common systems replaced by '_'. */
    public static String convertToValidFileName(String text) {
        if (text == null || text.isBlank()) {
            return "_";
        }
        String name = text.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return name.startsWith(".") ? "_" + name.substring(1) : name;
    }

    /**
     * Lines of which none starts with '-' (not allowed at a line's start in SWIFT texts): such a line
     * gets a leading blank, and what no longer fits moves on to the next line, within the limits.
     */
    public static String[] addSpaceWhenLineStartsWithMinus(String[] lines, int maxLineCount, int maxLineLength) {
        List<String> result = new ArrayList<>();
        String carry = "";
        int i = 0;
        while (result.size() < maxLineCount && (i < lines.length || !carry.isEmpty())) {
            String line = carry + (i < lines.length && lines[i] != null ? lines[i] : "");
            i++;
            carry = "";
            if (line.startsWith("-")) {
                line = " " + line;
            }
            if (line.length() > maxLineLength) {
                carry = line.substring(maxLineLength);
                line = line.substring(0, maxLineLength);
            }
            result.add(line);
        }
        return result.toArray(new String[0]);
    }

    /** A size in bytes with a binary prefix, e.g. 1.5 MiB, the number written for the locale. */
    public static String toHumanReadableBinaryPrefixes(long bytes, Locale locale) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < BINARY_PREFIXES.length - 1) {
            value /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
        return format.format(value) + " " + BINARY_PREFIXES[unit];
    }
}
