package models;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.core.PreferenceConstants;

import io.ebean.DB;
import io.ebean.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import models.payments.PaymentContextType;

import controllers.util.BLLoggerPlay;

import play.i18n.Messages;

/**
 * Moves the selected payments of one payment list (open, signed, periodic payments or templates)
 * into a payment folder, or out of any folder. validate resolves the folder and the payments the
 * user may see; store moves them and reports the outcome in the flash map.
 */
public class MovePaymentToFolderForm {

	/** Pseudo folder id of "no folder", as offered in the folder selection. */
	public static final int NO_FOLDER_ID = -2;

	public Integer folderId;
	public PaymentContextType paymentContextType;
	/** Ids of the selected payments, comma separated. */
	public String paymentIds;

	// resolved by validate; NULL_FOLDER for "no folder"
	private PaymentFolder folder;
	// resolved by validate: the selected payments the user may see
	private List<Object> payments;

	/**
	 * Play needs this no-argument constructor to bind the form.
	 */
	public MovePaymentToFolderForm() { /*empty for Playframework */ }

	/**
	 * Resolves the target folder and the selected payments. An unknown folder, an unsupported
	 * list or an empty selection puts an error into the flash map.
	 */
	public void validate(Map<String, String> flashMap, Messages messages, User user) {
		folder = null;
		payments = null;
		if (folderId == null || user == null) {
			flashMap.put("error", messages.at("openpayments.error.failedtomovepayments"));
			return;
		}
		if (folderId == NO_FOLDER_ID) {
			folder = PaymentFolder.NULL_FOLDER;
		} else {
			folder = PaymentFolder.findById(folderId, user);
			if (folder == null) {
				flashMap.put("error", messages.at("openpayments.error.failedtomovepayments"));
				return;
			}
		}

		List<Integer> ids = parseIds(paymentIds);
		List<Object> found = ids.isEmpty() ? new ArrayList<>() : findPayments(ids, user);
		if (found == null || found.isEmpty()) {
			flashMap.put("error", messages.at("openpayments.error.failedtomovepayments"));
			return;
		}
		payments = found;
	}

	/**
	 * Moves the payments resolved by validate. Payments of another tenant than the folder's are
	 * left where they are and reported as a warning. Does nothing if validate failed.
	 */
	public void store(Map<String, String> flashMap, Messages messages, User user) {
		if (folder == null || payments == null || flashMap.containsKey("error")) {
			return;
		}
		boolean isNullFolder = PaymentFolder.NULL_FOLDER.equals(folder);
		PaymentFolder target = isNullFolder ? null : folder;
		int moved = 0;
		int wrongTenant = 0;
		// All moves share one transaction; it is committed only after the loop.
		try (Transaction t = DB.beginTransaction()) {
			for (Object payment : payments) {
				Tenant tenant = tenantOf(payment);
				if (!isNullFolder && tenant != null && !tenant.equals(folder.getTenant())) {
					wrongTenant++;
					continue;
				}
				setFolder(payment, target);
				moved++;
			}
			t.commit();
		} catch (RuntimeException e) {
			BLLoggerPlay.error("Failed to move payments to folder!", e);
			flashMap.put("error", messages.at("openpayments.error.failedtomovepayments"));
			return;
		}

		String folderName = isNullFolder ? messages.at("payment.nofolder") : folder.getName();
		if (moved > 0) {
			flashMap.put("success", messages.at("openpayments.folder.moved", moved, folderName));
		}
		if (wrongTenant > 0) {
			flashMap.put("warning", messages.at("openpayments.folder.moved.wrongtenant", wrongTenant, folderName));
		}
	}

	/** The selected payments of the list the user may see, or null for an unsupported list. */
	private List<Object> findPayments(List<Integer> ids, User user) {
		if (paymentContextType == null) {
			return null;
		}
		DatabasePreferenceStore prefs = PaymentFolder.NULL_FOLDER.equals(folder)
				? new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				: new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, folder.getTenant());
		boolean onlyWithPermission = prefs.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);
		boolean withoutOpenSalaries = !Util.displayOpenSalaries(user);

		List<Integer> visible;
		switch (paymentContextType) {
			case OPEN_PAYMENT:
				visible = OpenPayment.getIdContainedInFolder(user, null, onlyWithPermission, withoutOpenSalaries);
				return new ArrayList<>(DB.find(OpenPayment.class).where().idIn(intersect(ids, visible)).findList());
			case PERIODIC_PAYMENT:
				visible = PeriodicPayment.getIdContainedInFolder(user, null, onlyWithPermission, withoutOpenSalaries);
				return new ArrayList<>(DB.find(PeriodicPayment.class).where().idIn(intersect(ids, visible)).findList());
			case PAYMENT_TEMPLATE:
				visible = PaymentTemplate.getIdContainedInFolder(user, null, onlyWithPermission, withoutOpenSalaries);
				return new ArrayList<>(DB.find(PaymentTemplate.class).where().idIn(intersect(ids, visible)).findList());
			case SIGNED_PAYMENT:
				return new ArrayList<>(SignedPayment.getDefaultQuery(user, null, onlyWithPermission, !Util.displaySalaries(user), false)
						.where().idIn(ids).findList());
			default:
				return null;
		}
	}

	private static List<Integer> intersect(List<Integer> ids, List<Integer> visible) {
		List<Integer> result = new ArrayList<>(ids);
		result.retainAll(visible);
		return result;
	}

	private static Tenant tenantOf(Object payment) {
		Account account = null;
		BankSettings bank = null;
		if (payment instanceof OpenPayment p) {
			account = p.getAccount();
			bank = p.getBank();
		} else if (payment instanceof PeriodicPayment p) {
			account = p.getAccount();
			bank = p.getBank();
		} else if (payment instanceof PaymentTemplate p) {
			account = p.getAccount();
			bank = p.getBank();
		} else if (payment instanceof SignedPayment p) {
			account = p.getAccount();
		}
		if (account != null && account.getBank() != null) {
			return account.getBank().getTenant();
		}
		return bank == null ? null : bank.getTenant();
	}

	private static void setFolder(Object payment, PaymentFolder target) {
		if (payment instanceof OpenPayment p) {
			p.setFolder(target);
			DB.save(p);
		} else if (payment instanceof PeriodicPayment p) {
			p.setFolder(target);
			DB.save(p);
		} else if (payment instanceof PaymentTemplate p) {
			p.setFolder(target);
			p.save();
		} else if (payment instanceof SignedPayment p) {
			p.setFolder(target);
			p.save();
		}
	}

	/** Unparsable entries are logged and skipped. */
	private static List<Integer> parseIds(String ids) {
		List<Integer> result = new ArrayList<>();
		if (ids == null || ids.isBlank()) {
			return result;
		}
		for (String id : ids.split(",")) {
			if (id.isBlank()) {
				continue;
			}
			try {
				result.add(Integer.parseInt(id.trim()));
			} catch (NumberFormatException e) {
				BLLoggerPlay.error("Failed to convert selected ID to integer: " + id, e);
			}
		}
		return result;
	}
}
