/** Stand-in for the maker's banking library: failure while building or writing a PDF document. */
package de.businesslogics.pdf;

public class PDFException extends Exception {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
