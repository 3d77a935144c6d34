/** Stand-in for the maker's banking library: who bears the charges of an MT101 transfer (SWIFT field 71A). */
package de.businesslogics.banking.api.mt101;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.Locale;

public enum MT101FeeType {
    /** All charges borne by the ordering customer. */
    OUR,
    /** Charges shared. */
    SHA,
    /** All charges borne by the beneficiary. */
    BEN;

    /** The fee type of the given field value, or null. */
    public static MT101FeeType getByKey(String key) {
        for (MT101FeeType type : values()) {
            if (type.name().equalsIgnoreCase(key == null ? null : key.trim())) {
                return type;
            }
        }
        return null;
    }

    public String getDescription(Locale locale) {
        return BankingApiMessages.getString(locale, "MT101FeeType." + name());
    }
}
