/** Stand-in for the maker's banking library: kinds of DTAZV payments (field T22 of the T record). */
package de.businesslogics.format.dta;

import java.util.Locale;

public enum DtazvPaymentType {
    TYPE_00("00", "Standard transfer", "Standardüberweisung"),
    TYPE_10("10", "Urgent transfer", "Eilüberweisung"),
    TYPE_11("11", "Urgent transfer by SWIFT", "Eilüberweisung per SWIFT"),
    TYPE_13("13", "EU standard transfer", "EU-Standardüberweisung"),
    TYPE_20("20", "Bank cheque sent to the originator", "Bankscheck an den Auftraggeber"),
    TYPE_21("21", "Bank cheque sent to the recipient", "Bankscheck an den Begünstigten"),
    TYPE_22("22", "Bank cheque sent to the originator by registered mail", "Bankscheck per Einschreiben an den Auftraggeber"),
    TYPE_23("23", "Bank cheque sent to the recipient by registered mail", "Bankscheck per Einschreiben an den Begünstigten");

    private final String key;
    private final String english;
    private final String german;

    DtazvPaymentType(String key, String english, String german) {
        this.key = key;
        this.english = english;
        this.german = german;
    }

    public String getKey() {
        return key;
    }

    public String getDescription(Locale locale) {
        return (locale != null && "de".equals(locale.getLanguage()) ? german : english) + " (" + key + ")";
    }

    /** The type of a key, given with or without leading zero ("0", "00", "10"); null for an unknown key. */
    public static DtazvPaymentType getForKey(String key) {
        Integer value = DtazvFeeType.parseKey(key);
        if (value == null)
            return null;
        for (DtazvPaymentType type : values()) {
            if (Integer.parseInt(type.key) == value)
                return type;
        }
        return null;
    }

    boolean isCheque() {
        return key.startsWith("2");
    }
}
