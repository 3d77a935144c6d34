/** Stand-in for the maker's banking library: the schemes of SEPA direct debits. */
package de.businesslogics.banking.api.sepa;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public enum SepaDebitType {
    CORE, COR1, B2B;

    /** The scheme of the given name, or null. */
    public static SepaDebitType getByName(String name) {
        for (SepaDebitType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public String getDescription(Locale locale) {
        return BankingApiMessages.getString(locale, "SepaDebitType." + name());
    }
}
