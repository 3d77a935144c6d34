/** Stand-in for the maker's banking library: a currency by its ISO 4217 code, also codes the JDK does not know. */
package de.businesslogics.util;

import java.util.Locale;
import java.util.Objects;

public final class Currency {

    private final String currencyCode;
    private final int defaultFractionDigits;

    private Currency(String currencyCode, int defaultFractionDigits) {
        this.currencyCode = currencyCode;
        this.defaultFractionDigits = defaultFractionDigits;
    }

    /** The currency of a three-letter code; digits after the decimal point as ISO 4217 has them, else 2. */
    public static Currency getInstance(String currencyCode) {
        String code = Objects.requireNonNull(currencyCode, "currencyCode").trim().toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("Not a currency code: " + currencyCode);
        }
        int digits;
        try {
            digits = java.util.Currency.getInstance(code).getDefaultFractionDigits();
        } catch (IllegalArgumentException e) {
            digits = 2;
        }
        return new Currency(code, digits < 0 ? 2 : digits);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getDefaultFractionDigits() {
        return defaultFractionDigits;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Currency c && c.currencyCode.equals(currencyCode);
    }

    @Override
    public int hashCode() {
        return currencyCode.hashCode();
    }

    @Override
    public String toString() {
        return currencyCode;
    }
}
