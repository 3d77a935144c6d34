/** Stand-in for the maker's banking library: the rules of recipient recording, read from a user's preferences. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.core.PreferenceConstants;

public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    /** Recipients may not be recorded at all. */
    public static boolean disableRecipientRecording(User user) {
        return !new DatabasePreferenceStore(ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.ALLOW_RECIPIENT_RECORDING);
    }

    /** Recorded recipients need the release by a second user. */
    public static boolean useFourEyesForRecipientRecording(User user) {
        return new DatabasePreferenceStore(ApplicationId.BANKING, user)
            .getBoolean(de.businesslogics.banking.preferences.PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION);
    }

    /** Recipients may be recorded without a second user's release. */
    public static boolean allowUnrestrictedRecipientRecording(User user) {
        return !disableRecipientRecording(user) && !useFourEyesForRecipientRecording(user);
    }
}
