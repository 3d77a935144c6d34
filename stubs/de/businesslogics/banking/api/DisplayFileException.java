/** Stand-in for the maker's banking library: a file can't be shown. */
package de.businesslogics.banking.api;

public class DisplayFileException extends Exception {

    public DisplayFileException(String message) {
        super(message);
    }

    public DisplayFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
