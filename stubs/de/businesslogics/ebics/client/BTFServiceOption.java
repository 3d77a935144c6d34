/** Stand-in for the maker's banking library: service options of EBICS 3.0 business transaction formats. */
package de.businesslogics.ebics.client;

import java.util.Locale;

public enum BTFServiceOption {
    COR("Core direct debit"),
    B2B("Business to business direct debit"),
    URG("Urgent payment"),
    SAL("Salary payment"),
    CHQ("Cheque"),
    REQ("Request for cancellation"),
    VOO("Verification of payee");

    private final String description;

    BTFServiceOption(String description) {
        this.description = description;
    }

    /** The text shown for a value: its code and meaning. */
    public static String getDescription(BTFServiceOption value, Locale locale) {
        return value == null ? "" : value.name() + " - " + value.description;
    }
}
