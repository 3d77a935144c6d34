/** Stand-in for the maker's banking library: category purposes of payments (ISO 20022 external category purpose codes). */
package de.businesslogics.format.sepa;

import java.util.Arrays;
import java.util.Locale;

public enum SEPAPaymentCategory {
    BONU(false, "Bonus payment", "Bonuszahlung"),
    CASH(true, "Cash management transfer", "Cash-Management-Überweisung"),
    CBLK(false, "Card bulk clearing", "Kartenzahlungen (Sammelclearing)"),
    CCRD(false, "Credit card payment", "Kreditkartenzahlung"),
    CORT(true, "Trade settlement payment", "Zahlung aus Handelsgeschäft"),
    DCRD(false, "Debit card payment", "Debitkartenzahlung"),
    DIVI(false, "Dividend", "Dividende"),
    EPAY(false, "E-payment", "E-Payment"),
    GOVT(false, "Government payment", "Zahlung an/von Behörden"),
    HEDG(true, "Hedging", "Absicherungsgeschäft"),
    INTC(true, "Intra-company payment", "Konzerninterne Zahlung"),
    INTE(true, "Interest", "Zinsen"),
    LOAN(true, "Loan", "Darlehen"),
    OTHR(false, "Other payment", "Sonstige Zahlung"),
    PENS(false, "Pension payment", "Rentenzahlung"),
    SALA(true, "Salary payment", "Gehaltszahlung"),
    SECU(true, "Securities", "Wertpapiere"),
    SSBE(false, "Social security benefit", "Sozialleistung"),
    SUPP(true, "Supplier payment", "Lieferantenzahlung"),
    TAXS(false, "Tax payment", "Steuerzahlung"),
    TRAD(true, "Trade services", "Handelsdienstleistungen"),
    TREA(true, "Treasury payment", "Treasury-Zahlung"),
    VATX(false, "Value added tax payment", "Umsatzsteuerzahlung");

    private final boolean urgent;
    private final String english;
    private final String german;

    SEPAPaymentCategory(boolean urgent, String english, String german) {
        this.urgent = urgent;
        this.english = english;
        this.german = german;
    }

    /** The codes in alphabetical order, without the salary categories unless asked for. */
    public static String[] getPaymentCategories(boolean withSalaries) {
        return Arrays.stream(values()).filter(c -> withSalaries || !SEPAUtil.isSalaryCode(c.name()))
                .map(Enum::name).sorted().toArray(String[]::new);
    }

    /** The codes allowed for urgent payments in alphabetical order, without the salary categories unless asked for. */
    public static String[] getUrgentPaymentCategories(boolean withSalaries) {
        return Arrays.stream(values()).filter(c -> c.urgent && (withSalaries || !SEPAUtil.isSalaryCode(c.name())))
                .map(Enum::name).sorted().toArray(String[]::new);
    }

    /** Code and name of a category, e.g. "SALA - Salary payment"; an unknown code is returned as it is. */
    public static String getDescription(String code, Locale locale) {
        for (SEPAPaymentCategory c : values()) {
            if (c.name().equals(code))
                return code + " - " + (SEPAUtil.isGerman(locale) ? c.german : c.english);
        }
        return code;
    }
}
