/** Stand-in for the maker's banking library: the payment forms whose default settings are stored. */
package de.businesslogics.banking.api;

public final class FormSettings {

    /** The payment forms. */
    public enum Form {
        SEPA_CREDIT_PAYMENT, SEPA_DEBIT_PAYMENT, DTAZV_PAYMENT, MT101_PAYMENT
    }

    private FormSettings() {
    }
}
