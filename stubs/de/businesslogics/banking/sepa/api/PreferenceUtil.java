/** Stand-in for the maker's banking library: SEPA preferences a user changes while recording payments. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.sepa.PreferenceConstants;

public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    public static boolean getDisplayPaymentAsSingleBooking(User user) {
        return new DatabasePreferenceStore(ApplicationId.SEPA, user).getBoolean(PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING);
    }

    public static void saveDisplayPaymentAsSingleBooking(User user, boolean singleBooking) {
        new DatabasePreferenceStore(ApplicationId.SEPA, user).setValue(PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING, singleBooking);
    }
}
