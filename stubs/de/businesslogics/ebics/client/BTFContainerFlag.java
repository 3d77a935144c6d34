/** Stand-in for the maker's banking library: container types of EBICS 3.0 business transaction formats. */
package de.businesslogics.ebics.client;

import java.util.Locale;

public enum BTFContainerFlag {
    SVC("SWIFT container"),
    XML("XML container"),
    ZIP("ZIP container");

    private final String description;

    BTFContainerFlag(String description) {
        this.description = description;
    }

    /** The text shown for a value: its code and meaning. */
    public static String getDescription(BTFContainerFlag value, Locale locale) {
        return value == null ? "" : value.name() + " - " + value.description;
    }
}
