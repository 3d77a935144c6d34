/** Stand-in for the maker's banking library: amounts, payment texts and references. */
package de.businesslogics.util;

import de.businesslogics.iban.IbanUtil;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class PaymentUtils {

    /** Characters of the SEPA basic Latin set. */
    private static final String SEPA_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789/-?:().,'+ ";
    /** Further characters DTAUS allows (lower-case umlauts are written upper-case). */
    private static final String DTAUS_CHARS = "\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF&*$%";

    private PaymentUtils() {
    }

    /** The amount for logs: digits of the currency (2 without one), Locale.ROOT, with the currency code if any. */
    public static String formatAmount(BigDecimal amount, Currency currency) {
        return formatAmount(amount, currency, Locale.ROOT);
    }

    /** The amount with grouping as written in the locale, the currency's digits (2 without one), followed by the currency code if any. */
    public static String formatAmount(BigDecimal amount, Currency currency, Locale locale) {
        int digits = currency == null ? 2 : currency.getDefaultFractionDigits();
        String number = formatAmount(amount, null, digits, locale);
        return currency == null ? number : number + " " + currency.getCurrencyCode();
    }

    /** The amount with the given digits after the decimal point, as written in the locale, followed by the currency code if any. */
    public static String formatAmount(BigDecimal amount, Currency currency, int fractionDigits, Locale locale) {
        if (amount == null) {
            return "";
        }
        String number = formatBigDecimal(amount, locale, fractionDigits);
        return currency == null ? number : number + " " + currency.getCurrencyCode();
    }

    /** The number with grouping and exactly the given digits after the decimal point, as written in the locale. */
    public static String formatBigDecimal(BigDecimal value, Locale locale, int fractionDigits) {
        if (value == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.ROOT : locale);
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /** An amount as written in the locale, with or without grouping; NumberFormatException if it is none. */
    public static BigDecimal parseAmount(String text, Locale locale) {
        if (text == null || text.isBlank()) {
            throw new NumberFormatException("No amount");
        }
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale == null ? Locale.ROOT : locale);
        format.setParseBigDecimal(true);
        String s = text.trim().replace(" ", "").replace("\u00A0", "").replace("\u202F", "");
        ParsePosition pos = new ParsePosition(0);
        Number n = format.parse(s, pos);
        if (n == null || pos.getIndex() != s.length()) {
            throw new NumberFormatException("Not an amount: " + text);
        }
        return (BigDecimal) n;
    }

    /** Whether the IBAN belongs to the Deutsche Bundesbank (a German bank code with 0 as its fourth digit). */
    public static boolean isBundesbank(String iban) {
        String bankCode = IbanUtil.getBankCode(iban);
        return bankCode != null && bankCode.charAt(3) == '0';
    }

    /** Whether the text is a structured creditor reference (ISO 11649: RF, check digits, up to 21 characters). */
    public static boolean isISO11649CreditorReference(String text) {
        if (text == null) {
            return false;
        }
        String s = text.replace(" ", "").toUpperCase(Locale.ROOT);
        if (!s.matches("RF[0-9]{2}[A-Z0-9]{1,21}")) {
            return false;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : (s.substring(4) + s.substring(0, 4)).toCharArray()) {
            digits.append(Character.digit(c, 36));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    /** The characters of the text outside the SEPA basic Latin set, each once. */
    public static String containsNonSepaForeignChars(String text) {
        return invalidChars(text, SEPA_CHARS);
    }

    /** The characters of the text not allowed in an Austrian foreign payment (SEPA basic Latin), each once. */
    public static String containsNonAustrianForeignChars(String text) {
        return invalidChars(text, SEPA_CHARS);
    }

    /** The characters of the text outside the SEPA and DTAUS sets, each once. */
    public static String containsNonSepaAndDtausChars(String text) {
        return invalidChars(text, SEPA_CHARS + DTAUS_CHARS);
    }

    private static String invalidChars(String text, String allowed) {
        if (text == null) {
            return "";
        }
        Set<Character> invalid = new LinkedHashSet<>();
        for (char c : text.toCharArray()) {
            if (allowed.indexOf(c) < 0) {
                invalid.add(c);
            }
        }
        StringBuilder sb = new StringBuilder();
        invalid.forEach(sb::append);
        return sb.toString();
    }
}
