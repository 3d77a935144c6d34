/*
 * Adds second-factor tokens for a user, either hardware OTP keys or OATH keys. checkExistingOTP
 * asks for a code from a token the user already owns, and only when they own one. addNewToken
 * verifies a one-time code to get the token's public id, refuses duplicates, then saves and
 * audit-logs a new Yubikey record. addNewOathToken decrypts a key URI sent back from the page,
 * checks the entered code against it, and saves the encrypted OATH data. Both add methods put
 * failures into the caller's error list and return null, and they catch any exception, so nothing
 * is thrown to the caller.
 */
package models;

import controllers.AppSync;
import controllers.Yubikeys;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.banking.yubikey.api.Oath;
import de.businesslogics.banking.yubikey.api.YubikeyWrapper;

import java.sql.Date;
import java.util.List;
import java.util.Locale;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;

public class YubikeyForm extends EncryptedForm {

	public String newTokenOTP;
	public String existingTokenOTP;

	public String description;

	public Form<YubikeyForm> checkExistingOTP(Form<YubikeyForm> form, User user, Messages messages) {
		// Users without a YUBIKEY or OATH token pass straight through, so adding a first token
		// needs no existing code.
		if (Yubikey.hasKeyOfType(user, new Yubikey.SecurityType[] { Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH })) {
			char[] existingTokenOTPDecrypted = decryptWithFallback("existingTokenOTP");
			if (existingTokenOTPDecrypted == null || existingTokenOTPDecrypted.length == 0) {
				return form.withError("existingTokenOTP", "error.required");
			}

			// The decrypted characters are turned into a String for validation against the user's
			// registered tokens.
			if (!Yubikeys.validateOTP(new String(existingTokenOTPDecrypted), user)) {
				BLLoggerPlay.info("Invalid OTP for user " + user.getName() + ".");
				return form.withError("existingTokenOTP", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidOTP", new Object[0]));
			}
		}
		return form;
	}

	public String addNewToken(User user, User operator, List<ValidationError> errors, Messages messages) {
		try {
			if (newTokenOTP == null) {
				errors.add(new ValidationError("newTokenOTP", "error.required"));
				return null;
			}

			// A null result means the OTP did not verify. Otherwise it yields the public id that
			// identifies the physical token.
			String publicId = YubikeyWrapper.verify(newTokenOTP);
			if (publicId == null) {
				errors.add(new ValidationError("newTokenOTP", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidOTP", new Object[0])));
				return null;
			}
			// The same public id may be registered only once per user, and the message names the
			// id.
			if (YubikeyWrapper.hasKey(publicId, user)) {
				errors.add(new ValidationError("newTokenOTP", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.tokenAlreadyExists", new Object[] { publicId })));
				return null;
			}

			Yubikey key = new Yubikey();
			key.setPublicId(publicId);
			key.setUser(user);
			key.setDescription(description);
			key.setUsedSince(new Date(System.currentTimeMillis()));
			key.save();

			new AdminLogger(BLLoggerAdmin.getLogger()).logYubikeyAdded(operator, user, key);

			// Returns the public id on success, so callers can tell success from failure by a
			// non-null result.
			return publicId;
		} catch (Exception e) {
			BLLoggerPlay.warning("Invalid OTP for user " + user.getName() + ".", e);
			errors.add(new ValidationError("newTokenOTP", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidOTP2", new Object[] { e.getMessage() })));
			return null;
		}
	}

	public String addNewOathToken(String encryptedUri, Form<YubikeyForm> form, User user, User operator, List<ValidationError> errors, Locale locale) {
		try {
			if (newTokenOTP == null) {
				errors.add(new ValidationError("newTokenOTP", "error.required"));
				return null;
			}

			// The URI travels through the page in encrypted form and is only decrypted here.
			String uri = AppSync.decryptFromPage(encryptedUri);
			String token = Oath.getKeyFromURI(uri);
			if (token == null) {
				errors.add(new ValidationError("newTokenOTP", BankingApiMessages.getString(locale, "GeneralMessages.invalidOTP", new Object[0])));
				return null;
			}
			// A demo code is accepted without checking it against the key.
			if (Oath.isDemoCode(newTokenOTP) || Oath.checkCode(token, form.get().newTokenOTP)) {
				Yubikey key = new Yubikey();

				if (Oath.isDemoCode(newTokenOTP)) {
					// For a demo code the stored data is encrypted from the code itself; otherwise
					// the whole decrypted URI is stored encrypted.
					key.setOathData(Oath.encrypt(newTokenOTP, newTokenOTP));
				} else {
					key.setOathData(Oath.encryptURI(uri));
				}
				key.setUser(user);
				key.setDescription(description);
				key.setUsedSince(new Date(System.currentTimeMillis()));
				key.save();

				new AdminLogger(BLLoggerAdmin.getLogger()).logYubikeyAdded(operator, user, key);

				// Unlike addNewToken, this returns the key's display string, since no public id is
				// set.
				return key.getDisplayString();
			} else {
				errors.add(new ValidationError("newTokenOTP", BankingApiMessages.getString(locale, "GeneralMessages.invalidOTP", new Object[0])));
				return null;
			}

		} catch (Exception e) {
			BLLoggerPlay.warning("Invalid OTP for user " + user.getName() + ".", e);
			errors.add(new ValidationError("newTokenOTP", BankingApiMessages.getString(locale, "GeneralMessages.invalidOTP", new Object[0])));
			return null;
		}
	}
}
