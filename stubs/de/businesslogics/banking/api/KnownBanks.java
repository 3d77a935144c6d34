/** Stand-in for the maker's banking library: banks whose EBICS access data are known in advance. */
package de.businesslogics.banking.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class KnownBanks {
    private static final String LIST_FILE = "knownbanks.csv";
    private static final int FIELDS = 7;

    /** Countries of known banks. */
    public enum Country {
        DE, AT, CH, FR
    }

    /** A bank's EBICS access data and the hashes of its keys. */
    public record KnownBank(String name, String hostId, String url, String icon, String e002Cert, String x002Cert,
                            Country countryCode) {
    }

    private KnownBanks() {
    }

    /**
     * The known banks, by name. They are kept in the file knownbanks.csv of the working directory, one bank a line with
     * the fields name, host id, URL, icon, E002 hash, X002 hash and country code separated by semicolons; empty lines and
     * lines starting with # are skipped. Without the file no bank is known.
     */
    public static List<KnownBank> getKnownBanks() {
        Path file = Path.of(System.getProperty("user.dir"), LIST_FILE);
        List<KnownBank> banks = new ArrayList<>();
        if (!Files.isRegularFile(file)) {
            return banks;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            if (f.length != FIELDS) {
                throw new IllegalArgumentException("Not " + FIELDS + " fields in " + file + ": " + line);
            }
            banks.add(new KnownBank(f[0].trim(), f[1].trim(), f[2].trim(), emptyToNull(f[3]), emptyToNull(f[4]),
                    emptyToNull(f[5]), Country.valueOf(f[6].trim().toUpperCase(Locale.ROOT))));
        }
        banks.sort(Comparator.comparing(KnownBank::name, String.CASE_INSENSITIVE_ORDER));
        return banks;
    }

    private static String emptyToNull(String s) {
        return s.isBlank() ? null : s.trim();
    }

    /** The list of Austrian banks comes from the maker's server, which can't be reached here: it stays as it is. */
    public static void updateATBanks() {
    }
}
