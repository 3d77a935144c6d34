/** Stand-in for the maker's banking library: priority of a payment instruction (ISO 20022 Priority2Code). */
package de.businesslogics.format.sepa;

import java.util.Locale;

public enum SEPAInstructionPriority {
    HIGH("High", "Hoch"),
    NORM("Normal", "Normal");

    private final String english;
    private final String german;

    SEPAInstructionPriority(String english, String german) {
        this.english = english;
        this.german = german;
    }

    public String getDescription(Locale locale) {
        return SEPAUtil.isGerman(locale) ? german : english;
    }

    public static boolean isSupported(String priority) {
        for (SEPAInstructionPriority p : values()) {
            if (p.name().equals(priority))
                return true;
        }
        return false;
    }
}
