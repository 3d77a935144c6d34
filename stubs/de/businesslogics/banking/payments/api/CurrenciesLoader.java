/** Stand-in for the maker's banking library: the currencies payments may be made in. */
package de.businesslogics.banking.payments.api;

import java.io.IOException;
import java.util.Currency;
import java.util.TreeSet;

public final class CurrenciesLoader {

    private CurrenciesLoader() {
    }

    /** The ISO 4217 codes of the current currencies, sorted; funds, metals and test codes (X..) are left out. */
    public static String[] getCurrencies() throws IOException {
        TreeSet<String> codes = new TreeSet<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            String code = currency.getCurrencyCode();
            if (!code.startsWith("X") && currency.getDefaultFractionDigits() >= 0) {
                codes.add(code);
            }
        }
        return codes.toArray(new String[0]);
    }
}
