/** Stand-in for the maker's banking library: service levels of payments (ISO 20022 external service level codes). */
package de.businesslogics.format.sepa;

import java.util.Locale;

public enum SEPAServiceLevel {
    SEPA("SEPA", "SEPA"),
    URGP("Urgent payment", "Eilzahlung"),
    NURG("Non-urgent payment", "Nicht eilige Zahlung"),
    PRPT("EBA priority payment", "EBA-Prioritätszahlung"),
    SDVA("Same day value", "Gleichtägige Valuta");

    private final String english;
    private final String german;

    SEPAServiceLevel(String english, String german) {
        this.english = english;
        this.german = german;
    }

    /** The service levels offered for payments outside SEPA. */
    public static String[] getValuesForInternationalPayments() {
        return new String[] { NURG.name(), URGP.name(), PRPT.name(), SDVA.name() };
    }

    /** Code and name of a service level, e.g. "URGP - Urgent payment"; an unknown code is returned as it is. */
    public static String getLongDescription(String code, Locale locale) {
        for (SEPAServiceLevel level : values()) {
            if (level.name().equals(code))
                return code + " - " + (SEPAUtil.isGerman(locale) ? level.german : level.english);
        }
        return code;
    }
}
