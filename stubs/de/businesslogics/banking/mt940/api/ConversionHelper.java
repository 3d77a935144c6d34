/** Stand-in for the maker's banking library: defaults and separators of statement conversions (CSV exports). */
package de.businesslogics.banking.mt940.api;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Locale;

public final class ConversionHelper {

    private ConversionHelper() {
    }

    /** The locale's short date pattern with a four-digit year, e.g. dd.MM.yyyy in German. */
    public static String getDefaultDateFormat(Locale locale) {
        String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null, IsoChronology.INSTANCE,
            locale == null ? Locale.GERMANY : locale);
        pattern = pattern.replaceAll("y+", "yyyy");
        if (!pattern.contains("dd")) {
            pattern = pattern.replaceAll("d+", "dd");
        }
        if (!pattern.contains("MM")) {
            pattern = pattern.replaceAll("M+", "MM");
        }
        return pattern;
    }

    /**
     * The separator character a user entered: a name such as "tab", "semicolon", "comma", "space"
     * or "pipe" (English or German) or an escape such as \t stands for its character; anything
     * else is taken as it is.
     */
    public static String getSeparator(String separator, Locale locale) {
        if (separator == null) {
            return null;
        }
        return switch (separator.trim().toLowerCase(Locale.ROOT)) {
            case "tab", "tabulator", "\\t" -> "\t";
            case "semicolon", "semikolon" -> ";";
            case "comma", "komma" -> ",";
            case "space", "leerzeichen" -> " ";
            case "pipe", "|" -> "|";
            case "quote", "anführungszeichen", "\"" -> "\"";
            case "apostrophe", "apostroph", "'" -> "'";
            case "none", "keines", "kein" -> "";
            default -> separator;
        };
    }
}
