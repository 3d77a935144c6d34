package controllers.util;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Gives the EBICS workers that send and fetch orders for bank users, working in the key directory of
 * the bank user's login user, and the folder that keeps a user's EBICS communication logs.
 */
public final class EbicsUtil {

    private EbicsUtil() {
    }

    /**
     * The worker of a bank user, for orders that need no signature.
     *
     * @throws GeneralSecurityException if the bank user has no active EBICS keys
     * @throws IOException              if the user's key directory can't be created
     */
    public static EbicsWorker getEbicsWorker(BankUser bankUser) throws IOException, GeneralSecurityException {
        return getEbicsWorker(bankUser, null);
    }

    /**
     * The worker of a bank user.
     *
     * @param password the signature password the orders are signed with, already checked by the caller;
     *                 null for orders that need no signature
     * @throws GeneralSecurityException if the bank user has no active EBICS keys
     * @throws IOException              if the user's key directory can't be created
     */
    public static EbicsWorker getEbicsWorker(BankUser bankUser, char[] password) throws IOException, GeneralSecurityException {
        if (bankUser == null || bankUser.getUser() == null) {
            throw new IOException("No bank user to work with");
        }
        if (!bankUser.hasActiveEBICSKeys()) {
            throw new GeneralSecurityException("Bank user " + bankUser.getDefaultUser() + " has no active EBICS keys");
        }
        return new EbicsWorker(bankUser, createDirectory(Util.getKeyDirectory(bankUser.getUser())));
    }

    /**
     * The worker of a bank user, or null when there is none; the reason is logged. For callers that
     * skip bank users they can't work with, such as scheduled fetches.
     */
    public static EbicsWorker silentGetEbicsWorker(BankUser bankUser) {
        try {
            return getEbicsWorker(bankUser);
        } catch (IOException | GeneralSecurityException e) {
            BLLoggerPlay.warning("No EBICS access for bank user " + (bankUser == null ? null : bankUser.getId()) + ": " + e.getMessage());
            return null;
        }
    }

    /** The folder of a user's EBICS communication logs, in the user's key directory. */
    public static File getLogDir(User user) throws IOException {
        return createDirectory(new File(Util.getKeyDirectory(user), "log"));
    }

    private static File createDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Failed to create " + dir.getAbsolutePath());
        }
        return dir;
    }
}
