/** Stand-in for the maker's banking library: the preference keys of the account statements (cash management) application with their defaults. */
package de.businesslogics.banking.preferences;

import static de.businesslogics.banking.preferences.PreferenceConstants.bool;
import static de.businesslogics.banking.preferences.PreferenceConstants.number;
import static de.businesslogics.banking.preferences.PreferenceConstants.unit;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

public final class CmPreferenceConstants {

    // general
    public static final DatabasePreferenceConstant DELETE_OLD_ADVICES = bool("deleteOldAdvices", true, Scope.USER);
    public static final DatabasePreferenceConstant SPLIT_MT940_PURPOSE_INTO_SEPA_TAGS = bool("splitMt940PurposeIntoSepaTags", true, Scope.USER);
    public static final DatabasePreferenceConstant EXPORT_SINGLE_BOOKINGS = bool("exportSingleBookings", false, Scope.USER);
    public static final DatabasePreferenceConstant MERGE_SHEETS_IN_STATEMENT_CONVERSION = bool("mergeSheetsInStatementConversion", false, Scope.USER);
    public static final DatabasePreferenceConstant CONVERSION_USE_POSITIVE_DEBITS = bool("conversionUsePositiveDebits", false, Scope.USER);
    public static final DatabasePreferenceConstant CONVERT_EBCDIC_TO_ASCII = bool("convertEbcdicToAscii", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant DTI_MT940_MATCHING_WITH_AMOUNT = bool("dtiMt940MatchingWithAmount", true, Scope.USER);
    /** Days by which the dates of a transaction detail and its booking may differ. */
    public static final DatabasePreferenceConstant TOLERANCE_DTI_MT940_MATCHING = number("toleranceDtiMt940Matching", DataType.INTEGER, "3", Scope.USER);
    /** Months of history shown. */
    public static final DatabasePreferenceConstant HISTORY_TIME_RANGE = number("historyTimeRange", DataType.INTEGER, "12", Scope.USER);
    public static final DatabasePreferenceConstant AUTOMATIC_EXPORT_LANGUAGE = new DatabasePreferenceConstant("automaticExportLanguage",
        DataType.ENUM_COMBO, "de", Scope.USER, new String[] {"preferences.language.de", "de"}, new String[] {"preferences.language.en", "en"});
    public static final DatabasePreferenceConstant ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS = bool("allowAccountRenamingForNonadmins", false, Scope.TENANT);
    public static final DatabasePreferenceConstant DB_MIGRATION_DONE = bool("dbMigrationDone", false, Scope.SYSTEM);

    // display
    /** Which statements are highlighted: "NONE" or the unread ones. */
    public static final DatabasePreferenceConstant HIGHLIGHT_NEW_STATEMENTS = new DatabasePreferenceConstant("highlightNewStatements",
        DataType.ENUM_COMBO, "UNREAD", Scope.USER, new String[] {"preferences.highlight.none", "NONE"}, new String[] {"preferences.highlight.unread", "UNREAD"});
    public static final DatabasePreferenceConstant DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS = bool("displayOnlyAccountsWithPaymentPermissions", false, Scope.USER);
    public static final DatabasePreferenceConstant BALANCES_WITH_ADVICE_INFO = bool("balancesWithAdviceInfo", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_ONLY_SINGLE_BOOKINGS = bool("displayOnlySingleBookings", false, Scope.USER);
    public static final DatabasePreferenceConstant HIDE_AUTOMATIC_EXPORTS = bool("hideAutomaticExports", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_FULL_PURPOSE = bool("displayFullPurpose", false, Scope.USER);
    public static final DatabasePreferenceConstant SHOW_BALANCE_LIST_ON_START_PAGE = bool("showBalanceListOnStartPage", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_ALL_HTD_ACCOUNTS = bool("displayAllHtdAccounts", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS = bool("displayColumnsWithCreditDebitSums", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_COLUMNS_WITH_CREDIT_LIMIT = bool("displayColumnsWithCreditLimit", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_COLUMN_ACCOUNT_OWNER = bool("displayColumnAccountOwner", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_COLUMN_BANK_ACCOUNT_NAME = bool("displayColumnBankAccountName", false, Scope.USER);
    public static final DatabasePreferenceConstant DISPLAY_COLUMN_STANDARD_ACCOUNT_NAME = bool("displayColumnStandardAccountName", true, Scope.USER);

    // print
    public static final DatabasePreferenceConstant PRINT_ALTERNATING_BACKGROUND = bool("printAlternatingBackground", true, Scope.USER);
    public static final DatabasePreferenceConstant INSERT_SEPARATOR_BETWEEN_STATEMENTS = bool("insertSeparatorBetweenStatements", false, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_ACCOUNT_OVERVIEW_GROUPING = new DatabasePreferenceConstant("printAccountOverviewGrouping",
        DataType.ENUM_COMBO, "NONE", Scope.USER, new String[] {"preferences.grouping.none", "NONE"},
        new String[] {"preferences.grouping.bank", "BANK"}, new String[] {"preferences.grouping.currency", "CURRENCY"});
    public static final DatabasePreferenceConstant PRINT_BOOKING_SORTING = new DatabasePreferenceConstant("printBookingSorting",
        DataType.ENUM_COMBO, "BOOKING_DATE", Scope.USER, new String[] {"preferences.sorting.bookingDate", "BOOKING_DATE"},
        new String[] {"preferences.sorting.valueDate", "VALUE_DATE"}, new String[] {"preferences.sorting.amount", "AMOUNT"});
    public static final DatabasePreferenceConstant PRINT_SEPARATELY_PER_BANK = bool("printSeparatelyPerBank", false, Scope.USER);
    public static final DatabasePreferenceConstant NEW_PAGE_ON_PRINT = bool("newPageOnPrint", false, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_ONE_BOOKING_PER_PAGE = bool("printOneBookingPerPage", false, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_ALL_BOOKING_DETAILS = bool("printAllBookingDetails", true, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_SINGLE_BOOKINGS = bool("printSingleBookings", false, Scope.USER);
    public static final DatabasePreferenceConstant REPEAT_STATEMENT_INFORMATIONS = bool("repeatStatementInformations", false, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_TOTAL_AMOUNT_PER_STATEMENT = bool("printTotalAmountPerStatement", false, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_TOTAL_AMOUNT = bool("printTotalAmount", false, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_ADDITIONAL_STATEMENT_INFO = bool("printAdditionalStatementInfo", false, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_PAGE_INFORMATIONS = bool("printPageInformations", true, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_ACCOUNT_OWNER = bool("printAccountOwner", false, Scope.USER);

    // clean-up
    public static final DatabasePreferenceConstant CLEAN_AUTOMATIC = bool("cleanAutomatic", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_STATEMENTS = bool("cleanStatements", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_STATEMENTS_AGE = number("cleanStatementsAge", DataType.INTEGER, "10", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_STATEMENTS_UNIT = unit("cleanStatementsUnit", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_ADVICES = bool("cleanAdvices", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_ADVICES_AGE = number("cleanAdvicesAge", DataType.INTEGER, "6", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_ADVICES_UNIT = unit("cleanAdvicesUnit", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_DTI_FILES = bool("cleanDtiFiles", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_DTI_FILES_AGE = number("cleanDtiFilesAge", DataType.INTEGER, "6", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_DTI_FILES_UNIT = unit("cleanDtiFilesUnit", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_EXPORTED_FILES = bool("cleanExportedFiles", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_EXPORTED_FILES_AGE = number("cleanExportedFilesAge", DataType.INTEGER, "6", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_EXPORTED_FILES_UNIT = unit("cleanExportedFilesUnit", Scope.ADMIN);

    private CmPreferenceConstants() {
    }
}
