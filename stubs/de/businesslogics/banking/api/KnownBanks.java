/** Stand-in for the maker's banking library: banks whose EBICS access data are known in advance. */
package de.businesslogics.banking.api;

public final class KnownBanks {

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

    /** The list of Austrian banks comes from the maker's server, which can't be reached here: it stays as it is. */
    public static void updateATBanks() {
    }
}
