/** Stand-in for the maker's banking library: the EBICS download order types offered for fetching and their names. */
package de.businesslogics.format;

import java.util.Locale;

public final class FetchOrderTypes {

    public static final String[] FETCH_ORDER_TYPES = {
        "STA", "C53", "C52", "C54", "VMK", "BKA", "Z53", "Z54", "C5N", "CDZ", "CRZ", "HAC", "PTK", "DKI", "DTI", "Z01", "Z52", "WSS"
    };

    private static final String[][] NAMES = {
        { "STA", "Account statement (MT940)", "Kontoauszug (MT940)" },
        { "C53", "Account statement (camt.053)", "Kontoauszug (camt.053)" },
        { "C52", "Intraday account report (camt.052)", "Umsatzinformation (camt.052)" },
        { "C54", "Debit/credit notification (camt.054)", "Soll-/Haben-Avis (camt.054)" },
        { "VMK", "Intraday account report (MT942)", "Vormerkposten (MT942)" },
        { "BKA", "Account statement (PDF)", "Kontoauszug (PDF)" },
        { "Z53", "Swiss account statement (camt.053)", "Schweizer Kontoauszug (camt.053)" },
        { "Z54", "Swiss credit notification (camt.054)", "Schweizer Gutschriftsanzeige (camt.054)" },
        { "C5N", "Account statement as ZIP (camt.053)", "Kontoauszug als ZIP (camt.053)" },
        { "CDZ", "Status report for direct debits (pain.002)", "Statusbericht für Lastschriften (pain.002)" },
        { "CRZ", "Status report for credit transfers (pain.002)", "Statusbericht für Überweisungen (pain.002)" },
        { "HAC", "Customer protocol (XML)", "Kundenprotokoll (XML)" },
        { "PTK", "Customer protocol (text)", "Kundenprotokoll (Text)" },
        { "DKI", "Exchange rates", "Devisenkurse" },
        { "DTI", "Single payment information (DTI)", "Einzelumsätze (DTI)" },
        { "Z01", "Swiss status report (pain.002)", "Schweizer Statusbericht (pain.002)" },
        { "Z52", "Swiss intraday account report (camt.052)", "Schweizer Umsatzinformation (camt.052)" },
        { "WSS", "Securities account statement", "Wertpapierumsätze" },
    };

    private FetchOrderTypes() {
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
