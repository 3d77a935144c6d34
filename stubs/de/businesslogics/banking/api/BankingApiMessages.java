/** Stand-in for the maker's banking library: message look-up; no catalogue ships, so a key stands for its text. */
package de.businesslogics.banking.api;

import java.util.Locale;

public final class BankingApiMessages {

    private BankingApiMessages() {
    }

    /** The text of a message key: the key itself, followed by its arguments, if any. */
    public static String getString(Locale locale, String key, Object... args) {
        if (args == null || args.length == 0) {
            return key;
        }
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) {
            text.append(' ').append(arg);
        }
        return text.toString();
    }

    /** As {@link #getString}, with the first argument set in bold (HTML). */
    public static String getStringWithBoldPos1(Locale locale, String key, String arg) {
        return getString(locale, key, "<b>" + arg + "</b>");
    }
}
