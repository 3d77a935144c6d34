/** Stand-in for the maker's banking library: a bank user's keys as kept in the workspace before they moved into the database. */
package de.businesslogics.banking.bank;

import java.util.Properties;

public class Keybag {

    private final Properties properties;

    public Keybag(Properties properties) {
        this.properties = properties;
    }

    /** The keys, hex encoded, under names such as USERID_A006, USERID_E001, USERID_X001, E001_CERT, X001_CERT. */
    public Properties getProperties() {
        return properties;
    }
}
