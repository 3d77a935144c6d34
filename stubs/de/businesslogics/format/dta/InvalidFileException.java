/** Stand-in for the maker's banking library: a payment file does not follow its format. */
package de.businesslogics.format.dta;

import java.io.IOException;

public class InvalidFileException extends IOException {

    public InvalidFileException(String message) {
        super(message);
    }
}
