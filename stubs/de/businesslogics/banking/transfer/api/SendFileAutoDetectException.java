/** Stand-in for the maker's banking library: a file to send whose format, bank or order type could not be told. */
package de.businesslogics.banking.transfer.api;

public class SendFileAutoDetectException extends Exception {
    private static final long serialVersionUID = 1L;

    public SendFileAutoDetectException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message for a user of the given locale: the texts of this stand-in are not translated. */
    public String getMessage(java.util.Locale locale) {
        return getMessage();
    }
}
