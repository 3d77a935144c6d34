/** Stand-in for the maker's banking library: how a cheque is delivered (ISO 20022 ChequeDelivery codes). */
package de.businesslogics.format.sepa;

import java.util.Locale;

public enum ChequeDeliveryCode {
    MLDB("Mail to debtor", "Postversand an den Auftraggeber"),
    MLCD("Mail to creditor", "Postversand an den Begünstigten"),
    MLFA("Mail to final agent", "Postversand an die Bank des Begünstigten"),
    CRDB("Courier to debtor", "Kurier an den Auftraggeber"),
    CRCD("Courier to creditor", "Kurier an den Begünstigten"),
    CRFA("Courier to final agent", "Kurier an die Bank des Begünstigten"),
    PUDB("Pick up by debtor", "Abholung durch den Auftraggeber"),
    PUCD("Pick up by creditor", "Abholung durch den Begünstigten"),
    PUFA("Pick up by final agent", "Abholung durch die Bank des Begünstigten"),
    RGDB("Registered mail to debtor", "Einschreiben an den Auftraggeber"),
    RGCD("Registered mail to creditor", "Einschreiben an den Begünstigten"),
    RGFA("Registered mail to final agent", "Einschreiben an die Bank des Begünstigten");

    private final String english;
    private final String german;

    ChequeDeliveryCode(String english, String german) {
        this.english = english;
        this.german = german;
    }

    public String getDescription(Locale locale) {
        return SEPAUtil.isGerman(locale) ? german : english;
    }

    /** The code of a name such as "MLDB"; null for an unknown name. */
    public static ChequeDeliveryCode getByName(String name) {
        for (ChequeDeliveryCode code : values()) {
            if (code.name().equalsIgnoreCase(name))
                return code;
        }
        return null;
    }

    /** True if the cheque goes to the debtor, who then needs an address. */
    boolean toDebtor() {
        return name().endsWith("DB");
    }
}
