/** Stand-in for the maker's banking library: rules on DTAZV payment types. */
package de.businesslogics.format.dta;

public final class DtazvApi {

    private DtazvApi() {
    }

    /** True if the payment type key (T22) stands for a bank cheque instead of a transfer. */
    public static boolean isChequePaymentType(String paymentType) {
        DtazvPaymentType type = DtazvPaymentType.getForKey(paymentType);
        return type != null && type.isCheque();
    }
}
