/** Stand-in for the maker's banking library: service names of EBICS 3.0 business transaction formats. */
package de.businesslogics.ebics.client;

import java.util.Locale;

public enum BTFServiceName {
    SCT("SEPA credit transfer"),
    SCI("SEPA instant credit transfer"),
    SDD("SEPA direct debit"),
    XCT("Cross-border credit transfer"),
    MCT("Credit transfer in other currencies or countries"),
    DTZ("Foreign payment in the German DTAZV format"),
    DCT("Domestic credit transfer"),
    STM("Statement"),
    EOP("End of period statement"),
    REP("Report"),
    PSR("Payment status report");

    private final String description;

    BTFServiceName(String description) {
        this.description = description;
    }

    /** The text shown for a value: its code and meaning. */
    public static String getDescription(BTFServiceName value, Locale locale) {
        return value == null ? "" : value.name() + " - " + value.description;
    }
}
