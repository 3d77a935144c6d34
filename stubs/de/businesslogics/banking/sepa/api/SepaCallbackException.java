/** Stand-in for the maker's banking library: a SEPA recall (callback) that cannot be made, with the reason as a message key. */
package de.businesslogics.banking.sepa.api;

import java.util.Locale;

public class SepaCallbackException extends Exception {

    private final String key;
    private final Object[] args;

    /** A reason given as a message key with its arguments. */
    public SepaCallbackException(String key, Object... args) {
        super(key);
        this.key = key;
        this.args = args;
    }

    /** A reason given by another exception; its message is the reason. */
    public SepaCallbackException(Exception cause) {
        super(cause.getMessage(), cause);
        this.key = null;
        this.args = new Object[0];
    }

    /** The reason in the locale's language, HTML-escaped where asked. */
    public String getMessage(Locale locale, boolean html) {
        String text = key != null ? SepaApiMessages.getString(locale, key, args) : String.valueOf(getMessage());
        return html ? text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : text;
    }
}
