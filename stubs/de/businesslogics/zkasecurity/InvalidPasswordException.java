/** Stand-in for the maker's banking library: a password did not open the protected data. */
package de.businesslogics.zkasecurity;

public class InvalidPasswordException extends java.security.GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public InvalidPasswordException(String message) {
        super(message);
    }

    public InvalidPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
