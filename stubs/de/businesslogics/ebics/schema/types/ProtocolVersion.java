/** Stand-in for the maker's banking library: the EBICS protocol versions, oldest first. */
package de.businesslogics.ebics.schema.types;

public enum ProtocolVersion {
    H002, H003, H004, H005;

    /** The version as written in bank settings and EBICS messages, e.g. "H004". */
    public String getValue() {
        return name();
    }

    /** The version for the given text; a missing value means H004, the common default. */
    public static ProtocolVersion getInstance(String value) {
        if (value == null || value.isBlank()) {
            return H004;
        }
        for (ProtocolVersion version : values()) {
            if (version.name().equalsIgnoreCase(value.trim())) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown EBICS protocol version: " + value);
    }
}
