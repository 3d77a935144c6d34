/** Stand-in for the maker's banking library: the general preference keys of the banking application with their defaults. */
package de.businesslogics.banking.preferences;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

public final class PreferenceConstants {

    /** The tiles of the start page; a user's choice is the sum of their values. */
    public enum BUTTONS_ON_START_PAGE {
        EDS(1), OPEN_PAYMETS(2), CM(4), BANKS(8), TENANTS(16), SEND_FILE(32), FETCH_FILE(64), FOLDER_FILES(128);

        private final int value;

        BUTTONS_ON_START_PAGE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getValueAsString() {
            return String.valueOf(value);
        }
    }

    static final String[][] AGE_UNITS = {
        {"preferences.unit.days", "DAYS"}, {"preferences.unit.weeks", "WEEKS"},
        {"preferences.unit.months", "MONTHS"}, {"preferences.unit.years", "YEARS"}};

    // permissions of a user, set by an administrator
    public static final DatabasePreferenceConstant ALLOW_AWV_RECORDING = bool("allowAwvRecording", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_BANKS_AND_ACCOUNTS = bool("allowBanksAndAccounts", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_DELETE_STATMENTS = bool("allowDeleteStatements", false, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_EDIT_BANK_SETTINGS = bool("allowEditBankSettings", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_FETCH_FILES = bool("allowFetchFiles", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_FOLDER_FILES = bool("allowFolderFiles", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_LOCKING_PAYMENTS = bool("allowLockingPayments", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_NOTIFICATIONS = bool("allowNotifications", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_PAYMENT_RECORDING = bool("allowPaymentRecording", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_SEND_FILES = bool("allowSendFiles", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_SETTINGS = bool("allowSettings", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_SYNCHRONISATION = bool("allowSynchronisation", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_TENANT_CREATION = bool("allowTenantCreation", false, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_USER_CREATION = bool("allowUserCreation", false, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_VEU = bool("allowVeu", true, Scope.TENANT);
    public static final DatabasePreferenceConstant ALLOW_VIEW_ACCOUNT_STATEMENTS = bool("allowViewAccountStatements", true, Scope.TENANT);
    public static final DatabasePreferenceConstant CONFIRM_RECIPIENT_PERMISSION = bool("confirmRecipientPermission", false, Scope.TENANT);
    /** Which salary payments a user may see: "0" none, "1" own, "2" all. */
    public static final DatabasePreferenceConstant SALARY_PERMISSIONS =
        new DatabasePreferenceConstant("salaryPermissions", DataType.STRING, "0", Scope.TENANT);

    // general
    public static final DatabasePreferenceConstant ENCRYPT_DATA = bool("encryptData", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant MINIMAL_TENANT_UI = bool("minimalTenantUi", false, Scope.TENANT);
    /** Minutes of inactivity after which a session ends. */
    public static final DatabasePreferenceConstant SESSION_TIMEOUT = number("sessionTimeout", DataType.LONG, "600", Scope.TENANT);
    public static final DatabasePreferenceConstant REFRESH_HTD = bool("refreshHtd", true, Scope.USER);
    public static final DatabasePreferenceConstant EBICS_TRACES = bool("ebicsTraces", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant USE_2FA_FOR_SIGING = bool("use2faForSigning", false, Scope.USER);
    public static final DatabasePreferenceConstant REQUIRE_2FA_FOR_LOGIN = bool("require2faForLogin", false, Scope.USER);
    public static final DatabasePreferenceConstant STARTPAGE_BUTTONS = new DatabasePreferenceConstant("startpageButtons",
        DataType.BOOLEAN_GROUP, String.valueOf(allButtons()), Scope.USER, buttonOptions());
    /** Minutes before the end of a session at which the user is warned. */
    public static final DatabasePreferenceConstant LOGOUT_TIMER_THRESHOLD = number("logoutTimerThreshold", DataType.INTEGER, "5", Scope.USER);

    // print
    public static final DatabasePreferenceConstant PRINT_PAGE_NUMBERS = bool("printPageNumbers", true, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_DATE_TIME = bool("printDateTime", true, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_USER_NAME = bool("printUserName", true, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_LOGO = bool("printLogo", true, Scope.USER);
    public static final DatabasePreferenceConstant PRINT_AMOUNTS_OF_SALARY_PAYMENTS = bool("printAmountsOfSalaryPayments", false, Scope.USER);

    // password rules
    public static final DatabasePreferenceConstant PASSWORD_MIN_LENGTH = number("passwordMinLength", DataType.INTEGER, "8", Scope.ADMIN);
    public static final DatabasePreferenceConstant PASSWORD_NEED_LETTER = bool("passwordNeedLetter", true, Scope.ADMIN);
    public static final DatabasePreferenceConstant PASSWORD_NEED_LOWER = bool("passwordNeedLower", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant PASSWORD_NEED_UPPER = bool("passwordNeedUpper", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant PASSWORD_NEED_NUMBER = bool("passwordNeedNumber", true, Scope.ADMIN);
    public static final DatabasePreferenceConstant PASSWORD_NEED_SPECIAL = bool("passwordNeedSpecial", false, Scope.ADMIN);
    /** Days after which a password must be changed; 0 never. */
    public static final DatabasePreferenceConstant PASSWORD_CHANGE_IN_DAYS = number("passwordChangeInDays", DataType.INTEGER, "0", Scope.ADMIN);
    /** Number of former passwords that may not be used again. */
    public static final DatabasePreferenceConstant PASSWORD_CHECK_HISTORY = number("passwordCheckHistory", DataType.INTEGER, "0", Scope.ADMIN);
    /** Failed logins after which a user is locked. */
    public static final DatabasePreferenceConstant PASSWORD_USER_LOCKED = number("passwordUserLocked", DataType.INTEGER, "5", Scope.ADMIN);

    // distributed signature
    public static final DatabasePreferenceConstant DS_OVERVIEW_ON_STARTUP = bool("dsOverviewOnStartup", false, Scope.USER);
    public static final DatabasePreferenceConstant DS_DISPLAY_DETAILS = bool("dsDisplayDetails", true, Scope.USER);
    public static final DatabasePreferenceConstant DS_QUICK_SIGN = bool("dsQuickSign", false, Scope.USER);
    public static final DatabasePreferenceConstant DS_PRINT_DETAILS_WITH_PAGE_BREAK = bool("dsPrintDetailsWithPageBreak", false, Scope.USER);
    public static final DatabasePreferenceConstant DS_SHOW_FILENAME = bool("dsShowFilename", false, Scope.USER);
    public static final DatabasePreferenceConstant DS_SHOW_SIGNATURES = bool("dsShowSignatures", true, Scope.USER);
    public static final DatabasePreferenceConstant DS_CLEAN_UP = bool("dsCleanUp", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant DS_CLEAN_SIGNED = bool("dsCleanSigned", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant DS_CLEAN_SIGNED_AGE = number("dsCleanSignedAge", DataType.INTEGER, "6", Scope.ADMIN);
    public static final DatabasePreferenceConstant DS_CLEAN_SIGNED_UNIT = unit("dsCleanSignedUnit", Scope.ADMIN);
    public static final DatabasePreferenceConstant DS_CLEAN_REJECTED = bool("dsCleanRejected", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant DS_CLEAN_REJECTED_AGE = number("dsCleanRejectedAge", DataType.INTEGER, "6", Scope.ADMIN);
    public static final DatabasePreferenceConstant DS_CLEAN_REJECTED_UNIT = unit("dsCleanRejectedUnit", Scope.ADMIN);

    /** The directory pattern the PDF statements are exported to, with placeholders; empty for none. */
    public static final DatabasePreferenceConstant PDF_STATEMENTS_EXPORT_DIR = new DatabasePreferenceConstant("pdfStatementsExportDir", DataType.STRING, "", Scope.ADMIN);

    private PreferenceConstants() {
    }

    static DatabasePreferenceConstant bool(String id, boolean defaultValue, Scope scope) {
        return new DatabasePreferenceConstant(id, DataType.BOOLEAN, String.valueOf(defaultValue), scope);
    }

    static DatabasePreferenceConstant number(String id, DataType type, String defaultValue, Scope scope) {
        return new DatabasePreferenceConstant(id, type, defaultValue, scope);
    }

    /** The unit of a clean-up age, months by default. */
    static DatabasePreferenceConstant unit(String id, Scope scope) {
        return new DatabasePreferenceConstant(id, DataType.ENUM_COMBO, "MONTHS", scope, AGE_UNITS);
    }

    private static int allButtons() {
        int all = 0;
        for (BUTTONS_ON_START_PAGE b : BUTTONS_ON_START_PAGE.values()) {
            all |= b.getValue();
        }
        return all;
    }

    private static String[][] buttonOptions() {
        BUTTONS_ON_START_PAGE[] buttons = BUTTONS_ON_START_PAGE.values();
        String[][] options = new String[buttons.length][];
        for (int i = 0; i < buttons.length; i++) {
            options[i] = new String[] {"preferences.startpage." + buttons[i].name().toLowerCase(), buttons[i].getValueAsString()};
        }
        return options;
    }
}
