/** Stand-in for the maker's banking library: formatting of amounts in the decimals of their currency. */
package de.businesslogics.banking.mt940.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

final class Amounts {

    private Amounts() {
    }

    /** The decimals of a currency; two for unknown codes. */
    static int decimals(String currencyCode) {
        try {
            int digits = Currency.getInstance(currencyCode).getDefaultFractionDigits();
            return digits < 0 ? 2 : digits;
        } catch (RuntimeException e) {
            return 2;
        }
    }

    /** The amount alone, e.g. "1.234,50" in German; empty for null. */
    static String number(BigDecimal amount, String currencyCode, Locale locale, boolean grouping) {
        if (amount == null) {
            return "";
        }
        int decimals = decimals(currencyCode);
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale == null ? Locale.GERMANY : locale);
        format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale == null ? Locale.GERMANY : locale));
        format.setGroupingUsed(grouping);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(amount.setScale(decimals, RoundingMode.HALF_UP));
    }

    /** The amount with its currency code, e.g. "1.234,50 EUR"; empty for null. */
    static String format(BigDecimal amount, String currencyCode, Locale locale) {
        if (amount == null) {
            return "";
        }
        String number = number(amount, currencyCode, locale, true);
        return currencyCode == null || currencyCode.isEmpty() ? number : number + " " + currencyCode;
    }

    /** A number held as a number or as text (either decimal separator); null if there is none. */
    static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal d) {
            return d;
        } else if (value instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.indexOf(',') > text.indexOf('.')) {
            text = text.replace(".", "").replace(',', '.');
        } else {
            text = text.replace(",", "");
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The code of a currency however it is held (a currency object or its code). */
    static String code(Object currency) {
        if (currency == null) {
            return null;
        } else if (currency instanceof de.businesslogics.util.Currency c) {
            return c.getCurrencyCode();
        } else if (currency instanceof Currency c) {
            return c.getCurrencyCode();
        }
        return currency.toString();
    }
}
