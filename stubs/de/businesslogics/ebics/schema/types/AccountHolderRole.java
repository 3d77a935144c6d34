/** Stand-in for the maker's banking library: the role of an account holder in an EBICS order. */
package de.businesslogics.ebics.schema.types;

public enum AccountHolderRole {
    Originator, Recipient, Presenter, Other;

    /** The role for an attribute value; unknown or missing values count as Other. */
    static AccountHolderRole of(String value) {
        if (value != null) {
            for (AccountHolderRole role : values()) {
                if (role.name().equalsIgnoreCase(value.trim())) {
                    return role;
                }
            }
        }
        return Other;
    }
}
