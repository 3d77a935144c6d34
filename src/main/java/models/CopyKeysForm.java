package models;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;

import java.util.ArrayList;
import java.util.List;

import play.data.Form;
import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Show the form to copy encrypted TAN token keys to another user
 * (and overwrite its keys if user was already initialized to the bank)
 */
@Constraints.Validate
public class CopyKeysForm extends PasswordForm implements Constraints.Validatable<List<ValidationError>> {

	@Constraints.Required
	public String userIdCopyTo;

	@Constraints.Required
	public String passwordCopyTo;

	public boolean copyOnlyTransportKeys = false;

	public User foundUser = null;

	/**
	 * Get all possible users with their bank initialization state
	 * @param bankUser
	 * @param messages
	 * @return
	 */
	public static Seq<Tuple2<String, String>> getUserList(BankUser bankUser, Messages messages) {
		new CopyKeysForm();
		// Candidates are the users of all tenants of the bank user, excluding that user.
		List<User> users = User.getAllForTenants(bankUser.getUser().getTenants(), true);
		List<Tuple2<String, String>> result = new ArrayList<>();
		for (User u : users) {
			if (u.getId().equals(bankUser.getUser().getId())) {
				continue;
			}
			BankUser bu = BankUser.findBankUser(bankUser.getBank(), u);
			// Users already READY at this bank get an overwrite note, because copying replaces
			// their keys.
			if (bu != null && BankUser.UserState.READY.equals(bu.getState())) {
				result.add(Scala.Tuple(String.valueOf(u.getId()), u.getName() + " " + messages.at("bank.copyKeys.overwrite")));
			} else {
				result.add(Scala.Tuple(String.valueOf(u.getId()), u.getName()));
			}
		}
		return Scala.toSeq(result);
	}

	/**
	 * Bean validation adds no errors; the real checks are in checkUserToCopyAndPassword.
	 */
	@Override
	public List<ValidationError> validate() {
		return null;
	}

	/**
	 * Check if user to copy keys to can be found and if login password was correct
	 * @param form
	 * @param bankUser
	 * @return
	 */
	public Form<CopyKeysForm> checkUserToCopyAndPassword(Form<CopyKeysForm> form, BankUser bankUser) {
		// Only users from the bank user's tenants can be found, so other ids report "not found". A
		// non-numeric id throws NumberFormatException.
		List<User> users = User.getAllForTenants(bankUser.getUser().getTenants(), true);
		Integer idToCompare = Integer.valueOf(userIdCopyTo);
		for (User u : users) {
			if (u.getId().equals(idToCompare)) {
				foundUser = u;
				break;
			}
		}
		if (foundUser == null) {
			form = form.withError("userIdCopyTo", "bank.copyKeys.userNotFound");
		} else {
			// A password is only checked once the target user exists.
			char[] passwordCopyToDecrypted = decryptWithFallback("passwordCopyTo");

			if (passwordCopyToDecrypted == null || passwordCopyToDecrypted.length == 0) {
				form = form.withError("passwordCopyTo", "error.required");
			} else {
				try {
					if (!DatabaseToken.checkPassword(foundUser, passwordCopyToDecrypted, BLLoggerPlay.getLogger())) {
						form = form.withError("passwordCopyTo", "bank.copyKeys.passwordWrong");
					}
				} catch (Exception e) {
					form = form.withError("passwordCopyTo", "bank.copyKeys.passwordWrong");
				}
			}
		}
		return form;
	}

}
