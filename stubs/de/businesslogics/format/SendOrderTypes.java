/** Stand-in for the maker's banking library: the EBICS upload order types offered for sending and their names. */
package de.businesslogics.format;

import java.util.Locale;

public final class SendOrderTypes {

    public static final String[] SEND_ORDER_TYPES = {
        "CCT", "CCU", "CIP", "CDD", "CDB", "C1C", "CCC", "CDC", "CBC", "XCT", "RTX", "AZV", "AXZ", "CCM", "CDM", "FUL"
    };

    private static final String[][] NAMES = {
        { "CCT", "SEPA credit transfer", "SEPA-Überweisung" },
        { "CCU", "SEPA urgent credit transfer", "SEPA-Eilüberweisung" },
        { "CIP", "SEPA instant credit transfer", "SEPA-Echtzeitüberweisung" },
        { "CDD", "SEPA core direct debit", "SEPA-Basislastschrift" },
        { "CDB", "SEPA business direct debit", "SEPA-Firmenlastschrift" },
        { "C1C", "SEPA core direct debit COR1", "SEPA-Basislastschrift COR1" },
        { "CCC", "SEPA credit transfers, container", "SEPA-Überweisungen im Container" },
        { "CDC", "SEPA core direct debits, container", "SEPA-Basislastschriften im Container" },
        { "CBC", "SEPA business direct debits, container", "SEPA-Firmenlastschriften im Container" },
        { "XCT", "Foreign payment (pain.001)", "Auslandszahlung (pain.001)" },
        { "RTX", "SEPA relay transfer", "SEPA-Relay-Überweisung" },
        { "AZV", "Foreign payment (DTAZV)", "Auslandszahlung (DTAZV)" },
        { "AXZ", "Foreign payment (MT101)", "Auslandszahlung (MT101)" },
        { "CCM", "SEPA credit transfers, several files", "SEPA-Sammelüberweisungen" },
        { "CDM", "SEPA direct debits, several files", "SEPA-Sammellastschriften" },
        { "FUL", "File upload", "Datei-Upload" },
    };

    private SendOrderTypes() {
    }

    /** The name of an order type in the locale's language (German or English); unknown order types are returned as they are. */
    public static String getDescription(String orderType, Locale locale) {
        boolean german = locale != null && "de".equals(locale.getLanguage());
        for (String[] name : NAMES) {
            if (name[0].equalsIgnoreCase(orderType))
                return german ? name[2] : name[1];
        }
        return orderType;
    }
}
