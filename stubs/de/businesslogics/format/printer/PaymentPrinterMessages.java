/** Stand-in for the maker's banking library: texts of the payment printouts, looked up in the library's one message file (BankingApiMessages.properties). */
package de.businesslogics.format.printer;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public final class PaymentPrinterMessages {

    private PaymentPrinterMessages() {
    }

    /** The text of a key, its placeholders {0}, {1}, ... filled with the arguments; an unknown key is returned as it is. */
    public static String getString(Locale locale, String key, Object... args) {
        return BankingApiMessages.getString(locale, key, args);
    }
}
