/** Stand-in for the maker's banking library: names of the kinds of PDF documents a bank delivers. */
package de.businesslogics.format;

import java.util.Locale;

public final class PdfDocumentType {

    private static final String[][] NAMES = {
        { "STATEMENT", "Account statement", "Kontoauszug" },
        { "ACCOUNT_STATEMENT", "Account statement", "Kontoauszug" },
        { "BALANCE_STATEMENT", "Statement of account closing", "Rechnungsabschluss" },
        { "CLOSING", "Statement of account closing", "Rechnungsabschluss" },
        { "INTEREST", "Interest information", "Zinsinformation" },
        { "FEES", "Fee information", "Entgeltinformation" },
        { "CREDIT_CARD", "Credit card statement", "Kreditkartenabrechnung" },
        { "SECURITIES", "Securities statement", "Depotauszug" },
        { "OTHER", "Other document", "Sonstiges Dokument" },
    };

    private PdfDocumentType() {
    }

    /** The name of a document type in the locale's language; a type not known here is shown as its words, e.g. "TAX_CERTIFICATE" as "Tax certificate". */
    public static String getDescription(String type, Locale locale) {
        if (type == null)
            return "";
        boolean german = locale != null && "de".equals(locale.getLanguage());
        for (String[] name : NAMES) {
            if (name[0].equalsIgnoreCase(type))
                return german ? name[2] : name[1];
        }
        String words = type.replace('_', ' ').toLowerCase(Locale.ROOT);
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
