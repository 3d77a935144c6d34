/** Stand-in for the maker's banking library: scopes of EBICS 3.0 business transaction formats. */
package de.businesslogics.ebics.client;

import java.util.Locale;

public enum BTFScope {
    DE("Germany"),
    AT("Austria"),
    CH("Switzerland"),
    FR("France"),
    GLB("Global"),
    BIL("Bilateral");

    private final String description;

    BTFScope(String description) {
        this.description = description;
    }

    /** The text shown for a value: its code and meaning. */
    public static String getDescription(BTFScope value, Locale locale) {
        return value == null ? "" : value.name() + " - " + value.description;
    }
}
