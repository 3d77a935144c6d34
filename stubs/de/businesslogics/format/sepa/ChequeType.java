/** Stand-in for the maker's banking library: kinds of cheques (ISO 20022 ChequeType codes). */
package de.businesslogics.format.sepa;

import java.util.Locale;

public enum ChequeType {
    BCHQ("Bank cheque", "Bankscheck"),
    CCHQ("Customer cheque", "Kundenscheck"),
    CCCH("Certified customer cheque", "Bestätigter Kundenscheck"),
    DRFT("Draft", "Wechsel"),
    ELDR("Electronic draft", "Elektronischer Wechsel");

    private final String english;
    private final String german;

    ChequeType(String english, String german) {
        this.english = english;
        this.german = german;
    }

    public String getDescription(Locale locale) {
        return SEPAUtil.isGerman(locale) ? german : english;
    }
}
