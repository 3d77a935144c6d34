/** Stand-in for the maker's banking library: states of sent orders as text, and whether verification of payee (VOP) applies. */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.transfer.gui.PreferenceConstants;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Set;

public final class SendUtil {
    /** The day from which banks in the euro area must offer verification of payee (EU regulation 2024/886). */
    private static final LocalDate VOP_DATE = LocalDate.of(2025, 10, 9);
    /** States of an order that the bank may still stop: sent, not confirmed, or waiting for signatures. */
    private static final Set<String> CANCELLABLE = Set.of("SENT", "NOT_CONFIRMED", "SIGNATURE_STILL_MISSING");

    private SendUtil() {
    }

    /** Whether an order in this state can still be called back. */
    public static boolean isCancellableState(Send.State state) {
        return state != null && CANCELLABLE.contains(state.name());
    }

    /** The text of a state in the payment filter. */
    public static String getStateFilterText(PaymentFilter.State state, Locale locale) {
        return state == null ? "" : BankingApiMessages.getString(locale, "SendUtil.filterState." + state.name());
    }

    /** The text of the state of a sent order. */
    public static String getExtendedState(Send send, Locale locale) {
        if (send == null || send.getState() == null) {
            return "";
        }
        return BankingApiMessages.getString(locale, "SendUtil.state." + send.getState());
    }

    /** The text of the state of the order a signed payment was sent with. */
    public static String getExtendedState(SignedPayment payment, Locale locale) {
        return payment == null ? "" : getExtendedState(payment.getSend(), locale);
    }

    /** Whether today is before the day verification of payee became mandatory. */
    public static boolean isBeforeVopDate() {
        return LocalDate.now().isBefore(VOP_DATE);
    }

    /** Whether one of the user's banks checks payees (with mandatoryOnly: must check them). */
    public static boolean userHasAnyVopBanks(User user, boolean mandatoryOnly) {
        for (BankSettings bank : BankSettings.findBanksForUser(user)) {
            if (mandatoryOnly ? bank.isVopMandatory() : bank.isVopActivated()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user's orders are checked for their payees unless chosen otherwise. */
    public static boolean useVopByDefault(User user) {
        return new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.DO_VOP_CHECK);
    }
}
