/** Stand-in for the maker's banking library: answers a password request with a password known in advance. */
package de.businesslogics.zkasecurity;

public class SimplePasswordCallback {

    private final char[] password;

    public SimplePasswordCallback(char[] password) {
        this.password = password == null ? null : password.clone();
    }

    public char[] getPassword() {
        return password == null ? null : password.clone();
    }
}
