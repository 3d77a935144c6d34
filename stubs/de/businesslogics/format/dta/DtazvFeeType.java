/** Stand-in for the maker's banking library: who bears the fees of a DTAZV payment (field T21 of the T record). */
package de.businesslogics.format.dta;

import java.util.Locale;

public enum DtazvFeeType {
    TYPE_00("00", "All fees borne by the originator (OUR)", "Alle Entgelte zu Lasten des Auftraggebers (OUR)"),
    TYPE_01("01", "Fees shared: own bank's fees borne by the originator, others by the recipient (SHA)",
            "Entgelte geteilt: Entgelte der eigenen Bank zu Lasten des Auftraggebers, übrige zu Lasten des Begünstigten (SHA)"),
    TYPE_02("02", "All fees borne by the recipient (BEN)", "Alle Entgelte zu Lasten des Begünstigten (BEN)");

    private final String key;
    private final String english;
    private final String german;

    DtazvFeeType(String key, String english, String german) {
        this.key = key;
        this.english = english;
        this.german = german;
    }

    public String getKey() {
        return key;
    }

    public String getDescription(Locale locale) {
        return locale != null && "de".equals(locale.getLanguage()) ? german : english;
    }

    /** The fee type of a key, given with or without leading zero; null for an unknown key. */
    public static DtazvFeeType getByKey(String key) {
        Integer value = parseKey(key);
        if (value == null)
            return null;
        for (DtazvFeeType type : values()) {
            if (Integer.parseInt(type.key) == value)
                return type;
        }
        return null;
    }

    /** The number of a two-digit key, or null if it is no number. */
    static Integer parseKey(String key) {
        if (key == null || key.isBlank())
            return null;
        try {
            return Integer.valueOf(key.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
