/** Stand-in for the maker's banking library: German federal states as keyed in DTAZV reports to the Bundesbank (field Q10 of the Q record). */
package de.businesslogics.format.dta;

import java.util.Locale;

public enum DtazvFederalState {
    SCHLESWIG_HOLSTEIN("01", "Schleswig-Holstein", "Schleswig-Holstein"),
    HAMBURG("02", "Hamburg", "Hamburg"),
    NIEDERSACHSEN("03", "Niedersachsen", "Lower Saxony"),
    BREMEN("04", "Bremen", "Bremen"),
    NORDRHEIN_WESTFALEN("05", "Nordrhein-Westfalen", "North Rhine-Westphalia"),
    HESSEN("06", "Hessen", "Hesse"),
    RHEINLAND_PFALZ("07", "Rheinland-Pfalz", "Rhineland-Palatinate"),
    BADEN_WUERTTEMBERG("08", "Baden-Württemberg", "Baden-Württemberg"),
    BAYERN("09", "Bayern", "Bavaria"),
    SAARLAND("10", "Saarland", "Saarland"),
    BERLIN("11", "Berlin", "Berlin"),
    BRANDENBURG("12", "Brandenburg", "Brandenburg"),
    MECKLENBURG_VORPOMMERN("13", "Mecklenburg-Vorpommern", "Mecklenburg-Western Pomerania"),
    SACHSEN("14", "Sachsen", "Saxony"),
    SACHSEN_ANHALT("15", "Sachsen-Anhalt", "Saxony-Anhalt"),
    THUERINGEN("16", "Thüringen", "Thuringia");

    private final String key;
    private final String german;
    private final String english;

    DtazvFederalState(String key, String german, String english) {
        this.key = key;
        this.german = german;
        this.english = english;
    }

    public String getName(Locale locale) {
        return locale != null && "de".equals(locale.getLanguage()) ? german : english;
    }

    /** The state of a key, given with or without leading zero; null for an unknown key. */
    public static DtazvFederalState getByKey(String key) {
        Integer value = DtazvFeeType.parseKey(key);
        if (value == null)
            return null;
        for (DtazvFederalState state : values()) {
            if (Integer.parseInt(state.key) == value)
                return state;
        }
        return null;
    }
}
