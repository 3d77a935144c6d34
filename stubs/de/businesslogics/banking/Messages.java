/** Stand-in for the maker's banking library: the general message look-up, as the API's; its texts are in BankingApiMessages.properties. */
package de.businesslogics.banking;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public final class Messages {

    private Messages() {
    }

    public static String getString(Locale locale, String key) {
        return BankingApiMessages.getString(locale, key);
    }
}
