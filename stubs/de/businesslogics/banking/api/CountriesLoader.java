/** Stand-in for the maker's banking library: the ISO 3166 countries with their names in a language. */
package de.businesslogics.banking.api;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CountriesLoader {

    private static final Map<Locale, CountriesLoader> INSTANCES = new ConcurrentHashMap<>();

    private final Locale locale;
    private final String[] codes;
    private final String[] names;

    private CountriesLoader(Locale locale) {
        this.locale = locale;
        Collator collator = Collator.getInstance(locale);
        codes = Arrays.stream(Locale.getISOCountries())
                .sorted(Comparator.comparing(this::nameOf, collator))
                .toArray(String[]::new);
        names = Arrays.stream(codes).map(this::nameOf).toArray(String[]::new);
    }

    public static CountriesLoader getInstance(Locale locale) {
        return INSTANCES.computeIfAbsent(locale == null ? Locale.getDefault() : locale, CountriesLoader::new);
    }

    /** The two-letter codes, sorted by country name. */
    public String[] getCountryCodes() {
        return codes.clone();
    }

    /** The names, in the order of {@link #getCountryCodes()}. */
    public String[] getCountryNames() {
        return names.clone();
    }

    /** The name of a country, or null if the code is none. */
    public String getCountryName(String code) {
        if (code == null) {
            return null;
        }
        String upper = code.trim().toUpperCase(Locale.ROOT);
        for (String c : codes) {
            if (c.equals(upper)) {
                return nameOf(c);
            }
        }
        return null;
    }

    private String nameOf(String code) {
        return Locale.of("", code).getDisplayCountry(locale);
    }
}
