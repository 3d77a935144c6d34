/** Stand-in for the maker's banking library: status codes of SEPA status reports. */
package de.businesslogics.format.sepa;

public final class StatusCode {

    /** Results of the verification of payee as a status report returns them. */
    public enum VopResultCodes {
        /** Name and account match. */
        RCVC,
        /** Name and account match closely. */
        RVMC,
        /** Name and account don't match. */
        RVNM,
        /** The verification was not possible. */
        RVNA
    }

    private StatusCode() {
    }
}
