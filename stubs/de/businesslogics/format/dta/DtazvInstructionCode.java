/** Stand-in for the maker's banking library: instructions to the banks of a DTAZV payment (fields T16 to T19 of the T record). */
package de.businesslogics.format.dta;

import java.util.Locale;

public enum DtazvInstructionCode {
    TYPE_00("00", true, "No instruction", "Keine Weisung"),
    TYPE_02("02", false, "Pay the recipient by cheque (CHQB)", "Zahlung an den Begünstigten per Scheck (CHQB)"),
    TYPE_04("04", false, "Hold funds until the recipient calls (HOLD)", "Zahlung nur gegen Legitimation (HOLD)"),
    TYPE_06("06", false, "Notify the recipient by phone (PHOB)", "Begünstigten telefonisch benachrichtigen (PHOB)"),
    TYPE_07("07", false, "Notify the recipient by telecommunication (TELB)", "Begünstigten per Telekommunikation benachrichtigen (TELB)"),
    TYPE_09("09", false, "Notify the next bank by phone (PHON)", "Nächste Bank telefonisch benachrichtigen (PHON)"),
    TYPE_10("10", false, "Notify the next bank by telecommunication (TELE)", "Nächste Bank per Telekommunikation benachrichtigen (TELE)"),
    TYPE_11("11", true, "Corporate trade payment (CORT)", "Zahlung aus Handelsgeschäft (CORT)"),
    TYPE_12("12", true, "Intra-company payment (INTC)", "Konzerninterne Zahlung (INTC)"),
    TYPE_91("91", true, "Amount given as its counter-value in euro", "Betrag als Euro-Gegenwert");

    private final String key;
    private final boolean usedForEue;
    private final String english;
    private final String german;

    DtazvInstructionCode(String key, boolean usedForEue, String english, String german) {
        this.key = key;
        this.usedForEue = usedForEue;
        this.english = english;
        this.german = german;
    }

    public String getKey() {
        return key;
    }

    /** True if an EU standard transfer may carry this instruction. */
    public boolean isUsedForEue() {
        return usedForEue;
    }

    public String getDescription(Locale locale) {
        return locale != null && "de".equals(locale.getLanguage()) ? german : english;
    }

    /** The instruction of a key, given with or without leading zero; null for an unknown key. */
    public static DtazvInstructionCode getByKey(String key) {
        Integer value = DtazvFeeType.parseKey(key);
        if (value == null)
            return null;
        for (DtazvInstructionCode code : values()) {
            if (Integer.parseInt(code.key) == value)
                return code;
        }
        return null;
    }
}
