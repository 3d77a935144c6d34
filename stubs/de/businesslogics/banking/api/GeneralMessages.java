/** Stand-in for the maker's banking library: general message texts of a locale (texts in BankingApiMessages.properties). */
package de.businesslogics.banking.api;

import java.util.Locale;

public final class GeneralMessages {

    public final String ORDER;
    public final String EXECUTION_TIME;
    public final String COUNTER_VALUE_PAYMENT_IN;

    private GeneralMessages(Locale locale) {
        ORDER = BankingApiMessages.getString(locale, "GeneralMessages.order");
        EXECUTION_TIME = BankingApiMessages.getString(locale, "GeneralMessages.executionTime");
        COUNTER_VALUE_PAYMENT_IN = BankingApiMessages.getString(locale, "GeneralMessages.counterValuePaymentIn");
    }

    public static GeneralMessages getInstance(Locale locale) {
        return new GeneralMessages(locale);
    }
}
