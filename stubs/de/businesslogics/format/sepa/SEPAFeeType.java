/** Stand-in for the maker's banking library: who bears the charges of a payment (ISO 20022 ChargeBearer codes). */
package de.businesslogics.format.sepa;

import java.util.Locale;

public enum SEPAFeeType {
    SLEV("Following the service level (SEPA)", "Gemäß Service-Level (SEPA)"),
    SHAR("Shared (SHA)", "Geteilt (SHA)"),
    DEBT("Borne by the debtor (OUR)", "Zu Lasten des Auftraggebers (OUR)"),
    CRED("Borne by the creditor (BEN)", "Zu Lasten des Begünstigten (BEN)");

    private final String english;
    private final String german;

    SEPAFeeType(String english, String german) {
        this.english = english;
        this.german = german;
    }

    public String getDescription(Locale locale) {
        return SEPAUtil.isGerman(locale) ? german : english;
    }

    /** The description of a code such as "SHAR"; an unknown code is returned as it is. */
    public static String getDescription(String code, Locale locale) {
        for (SEPAFeeType type : values()) {
            if (type.name().equals(code))
                return type.getDescription(locale);
        }
        return code;
    }
}
