/** Stand-in for the maker's banking library: the preference keys of SEPA payments with their defaults. */
package de.businesslogics.banking.sepa;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

public final class PreferenceConstants {

    public static final DatabasePreferenceConstant DISPLAY_PAYMENT_CATEGORIES = bool("displayPaymentCategories", false);
    public static final DatabasePreferenceConstant DISPLAY_PAYMENT_TYPES = bool("displayPaymentTypes", false);
    public static final DatabasePreferenceConstant DISPLAY_DIALOG_TO_DETERMINE_IBAN = bool("displayDialogToDetermineIban", true);
    public static final DatabasePreferenceConstant DISPLAY_PAYMENT_AS_SINGLE_BOOKING = bool("displayPaymentAsSingleBooking", false);
    public static final DatabasePreferenceConstant EXTENDED_FILE_CHECK = bool("extendedFileCheck", true);
    /** Whether the reachability of the recipient's bank is checked against the SEPA clearing directory. */
    public static final DatabasePreferenceConstant SCL_CHECK = bool("sclCheck", false);
    public static final DatabasePreferenceConstant ALLOW_INVALID_CREDITOR_ID = bool("allowInvalidCreditorId", false);
    public static final DatabasePreferenceConstant ALLOW_FOREIGN_CURRENCIES = bool("allowForeignCurrencies", false);
    public static final DatabasePreferenceConstant ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES = bool("allowOnlyIso11649CreditorReferences", false);
    public static final DatabasePreferenceConstant ALLOW_BOM = bool("allowBom", false);
    public static final DatabasePreferenceConstant ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS = bool("allowUkTransferWithoutOriginatorAddress", false);
    public static final DatabasePreferenceConstant ALLOW_CH_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS = bool("allowChTransferWithoutOriginatorAddress", false);
    public static final DatabasePreferenceConstant ALLOW_CH_TRANSFER_WITHOUT_RECIPIENT_ADDRESS = bool("allowChTransferWithoutRecipientAddress", false);
    public static final DatabasePreferenceConstant SAVE_ACCOUNT_CURRENCY = bool("saveAccountCurrency", false);
    public static final DatabasePreferenceConstant SERVICE_LEVEL_MANDATORY = bool("serviceLevelMandatory", false);
    public static final DatabasePreferenceConstant URGENT_PAYMENT_ALLOWS_IBAN_ONLY = bool("urgentPaymentAllowsIbanOnly", false);

    private PreferenceConstants() {
    }

    private static DatabasePreferenceConstant bool(String id, boolean defaultValue) {
        return new DatabasePreferenceConstant(id, DataType.BOOLEAN, String.valueOf(defaultValue), Scope.USER);
    }
}
