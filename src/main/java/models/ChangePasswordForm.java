/*
 * Validates and applies a password change for the logged-in user. validate first checks the
 * current password through the inherited checkPassword, then requires both new fields, requires
 * them to match, and applies the configured password requirement. Errors build up on the returned
 * form. update is meant to run once validation passed: in one transaction it moves the login and
 * signature passwords from the old value to the new one and records the new password's usage.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.zkasecurity.InvalidPasswordException;

import io.ebean.Transaction;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

/**
 * Form to change the users password
 */
public final class ChangePasswordForm extends PasswordForm {
    @Constraints.Required
    public String newPassword;

    @Constraints.Required
    public String confirmNewPassword;

    public Form<ChangePasswordForm> validate(Form<ChangePasswordForm> form, User loggedInUser, boolean checkOTP, Locale locale) {
        // check old password
        form = checkPassword(form, loggedInUser, PasswordType.LOGIN_PASSWORD, checkOTP, locale);
        // Any error present after the check, including one the form already carried, adds
        // "general.passwordwrong" on oldPassword.
        if (form.hasErrors()) {
            form = form.withError("oldPassword", "general.passwordwrong");
        }

        char[] newPasswordDecrypted = decryptWithFallback("newPassword");
        char[] confirmNewPasswordDecrypted = decryptWithFallback("confirmNewPassword");

        // check passwords
        if (newPasswordDecrypted.length == 0) {
            form = form.withError("newPassword", "error.required");
        } else if (confirmNewPasswordDecrypted.length == 0) {
            form = form.withError("confirmNewPassword", "error.required");
        } else {
            // Arrays.equals compares the arrays character by character, so both length and content
            // must match.
            if (!Arrays.equals(newPasswordDecrypted, confirmNewPasswordDecrypted)) {
                form = form.withError("confirmNewPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
                form = form.withError("newPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
            } else {
                // A non-null result is an error text attached to newPassword; null means the
                // password meets the requirement.
                String requirement = PasswordRequirement.getRequirement().check(newPasswordDecrypted, loggedInUser, locale);
                if (requirement != null) {
                    form = form.withError("newPassword", requirement);
                }
            }
        }
        return form;
    }

    /**
     * Change password in database and update users password
     *
     * @return true if password was successfully update
     */
    public boolean update(User loggedInUser) {
        try {
            // Closing an Ebean transaction that was not committed rolls it back. If either
            // password update or saveUsage throws, none of the three steps is committed.
            try (Transaction t = DB.beginTransaction()) {
                // The current password is read from the inherited "password" field.
                char[] passwordDecrypted = decryptWithFallback("password");
                char[] newPasswordDecrypted = decryptWithFallback("newPassword");
                DatabaseToken.updateLoginPassword(loggedInUser, passwordDecrypted, newPasswordDecrypted);
                DatabaseToken.updateSignaturePassword(loggedInUser, passwordDecrypted, newPasswordDecrypted);
                PasswordRequirement.getRequirement().saveUsage(loggedInUser, newPasswordDecrypted, BLLoggerPlay.getLogger());
                t.commit();
                return true;
            }
        } catch (InvalidPasswordException | IOException e) {
            BLLoggerPlay.error("Failed to update password!", e);
            return false;
        }
    }
}
