/** Stand-in for the maker's banking library: texts for the states of sent and signing orders. */
package de.businesslogics.banking.api;

import java.util.Locale;

public final class SendStateUtil {

    private SendStateUtil() {
    }

    public static String getStateFilterText(Enum<?> state, Locale locale) {
        return BankingApiMessages.getString(locale, "SendState." + state.name());
    }

    /** The state text, with the error message appended when there is one. */
    public static String getStateFilterText(Enum<?> state, String errorMessage, Locale locale) {
        String text = getStateFilterText(state, locale);
        return errorMessage == null || errorMessage.isEmpty() ? text : text + ": " + errorMessage;
    }
}
