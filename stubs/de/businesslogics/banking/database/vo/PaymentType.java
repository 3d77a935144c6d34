/** Stand-in for the maker's banking library: the kinds of payment a recipient, originator or template belongs to. */
package de.businesslogics.banking.database.vo;

public enum PaymentType {
    SEPA, SEPA_FOREIGN, MANDATE, DTAZV, MT101, CHEQUE, AUSTRIAN_TAX_OFFICE, AUSTRIAN_POSTBAR
}
