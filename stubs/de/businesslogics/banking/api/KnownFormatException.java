/** Stand-in for the maker's banking library: a file is in a known format that can't be used here. */
package de.businesslogics.banking.api;

public class KnownFormatException extends Exception {

    public KnownFormatException(String message) {
        super(message);
    }
}
