/** Stand-in for the maker's banking library: what a user may do, after the permission preferences. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;

public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    public static boolean doAllowSettings(User user) {
        return allowed(user, PreferenceConstants.ALLOW_SETTINGS);
    }

    public static boolean doAllowBanksAndAccounts(User user) {
        return allowed(user, PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS);
    }

    public static boolean doAllowVEU(User user) {
        return allowed(user, PreferenceConstants.ALLOW_VEU);
    }

    public static boolean doAllowPaymentRecording(User user) {
        return allowed(user, PreferenceConstants.ALLOW_PAYMENT_RECORDING);
    }

    public static boolean doAllowViewAccountStatements(User user) {
        return allowed(user, PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS);
    }

    public static boolean doAllowViewSentFiles(User user) {
        return allowed(user, PreferenceConstants.ALLOW_SEND_FILES);
    }

    public static boolean doAllowViewFetchedFiles(User user) {
        return allowed(user, PreferenceConstants.ALLOW_FETCH_FILES);
    }

    public static boolean doAllowFolderFiles(User user) {
        return allowed(user, PreferenceConstants.ALLOW_FOLDER_FILES);
    }

    public static boolean doAllowAWVRecording(User user) {
        return allowed(user, PreferenceConstants.ALLOW_AWV_RECORDING);
    }

    public static boolean doAllowLockingPayments(User user) {
        return allowed(user, PreferenceConstants.ALLOW_LOCKING_PAYMENTS);
    }

    private static boolean allowed(User user, DatabasePreferenceConstant key) {
        return new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(key);
    }
}
