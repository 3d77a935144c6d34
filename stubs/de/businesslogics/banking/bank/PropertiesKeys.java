/** Stand-in for the maker's banking library: names of the properties that describe things, e.g. a bank in a licence. */
package de.businesslogics.banking.bank;

public final class PropertiesKeys {

    private PropertiesKeys() {
    }

    /** A bank's access data; a key's digest is stored under the key's name followed by _DIGEST. */
    public enum Bank {
        DISPLAY_NAME, CUSTOMER_ID, HOST_ID, URL, PROTOCOL_VERSION, ICON, E002, X002, _DIGEST
    }
}
