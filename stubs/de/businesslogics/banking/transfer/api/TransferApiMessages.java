/** Stand-in for the maker's banking library: messages of sending and fetching, in the library's one message file (BankingApiMessages.properties). */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public final class TransferApiMessages {

    private TransferApiMessages() {
    }

    /** The text of a message key with its arguments. */
    public static String getString(Locale locale, String key, Object... args) {
        return BankingApiMessages.getString(locale, key, args);
    }
}
