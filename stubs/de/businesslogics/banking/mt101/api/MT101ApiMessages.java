/** Stand-in for the maker's banking library: message look-up of the MT101 payments, in the library's one message file (BankingApiMessages.properties). */
package de.businesslogics.banking.mt101.api;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public final class MT101ApiMessages {

    private MT101ApiMessages() {
    }

    public static String getString(Locale locale, String key, Object... args) {
        return BankingApiMessages.getString(locale, key, args);
    }
}
