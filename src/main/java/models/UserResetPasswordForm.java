package models;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.schema.response.EbicsException;

import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

/**
 * Form to reset the password for a user.
 */
public final class UserResetPasswordForm extends EncryptedForm {

    /**
     * ID of the user whose password shall be reset.
     */
    @Constraints.Required
    public Integer userId;
    /**
     * New password of the user.
     */
    @Constraints.Required
    public String newPassword;
    /**
     * Confirmation of the new password.
     */
    @Constraints.Required
    public String confirmNewPassword;

    /**
     * Whether Yubikeys shall be reset.
     */
    public boolean resetYubikeys;

    /**
     * Whether the bank accesses shall be locked before performing the reset.
     */
    public boolean lockBankAccess;

    {
        // Both options stay off unless the submitted form sets them.
        resetYubikeys = false;
        lockBankAccess = false;
    }

    /**
     * Validates the form itself. Verifies the new/confirm password fields
     * with the agreed upon password policy.
     *
     * @return the form, with an error added if the validation failed
     */
    public Form<UserResetPasswordForm> validate(final Form<UserResetPasswordForm> form, final User user, final Locale locale) {
        // The passwords are read through decryption as char arrays rather than from the public
        // string fields.
        final char[] newPasswordDecrypted = decryptWithFallback("newPassword");
        final char[] confirmNewPasswordDecrypted = decryptWithFallback("confirmNewPassword");

        // Checks run in a fixed order (new password present, confirmation present, match, policy),
        // and only the first failure is reported.
        if(newPasswordDecrypted == null || newPasswordDecrypted.length == 0) {
            return form.withError("newPassword", "error.required");
        }
        if(confirmNewPasswordDecrypted == null || confirmNewPasswordDecrypted.length == 0) {
            return form.withError("confirmNewPassword", "error.required");
        }

        if (!Arrays.equals(newPasswordDecrypted, confirmNewPasswordDecrypted)) {
            return form.withError("confirmNewPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
        }

        // A null result means the password meets the policy; otherwise the result is the error
        // message shown.
        final String pwdCheck = PasswordRequirement.getRequirement().check(newPasswordDecrypted, user, locale);
        if (pwdCheck != null) {
            return form.withError("newPassword", pwdCheck);
        }

        return form;
    }

    /**
     * Performs a reset of all accesses to banks for the given user.
     *
     * @param user the user to reset
     * @param lockBanks if true, then the user is locked (SPR) first before the reset is performed
     * @throws java.security.GeneralSecurityException in case of errors
     * @throws java.io.IOException in case of errors
     * @throws de.businesslogics.ebics.schema.response.EbicsException in case of errors
     */
    public void resetBanksForUser(final User user, final boolean lockBanks)
            throws GeneralSecurityException, IOException, EbicsException {
        // Locking and the bank reset share one transaction, which is committed before the key
        // directory is touched, so a failed rename does not roll back the reset.
        try (final Transaction t = DB.beginTransaction()) {
            if (lockBanks) {
                // Lock failures are only logged here and do not stop the reset.
                lockUserInBanks(user, null);
            }

            BankUser.resetAllBanks(user);

            t.commit();

            // create a backup of the keys folder
            final String userKeyDir = user.getKeyDirectory();
            if (userKeyDir != null) {
                final File keyDir = new File(Util.WORKSPACEDIR, userKeyDir);
                // The folder is moved to BACKUP_<user name> next to the original. A false result,
                // for example when that name is already taken, is only logged.
                final boolean success = keyDir.renameTo(new File(keyDir.getParent(), "BACKUP_" + user.getName()));

                if (!success) {
                    BLLoggerPlay.warning("Failed to create a backup for the key directory of the user " + user.getName());
                }
            }
        }
    }

    /**
     * Locks the user in all available banks (i.e. for which he/she owns keys and can connect).
     *
     * @param user the user to lock
     * @param failedBanks to track failed banks, null to ignore them
     */
    public static void lockUserInBanks(final User user, final List<BankSettings> failedBanks) {
        // Only active banks that are ready are locked; the others are skipped silently.
        for (final BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            if (BankUtils.isReady(bankUser)) {
                // send SPR
                try {
                    final EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser);
                    worker.lockUserWithExistingSignature();
                } catch (GeneralSecurityException | IOException | EbicsException e) {
                    // A failure for one bank does not stop the remaining banks from being locked.
                    BLLoggerPlay.error("Failed to send SPR for bank user " + bankUser.getId(), e);
                    if (failedBanks != null) {
                        failedBanks.add(bankUser.getBank());
                    }
                }
            }
        }
    }
}
