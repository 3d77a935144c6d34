package controllers;

import de.businesslogics.banking.database.vo.PaymentType;

/**
 * Originators of payments: the help page of the originator pages.
 */
public class Originators {

    private Originators() {
    }

    /**
     * The page of the online help for creating and editing an originator of the payment type.
     */
    public static String editHelpUrl(PaymentType paymentType) {
        if (paymentType == null) {
            return "payments/originators";
        }
        return switch (paymentType) {
            case SEPA, MANDATE -> "payments/sepa-originator";
            case SEPA_FOREIGN, CHEQUE -> "payments/xml-originator";
            case DTAZV -> "payments/foreign-originator";
            case MT101 -> "payments/mt101-originator";
            case AUSTRIAN_TAX_OFFICE, AUSTRIAN_POSTBAR -> "payments/originators";
        };
    }
}
