/** Stand-in for the maker's banking library: recall (callback) of SEPA payments already sent, and its reasons. */
package de.businesslogics.format.sepa;

public final class SEPACallbackGenerator {

    /** Reasons for a recall (ISO 20022 cancellation reason codes used by SEPA). */
    public enum CallbackReasonCode {
        /** Duplicate payment. */
        DUPL,
        /** Technical problem. */
        TECH,
        /** Fraudulent origin. */
        FRAD,
        /** Requested by the customer. */
        CUST,
        /** Wrong account of the recipient. */
        AC03,
        /** Wrong amount. */
        AM09
    }

    private SEPACallbackGenerator() {
    }
}
