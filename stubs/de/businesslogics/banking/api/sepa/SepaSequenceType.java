/** Stand-in for the maker's banking library: the sequence types of SEPA direct debits. */
package de.businesslogics.banking.api.sepa;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public enum SepaSequenceType {
    /** One-off debit. */
    OOFF,
    /** First of a series. */
    FRST,
    /** Recurring debit. */
    RCUR,
    /** Last of a series. */
    FNAL;

    /** The sequence type of the given name, or null. */
    public static SepaSequenceType getByName(String name) {
        for (SepaSequenceType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public String getDescription(Locale locale) {
        return BankingApiMessages.getString(locale, "SepaSequenceType." + name());
    }
}
