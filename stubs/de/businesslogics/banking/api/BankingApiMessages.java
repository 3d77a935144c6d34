/** Stand-in for the maker's banking library: message look-up in BankingApiMessages.properties beside it (one text for every language); a key without a text stands for itself. */
package de.businesslogics.banking.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

public final class BankingApiMessages {

    private static final Properties TEXTS = new Properties();

    static {
        try (InputStream in = BankingApiMessages.class.getResourceAsStream("BankingApiMessages.properties")) {
            if (in != null) {
                TEXTS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BankingApiMessages() {
    }

    /** The text of a message key, its placeholders {0}, {1}, ... filled with the arguments; without arguments the text as it stands. */
    public static String getString(Locale locale, String key, Object... args) {
        String text = TEXTS.getProperty(key, key);
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text, locale == null ? Locale.ROOT : locale).format(args);
    }

    /** As {@link #getString}, with the first argument set in bold (HTML). */
    public static String getStringWithBoldPos1(Locale locale, String key, String arg) {
        return getString(locale, key, "<b>" + arg + "</b>");
    }
}
