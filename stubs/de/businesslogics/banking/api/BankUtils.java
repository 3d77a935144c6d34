/** Stand-in for the maker's banking library: state checks on bank accesses and their EBICS version. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.util.BLLogger;

public final class BankUtils {

    private BankUtils() {
    }

    /** Whether a protocol version (e.g. "H005") is EBICS 3.0 or newer. */
    public static boolean isProtocolH005OrNewer(String protocolVersion) {
        return ProtocolVersion.getInstance(protocolVersion).compareTo(ProtocolVersion.H005) >= 0;
    }

    public static boolean isDeactivated(BankUser bankUser) {
        return bankUser == null || bankUser.isDeactivated();
    }

    /** Whether a bank access is initialised and may exchange orders. */
    public static boolean isReady(BankUser bankUser) {
        return bankUser != null && !bankUser.isDeactivated() && bankUser.getState() == BankUser.UserState.READY;
    }

    /** Whether the hash values of the bank's keys to be expected are set. */
    public static boolean hasExpectedHashValues(BankSettings bank) {
        if (isProtocolH005OrNewer(bank.getProtocolVersion())) {
            return notEmpty(bank.getExpectedDigestE002()) && notEmpty(bank.getExpectedDigestX002());
        }
        return (notEmpty(bank.getExpectedDigestE002()) || notEmpty(bank.getExpectedDigestE001()))
                && (notEmpty(bank.getExpectedDigestX002()) || notEmpty(bank.getExpectedDigestX001()));
    }

    /** Sets a new subscriber id for a bank access; its keys must be initialised again. */
    public static void updateBankUser(BankUser bankUser, String userId, BLLogger logger) {
        String oldUserId = bankUser.getDefaultUser();
        bankUser.setDefaultUser(userId);
        bankUser.save();
        if (logger != null) {
            logger.info("Changed the subscriber of bank access " + bankUser.getId() + " from " + oldUserId + " to " + userId);
        }
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
