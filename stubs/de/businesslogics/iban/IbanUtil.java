/** Stand-in for the maker's banking library: checking, formatting and taking apart IBANs (ISO 13616); the country rules and check digits come from iban4j. */
package de.businesslogics.iban;

import java.util.Locale;
import org.iban4j.CountryCode;

public final class IbanUtil {

    private IbanUtil() {
    }

    /** Whether the text (blanks allowed) is an IBAN: known country, its length and structure, and check digits that hold. */
    public static boolean checkIban(String iban) {
        String s = normalize(iban);
        return s != null && org.iban4j.IbanUtil.isValid(s);
    }

    /** The IBAN in groups of four characters, e.g. DE89 3704 0044 0532 0130 00; null stays null. */
    public static String formatIBAN(String iban) {
        String s = normalize(iban);
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 4) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(s, i, Math.min(i + 4, s.length()));
        }
        return sb.toString();
    }

    /** Formats the account number as IBAN if it is one, otherwise returns it unchanged. */
    public static String formatIfIBAN(String accountNumber) {
        return checkIban(accountNumber) ? formatIBAN(accountNumber) : accountNumber;
    }

    /** The country code of the IBAN, or null if there is none. */
    public static String getCountryCode(String iban) {
        String s = normalize(iban);
        return s == null || s.length() < 2 ? null : s.substring(0, 2);
    }

    public static boolean isGermanIban(String iban) {
        return "DE".equals(getCountryCode(iban));
    }

    public static boolean isSwissOrLiechtensteinIban(String iban) {
        String country = getCountryCode(iban);
        return "CH".equals(country) || "LI".equals(country);
    }

    /** The German bank code (BLZ) of a text shaped like a German IBAN (check digits not required), or null for any other text. */
    public static String getBankCode(String iban) {
        String s = normalize(iban);
        if (!isGermanIban(s) || s.length() != org.iban4j.IbanUtil.getIbanLength(CountryCode.DE)
                || !s.substring(2).chars().allMatch(c -> c >= '0' && c <= '9')) {
            return null;
        }
        return org.iban4j.IbanUtil.getBankCode(s);
    }

    private static String normalize(String iban) {
        return iban == null ? null : iban.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }
}
