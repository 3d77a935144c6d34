/** Stand-in for the maker's banking library: the countries of the SEPA scheme and their rules on addresses and BICs. */
package de.businesslogics.format.sepa;

import java.util.Set;

public final class SepaCountry {

    /** Members of the EEA with their territories that take part in SEPA. */
    private static final Set<String> EEA = Set.of(
        "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IS", "IT",
        "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK",
        "GF", "GP", "MQ", "YT", "RE", "MF", "PM", "BL", "AX", "GI");

    /** Countries outside the EEA that take part in SEPA. */
    private static final Set<String> NON_EEA = Set.of(
        "AD", "CH", "GB", "GG", "IM", "JE", "MC", "SM", "VA", "AL", "MD", "ME", "MK", "RS");

    private SepaCountry() {
    }

    public static boolean isSepaCountry(String countryCode) {
        return countryCode != null && (EEA.contains(countryCode.toUpperCase()) || NON_EEA.contains(countryCode.toUpperCase()));
    }

    /** True if a payment to this country needs no BIC, the IBAN alone being enough: within the EEA. */
    public static boolean isIbanOnlyAllowed(String countryCode) {
        return countryCode != null && EEA.contains(countryCode.toUpperCase());
    }

    /** True if a direct debit from this country needs the debtor's address: for debtors outside the EEA. */
    public static boolean isDebtorAddressMandatory(String countryCode) {
        return countryCode != null && NON_EEA.contains(countryCode.toUpperCase());
    }
}
