/** Stand-in for the maker's banking library: purposes of payments (ISO 20022 external purpose codes, the ones commonly used). */
package de.businesslogics.format.sepa;

import java.util.Arrays;
import java.util.Locale;

public enum SEPAPurposeCode {
    ACCT(true, "Account management", "Kontoverwaltung"),
    ADVA(true, "Advance payment", "Vorauszahlung"),
    AGRT(false, "Agricultural transfer", "Landwirtschaftliche Zahlung"),
    ALMY(false, "Alimony payment", "Unterhaltszahlung"),
    BECH(false, "Child benefit", "Kindergeld"),
    BENE(false, "Unemployment disability benefit", "Leistung bei Arbeitslosigkeit/Behinderung"),
    BONU(false, "Bonus payment", "Bonuszahlung"),
    CASH(true, "Cash management transfer", "Cash-Management-Überweisung"),
    CBFF(false, "Capital building", "Vermögenswirksame Leistung"),
    CHAR(false, "Charity payment", "Spendenzahlung"),
    COLL(true, "Collection payment", "Einzugszahlung"),
    COMC(true, "Commercial payment", "Gewerbliche Zahlung"),
    COMM(false, "Commission", "Provision"),
    COST(true, "Costs", "Kosten"),
    CPYR(false, "Copyright", "Urheberrecht"),
    DIVD(true, "Dividend", "Dividende"),
    ELEC(false, "Electricity bill", "Stromrechnung"),
    GDDS(true, "Purchase or sale of goods", "Kauf oder Verkauf von Waren"),
    GOVT(false, "Government payment", "Zahlung an/von Behörden"),
    GVEA(false, "Austrian government employees, category A", "Österreichische Staatsbedienstete, Kategorie A"),
    HLTI(false, "Health insurance", "Krankenversicherung"),
    INSU(true, "Insurance premium", "Versicherungsprämie"),
    INTC(true, "Intra-company payment", "Konzerninterne Zahlung"),
    INTE(true, "Interest", "Zinsen"),
    LOAN(true, "Loan", "Darlehen"),
    OTHR(true, "Other", "Sonstiges"),
    PAYR(false, "Payroll", "Lohn- und Gehaltsabrechnung"),
    PENS(false, "Pension payment", "Rentenzahlung"),
    RENT(false, "Rent", "Miete"),
    RIMB(false, "Reimbursement of a previous erroneous transaction", "Erstattung einer fehlerhaften Zahlung"),
    RINP(false, "Recurring instalment payment", "Ratenzahlung"),
    RRCT(false, "Reimbursement of a received credit transfer", "Erstattung einer erhaltenen Überweisung"),
    SALA(true, "Salary payment", "Gehaltszahlung"),
    SCVE(true, "Purchase or sale of services", "Kauf oder Verkauf von Dienstleistungen"),
    SECU(true, "Securities", "Wertpapiere"),
    SSBE(false, "Social security benefit", "Sozialleistung"),
    SUPP(true, "Supplier payment", "Lieferantenzahlung"),
    TAXS(true, "Tax payment", "Steuerzahlung"),
    TRAD(true, "Trade services", "Handelsdienstleistungen"),
    TREA(true, "Treasury payment", "Treasury-Zahlung"),
    VATX(true, "Value added tax payment", "Umsatzsteuerzahlung"),
    WHLD(false, "With holding", "Quellensteuer");

    private final boolean urgent;
    private final String english;
    private final String german;

    SEPAPurposeCode(boolean urgent, String english, String german) {
        this.urgent = urgent;
        this.english = english;
        this.german = german;
    }

    /** The codes in alphabetical order, without the salary codes unless asked for. */
    public static String[] getPurposeCodes(boolean withSalaries) {
        return Arrays.stream(values()).filter(c -> withSalaries || !SEPAUtil.isSalaryCode(c.name()))
                .map(Enum::name).sorted().toArray(String[]::new);
    }

    /** The codes allowed for urgent payments in alphabetical order, without the salary codes unless asked for. */
    public static String[] getUrgentPaymentPurposeCodes(boolean withSalaries) {
        return Arrays.stream(values()).filter(c -> c.urgent && (withSalaries || !SEPAUtil.isSalaryCode(c.name())))
                .map(Enum::name).sorted().toArray(String[]::new);
    }

    /** Code and name of a purpose, e.g. "RENT - Rent"; an unknown code is returned as it is. */
    public static String getDescription(String code, Locale locale) {
        for (SEPAPurposeCode c : values()) {
            if (c.name().equals(code))
                return code + " - " + (SEPAUtil.isGerman(locale) ? c.german : c.english);
        }
        return code;
    }
}
