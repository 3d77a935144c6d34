/** Stand-in for the maker's banking library: message names of EBICS 3.0 business transaction formats. */
package de.businesslogics.ebics.client;

public enum BTFMessageName {
    PAIN_001("pain.001"),
    PAIN_002("pain.002"),
    PAIN_008("pain.008"),
    CAMT_055("camt.055"),
    CAMT_052("camt.052"),
    CAMT_053("camt.053"),
    CAMT_054("camt.054"),
    MT940("mt940"),
    MT942("mt942"),
    MT101("mt101"),
    DTAZV("dtazv");

    private final String name;

    BTFMessageName(String name) {
        this.name = name;
    }

    /** The message name as written in a BTF, e.g. "pain.001". */
    public String getName() {
        return name;
    }
}
