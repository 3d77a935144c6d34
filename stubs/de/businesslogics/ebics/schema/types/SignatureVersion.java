/** Stand-in for the maker's banking library: the EBICS electronic signature versions. */
package de.businesslogics.ebics.schema.types;

public enum SignatureVersion {
    A004, A005, A006;

    /** The version as written in bank settings and EBICS messages, e.g. "A006". */
    public String getValue() {
        return name();
    }
}
