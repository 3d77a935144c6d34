/** Stand-in for the maker's banking library: the preference keys of payment recording with their defaults. */
package de.businesslogics.banking.payments.core;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

public final class PreferenceConstants {

    /** What follows the saving of a new payment. */
    public enum AnotherPaymentDialog { YES, NO, ASK }

    /** How account and originator of a new payment are filled in. */
    public enum InitializationOfAccAndOrig { NONE, WITH_FIXED_VALUES }

    public static final DatabasePreferenceConstant ALLOW_INVALID_BANK_CONNECTION = bool("allowInvalidBankConnection", false, Scope.USER);
    public static final DatabasePreferenceConstant ALLOW_UNKNOWN_ACCOUNTS = bool("allowUnknownAccounts", false, Scope.USER);
    /** Working days before its execution date on which a standing order is generated. */
    public static final DatabasePreferenceConstant PERIODIC_PREFIX_IN_WORKING_DAYS =
        new DatabasePreferenceConstant("periodicPrefixInWorkingDays", DataType.INTEGER, "1", Scope.USER);
    public static final DatabasePreferenceConstant CHECK_LIMIT = bool("checkLimit", true, Scope.USER);
    public static final DatabasePreferenceConstant CHECK_PERMISSION_FOR_PAYMENT_RECORDING = bool("checkPermissionForPaymentRecording", false, Scope.USER);
    public static final DatabasePreferenceConstant ANOTHER_PAYMENT_DIALOG = new DatabasePreferenceConstant("anotherPaymentDialog",
        DataType.ENUM_RADIO, AnotherPaymentDialog.ASK.name(), Scope.USER, options("preferences.anotherPayment.", AnotherPaymentDialog.values()));
    public static final DatabasePreferenceConstant SEND_PAYMENTS_SEPARATELY = bool("sendPaymentsSeparately", false, Scope.USER);
    public static final DatabasePreferenceConstant ALLOW_ORIGINATOR_RECORDING = bool("allowOriginatorRecording", true, Scope.USER);
    public static final DatabasePreferenceConstant INITIALIZATION_OF_ACC_AND_ORIG = new DatabasePreferenceConstant("initializationOfAccAndOrig",
        DataType.ENUM_COMBO, InitializationOfAccAndOrig.WITH_FIXED_VALUES.name(), Scope.USER,
        options("preferences.initialization.", InitializationOfAccAndOrig.values()));
    public static final DatabasePreferenceConstant ALLOW_RECIPIENT_RECORDING = bool("allowRecipientRecording", true, Scope.USER);
    public static final DatabasePreferenceConstant MAX_ENTRIES_FOR_RECIPIENT_POPUP =
        new DatabasePreferenceConstant("maxEntriesForRecipientPopup", DataType.INTEGER, "10", Scope.USER);
    public static final DatabasePreferenceConstant OVERWRITE_RECIPIENT_DATA = bool("overwriteRecipientData", false, Scope.USER);
    public static final DatabasePreferenceConstant SAVE_RECIPIENT = bool("saveRecipient", true, Scope.USER);

    // print
    public static final DatabasePreferenceConstant NEW_PAGE_ON_PRINT = bool("newPageOnPrint", false, Scope.USER);
    public static final DatabasePreferenceConstant GROUP_PAYMENTS_IN_OVERVIEW = bool("groupPaymentsInOverview", false, Scope.USER);

    // display
    public static final DatabasePreferenceConstant DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION = bool("displayOnlyPaymentsWithPermission", false, Scope.USER);
    public static final DatabasePreferenceConstant SHOW_ALL_SIGNED_PAYMENTS = bool("showAllSignedPayments", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER = bool("displayRecipientsWithAccountNumber", false, Scope.USER);
    public static final DatabasePreferenceConstant SHOW_ACCOUNT_NAME_WITH_IBAN = bool("showAccountNameWithIban", false, Scope.USER);
    public static final DatabasePreferenceConstant SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER = bool("showRecipientWithAccountNumber", false, Scope.USER);
    public static final DatabasePreferenceConstant PAYMENTS_SHOW_IBAN_COLUMN = bool("paymentsShowIbanColumn", true, Scope.USER);

    private PreferenceConstants() {
    }

    private static DatabasePreferenceConstant bool(String id, boolean defaultValue, Scope scope) {
        return new DatabasePreferenceConstant(id, DataType.BOOLEAN, String.valueOf(defaultValue), scope);
    }

    private static String[][] options(String labelPrefix, Enum<?>[] values) {
        String[][] result = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = new String[] {labelPrefix + values[i].name().toLowerCase(), values[i].name()};
        }
        return result;
    }
}
