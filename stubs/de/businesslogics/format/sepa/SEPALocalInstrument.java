/** Stand-in for the maker's banking library: local instruments of SEPA credit transfers. */
package de.businesslogics.format.sepa;

public enum SEPALocalInstrument {
    /** Instant credit transfer. */
    INST
}
