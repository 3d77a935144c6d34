/** Stand-in for the maker's banking library: recognition of payments sent in the French CFONB formats. */
package de.businesslogics.banking.cfonb.api;

import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;

public final class CfonbApi {

    private CfonbApi() {
    }

    /** None of the payment types known here is sent in a CFONB format; French payments go as SEPA. */
    public static boolean isCfonbPmtType(PmtType type) {
        return false;
    }
}
