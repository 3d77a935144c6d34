/*
 * Checks a form that picks tenants, a sync number and an import password, then gives the operating
 * user a new software encryption key and imports master data from the license server. validate
 * must run before runImport: it fills the tenants list that runImport passes on, and it strips
 * characters from syncNumber before matching it. runImport updates the user and runs the import in
 * one transaction, which is committed only after the read returns.
 */
package models;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.PasswordKeyEncryptionHandler;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.ImportMasterData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.zkasecurity.SimplePasswordCallback;

import io.ebean.Transaction;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

public final class UserSelectImportForm extends EncryptedForm {
	@Constraints.Required
	public Integer tenantId;

	@Constraints.Required
	public String syncNumber;

	@Constraints.Required
	public String importPassword;

	private List<Tenant> tenants;

	public Form<UserSelectImportForm> validate(Form<UserSelectImportForm> form, User user, Messages messages) {
		// Load tenants
		if (tenantId > 0) {
			Tenant t = Tenant.findById(tenantId, user, false);
			if (t == null) {
				form = form.withError("tenantId", "tenants.noPermission");
			} else {
				// A tenant id above zero narrows the import to that single tenant, and only if the
				// user may see it.
				tenants = Collections.singletonList(t);
			}
		} else {
			// Use all tenants the user can access
			tenants = user.getTenants();
		}

		if (syncNumber != null) {
			syncNumber = syncNumber.replaceAll("[^a-zA-Z0-9|]+", ""); // Keep only letters, digits and the '|' separator.
		}
		// Accepts twelve digits, optionally followed by '|' and 32 uppercase hex characters, or 32
		// letters and digits, '|' and 32 uppercase hex characters. Because the stripping above
		// runs first, an input of "1234-5678-9012" becomes "123456789012" and matches the first
		// branch.
		Pattern syncNumberPattern = Pattern.compile("(\\d{12}(\\|[0-9A-F]{32}){0,1})|([a-zA-Z0-9]{32}\\|[0-9A-F]{32})");
		if (syncNumber == null || syncNumber.length() == 0) {
			form = form.withError("syncNumber", "error.required");
		} else if (!syncNumberPattern.matcher(syncNumber).matches()) {
			form = form.withError("syncNumber", "error.invalid");
		}

		// The password is only checked for being present here; its value is first used in
		// runImport.
		char[] importPasswordDecrypted = this.decryptWithFallback("importPassword");
		if (importPasswordDecrypted == null || importPasswordDecrypted.length == 0) {
			form = form.withError("importPassword", "error.required");
		}

		return form;
	}

	public void runImport(User operatingUser) throws IOException, GeneralSecurityException, SAXException, TimeoutException {
		// If the block is left before commit, for example when the read throws, the transaction
		// ends without committing, so the user changes saved below are not kept.
		try (Transaction t = DB.beginTransaction()) {
			char[] importPasswordDecrypted = this.decryptWithFallback("importPassword");

			// Set encryption key, key directory and last password change date
			operatingUser.setSecurityMedium(User.SecurityMedium.SOFTWARE);
			operatingUser.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(importPasswordDecrypted)));
			// The static flag decides whether the user's keys live in a per-user directory or are
			// marked as stored in the database.
			if (DatabaseToken.userKeysInKeybag) {
				operatingUser.setKeyDirectory(GeneralUtils.buildKeyDirForUser(operatingUser));
			} else {
				operatingUser.setKeyDirectory("DATABASE");
			}

			operatingUser.setLastPasswordChange(new Date(System.currentTimeMillis()));
			operatingUser.save();

			// Use the tenants chosen and checked in validate
			List<Tenant> tenants = this.tenants;

			// None of the accepted formats starts with '|', so a pipe position above zero means a
			// key part is present. "123456789012|" plus 32 hex characters gives sync
			// "123456789012" and that hex key; without a pipe the key is null.
			int pipePos = syncNumber.indexOf('|');
			String sync = (pipePos > 0) ? syncNumber.substring(0, pipePos) : syncNumber;
			String key = (pipePos > 0) ? syncNumber.substring(pipePos + 1) : null;
			// Passes the tenants list set by validate.
			ImportMasterData importMasterData = new ImportMasterData(operatingUser, Util.WORKSPACEDIR, new SimplePasswordCallback(importPasswordDecrypted), null, tenants, false, false, BLLoggerPlay.getLogger());
			importMasterData.readFromLicenseServerWithRetry(sync, key);
			t.commit();
		}
	}
}
