/** Stand-in for the maker's banking library: the preference keys of sending and fetching files, with their defaults. */
package de.businesslogics.banking.transfer.gui;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

public final class PreferenceConstants {

    static final String[][] AGE_UNITS = {
        {"preferences.unit.days", "DAYS"}, {"preferences.unit.weeks", "WEEKS"},
        {"preferences.unit.months", "MONTHS"}, {"preferences.unit.years", "YEARS"}};

    // sending and fetching
    public static final DatabasePreferenceConstant DO_VOP_CHECK = bool("doVopCheck", true, Scope.USER);
    public static final DatabasePreferenceConstant PTK_DELAY = number("ptkDelay", "5", Scope.ADMIN);
    public static final DatabasePreferenceConstant IMPORT_UNKNOWN_SENDITEMS = bool("importUnknownSendItems", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CHECK_DOUBLE_TRANSMISSION = bool("checkDoubleTransmission", true, Scope.USER);
    public static final DatabasePreferenceConstant PRESELECT_FROM_TO_FETCH = bool("preselectFromToFetch", false, Scope.USER);
    public static final DatabasePreferenceConstant ALLOW_CALLBACK_FOR_ALL_STATES = bool("allowCallbackForAllStates", false, Scope.TENANT);

    // send report
    public static final DatabasePreferenceConstant SEND_REPORT_WITH_TICKET = bool("sendReportWithTicket", true, Scope.USER);
    public static final DatabasePreferenceConstant SEND_REPORT_WITH_PTK = bool("sendReportWithPtk", true, Scope.USER);
    public static final DatabasePreferenceConstant SEND_REPORT_WITH_DETAILS = bool("sendReportWithDetails", true, Scope.USER);
    public static final DatabasePreferenceConstant SEND_REPORT_DETAILS_WITH_PAGE_BREAK = bool("sendReportDetailsWithPageBreak", false, Scope.USER);

    // clean-up of old data
    public static final DatabasePreferenceConstant CLEAN_UP = bool("transferCleanUp", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_SEND_FILES = bool("cleanSendFiles", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_SEND_AGE = number("cleanSendAge", "12", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_SEND_UNIT = unit("cleanSendUnit", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_FETCH_FILES = bool("cleanFetchFiles", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_FETCH_AGE = number("cleanFetchAge", "12", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_FETCH_UNIT = unit("cleanFetchUnit", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_NOTIFICATION_FILES = bool("cleanNotificationFiles", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_NOTIFICATION_AGE = number("cleanNotificationAge", "12", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_NOTIFICATION_UNIT = unit("cleanNotificationUnit", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_PROTOCOL = bool("cleanProtocol", false, Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_PROTOCOL_AGE = number("cleanProtocolAge", "12", Scope.ADMIN);
    public static final DatabasePreferenceConstant CLEAN_PROTOCOL_UNIT = unit("cleanProtocolUnit", Scope.ADMIN);

    /** Whether the data of older versions has been moved into the database. */
    public static final DatabasePreferenceConstant DATABASE_MIGRATION = bool("transferDatabaseMigration", false, Scope.SYSTEM);

    private PreferenceConstants() {
    }

    static DatabasePreferenceConstant bool(String id, boolean defaultValue, Scope scope) {
        return new DatabasePreferenceConstant(id, DataType.BOOLEAN, String.valueOf(defaultValue), scope);
    }

    static DatabasePreferenceConstant number(String id, String defaultValue, Scope scope) {
        return new DatabasePreferenceConstant(id, DataType.INTEGER, defaultValue, scope);
    }

    static DatabasePreferenceConstant unit(String id, Scope scope) {
        return new DatabasePreferenceConstant(id, DataType.ENUM_COMBO, "MONTHS", scope, AGE_UNITS);
    }
}
