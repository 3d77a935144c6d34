/** Stand-in for the maker's banking library: message look-up of payment recording, in the library's one message file (BankingApiMessages.properties). */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public final class PaymentApiMessages {

    private PaymentApiMessages() {
    }

    public static String getString(Locale locale, String key, Object... args) {
        return BankingApiMessages.getString(locale, key, args);
    }
}
