/*
 * Checks a user's password and, where required, a second factor for a form whose values are
 * decrypted through the inherited decryptWithFallback. checkPassword compares the password, raises
 * the login or signature error counter on failure and records whether that locked the user. When a
 * second factor is needed, it checks a Yubikey OTP or a WebAuthn assertion. Only after every check
 * passes is the matching error counter reset. Subclasses such as the INI form reuse these fields
 * and the check.
 */
package models;

import controllers.Yubikeys;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.banking.preferences.PreferenceConstants;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

public class PasswordForm extends EncryptedForm {

    public enum PasswordOperation {
        SIGN, CANCEL, SYNC, INI, CANCEL_FROM_SENT, RENEW_KEYS, LOCK, SHARE_BANK, VOP_SUBMIT
    }

    public enum PasswordType {
        LOGIN_PASSWORD, EBICS_PASSWORD
    }

    public enum PasswordFieldType {
        CURRENT_PASSWORD, NEW_PASSWORD, OTP, EXTERNAL
    }

    /**
     * Set on the bound form object by checkPassword; callers read it through isUserLocked after a
     * failed check.
     */
    private boolean userLocked = false;

    @Constraints.Required
    public String password;

    public String otp;
    public String credentialId;
    
    public String authenticatorData;
    public String clientDataJSON;
    public String signature;

    public boolean isUserLocked() {
        return this.userLocked;
    }

    protected void setUserLocked(final boolean userLocked) {
        this.userLocked = userLocked;
    }

    /**
     * Same check with the second factor enabled by default.
     */
    public <T extends PasswordForm> Form<T> checkPassword(final Form<T> p, final User loggedInUser, final PasswordType type, final Locale locale) {
        return this.checkPassword(p, loggedInUser, type, true, locale);
    }

    public <T extends PasswordForm> Form<T> checkPassword(final Form<T> p, final User loggedInUser, final PasswordType type,
            boolean checkOTP, final Locale locale) {
        try {
            // Reset first so a lock state from an earlier check does not carry over.
            p.get().setUserLocked(false);
            // A missing or zero-length password is rejected before any comparison, so no error
            // counter is raised.
            if (this.decryptWithFallback("password") == null || this.decryptWithFallback("password").length == 0) {
                return p.withError("password", "error.required");
            }
            if (!DatabaseToken.checkPassword(loggedInUser, this.decryptWithFallback("password"), BLLoggerPlay.getLogger())) {
                BLLoggerPlay.info("Incorrect password for user " + loggedInUser.getName() + ".");
                // setLoginError and setSignatureError report whether the user is now locked; other
                // password types leave the lock state false.
                switch (type) {
                    case LOGIN_PASSWORD:
                        p.get().setUserLocked(loggedInUser.setLoginError());
                        break;
                    case EBICS_PASSWORD:
                        p.get().setUserLocked(loggedInUser.setSignatureError());
                        break;
                    default:
                        // Don't perform lockout if any other password type is used
                }
                return p.withError("password", "general.passwordwrong");
            }
        } catch (GeneralSecurityException | IOException e) {
            // Crypto or I/O failures return the same message as a wrong password and do not raise
            // any counter.
            BLLoggerPlay.warning("Error verifying password for user " + loggedInUser.getName() + ".", e);
            // Do not provide any information about those errors
            return p.withError("password", "general.passwordwrong");
        }
        // Check if we have to validate the second factor
        DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, loggedInUser);
        // Check if we need a second factor for signing or not
        if (type == PasswordType.EBICS_PASSWORD && !pref.getBoolean(PreferenceConstants.USE_2FA_FOR_SIGING)) {
            // For EBICS passwords the second factor is skipped unless the signing preference
            // requires it.
            checkOTP = false;
        }

        // The second factor is checked only for users for whom Yubikey.hasKeyOfType returns true.
        if (checkOTP && (Yubikey.hasKeyOfType(loggedInUser))) {
            // A non-empty OTP takes precedence; the WebAuthn data is checked only when no OTP was
            // sent.
            if (this.hasField("otp") && this.decryptWithFallback("otp") != null && this.decryptWithFallback("otp").length > 0) {
                if (!Yubikeys.validateOTP(new String(this.decryptWithFallback("otp")), loggedInUser)) {
                    BLLoggerPlay.info("Invalid OTP for user " + loggedInUser.getName() + ".");
                    return p.withError("otp", BankingApiMessages.getString(locale, "GeneralMessages.invalidOTP"));
                } 
            } else {
                if (this.credentialId != null && !this.credentialId.isEmpty()) {
                    // The assertion is checked against the challenge stored for the user.
                    if (!WebAuthnData.checkWebAuthn(loggedInUser, Yubikeys.convertString(this.authenticatorData),
                            Yubikeys.convertString(this.clientDataJSON), Yubikeys.convertString(this.signature),
                            this.credentialId, User.getChallenge(loggedInUser), null)) {
                        // A failed WebAuthn check gives the generic wrong-password error and no
                        // OTP-specific message.
                        return p.withError("password", "general.passwordwrong");
                    }
                } else {
                    // A missing second factor is only accepted for EBICS passwords without 2FA for signing
                    if (!PasswordType.EBICS_PASSWORD.equals(type) || pref.getBoolean(PreferenceConstants.USE_2FA_FOR_SIGING)) {
                        BLLoggerPlay.info("No 2nd factor for user " + loggedInUser.getName());
                        return p.withError("password", "general.passwordwrong");
                    }
                }
            }
        }
        
        // Reached only after the password and any required second factor passed, so failed
        // attempts never clear the counters.
        switch (type) {
            case LOGIN_PASSWORD:
                loggedInUser.cleanLoginError(false);
                break;
            case EBICS_PASSWORD:
                loggedInUser.cleanSignatureError();
                break;
            default:
                // No error counter to reset for other password types
        }
        return p;
    }
}
