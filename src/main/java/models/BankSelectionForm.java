package models;

import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;

import de.businesslogics.banking.database.vo.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Form for choosing the bank of each uploaded file that several banks can take. entries hold one row per such
 * file: its name, the chosen bank and the string form of its bank order.
 */
public class BankSelectionForm {

	/**
	 * One file of the form.
	 */
	public static class Entry {
		public String fileName;
		public Integer selectedBankId;
		public String bankOrderString;
	}

	public List<Entry> entries = new ArrayList<>();

	private final List<BankOrderWithFileAndPossibleBanks> bankOrders = new ArrayList<>();
	private User user;
	private Locale locale;

	public BankSelectionForm() {
	}

	/**
	 * A form with a row for each of the orders, preset with the bank of the order.
	 */
	public BankSelectionForm(List<BankOrderWithFileAndPossibleBanks> bankOrdersWithFileAndBanks) {
		for (BankOrderWithFileAndPossibleBanks bankOrder : bankOrdersWithFileAndBanks) {
			Entry entry = new Entry();
			entry.fileName = bankOrder.fileName;
			entry.selectedBankId = bankOrder.selectedBankId;
			entry.bankOrderString = bankOrder.bankOrder.toString();
			entries.add(entry);
		}
	}

	/**
	 * Finds the orders of the submitted rows again, each with the bank chosen for it; rows whose order is not the
	 * user's or not there any more are left out.
	 */
	public void setBankOrdersFromString(User user, Locale locale) {
		this.user = user;
		this.locale = locale;
		bankOrders.clear();
		for (Entry entry : entries) {
			if (entry == null || entry.bankOrderString == null) {
				continue;
			}
			try {
				BankOrder order = BankOrder.fromString(user, entry.bankOrderString, locale);
				if (order == null) {
					continue;
				}
				BankOrderWithFileAndPossibleBanks bankOrder = new BankOrderWithFileAndPossibleBanks(order,
						entry.fileName, null);
				if (entry.selectedBankId != null) {
					bankOrder.selectedBankId = entry.selectedBankId;
				}
				bankOrders.add(bankOrder);
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to read bank order " + entry.bankOrderString, e);
			}
		}
	}

	/**
	 * The file and chosen bank of the order with the string form; for an order without a row (its file had only one
	 * bank) the order itself with its own bank. Null if there is no such order of the user.
	 */
	public BankOrderWithFileAndPossibleBanks getFileAndBankForOrder(String bankOrderString) {
		for (BankOrderWithFileAndPossibleBanks bankOrder : bankOrders) {
			if (bankOrder.bankOrder.toString().equals(bankOrderString)) {
				return bankOrder;
			}
		}
		try {
			BankOrder order = BankOrder.fromString(user, bankOrderString, locale);
			return order == null ? null
					: new BankOrderWithFileAndPossibleBanks(order, order.getOriginalFileName(), null);
		} catch (IOException e) {
			BLLoggerPlay.error("Failed to read bank order " + bankOrderString, e);
			return null;
		}
	}
}
