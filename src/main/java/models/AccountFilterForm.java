package models;

import de.businesslogics.banking.database.vo.AccountFilter;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.FilterComparator;

import java.util.List;

import models.payments.PaymentUtils;

import play.data.Form;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form for the account list filter: bank, name, description, IBAN, BIC, account holder and
 * currency. Text comparators travel as indexes of {@link FilterComparator.Text}; validate writes
 * accepted values into the given AccountFilter.
 */
public class AccountFilterForm {

	public Integer bank;
	public String name;
	public Integer nameComparator;
	public String description;
	public Integer descriptionComparator;
	public String iban;
	public Integer ibanComparator;
	public String bic;
	public Integer bicComparator;
	public String accountHolder;
	public Integer accountHolderComparator;
	public String currency;

	/**
	 * Play needs this no-argument constructor to bind the form.
	 */
	public AccountFilterForm() {
	}

	/**
	 * Initialises the form with the stored filter settings.
	 *
	 * @param filter The filter that will be shown to the user.
	 */
	public AccountFilterForm(AccountFilter filter) {
		if (filter == null) {
			return;
		}
		// A stored bank is shown only while the filter's user can still access it.
		if (filter.getBank() != null) {
			BankSettings b = BankSettings.getByIdAndUser(filter.getBank().getBankId(), filter.getUser());
			if (b != null) {
				this.bank = b.getBankId();
			}
		}
		this.name = filter.getName();
		this.nameComparator = index(filter.getNameComparator());
		this.description = filter.getDescription();
		this.descriptionComparator = index(filter.getDescriptionComparator());
		this.iban = filter.getIban();
		this.ibanComparator = index(filter.getIbanComparator());
		this.bic = filter.getBic();
		this.bicComparator = index(filter.getBicComparator());
		this.accountHolder = filter.getAccountHolder();
		this.accountHolderComparator = index(filter.getAccountHolderComparator());
		this.currency = filter.getCurrency();
	}

	/**
	 * Validates the form and writes the accepted values into the filter.
	 * <p>
	 * A bank must exist and be accessible to the filter's user; a negative or missing bank id
	 * means no bank. A comparator index outside {@link FilterComparator.Text} is an error on that
	 * comparator. Blank texts and currencies are stored as null.
	 * </p>
	 *
	 * @param form This form, to be enriched with error messages.
	 * @param filter The filter to update with the new settings.
	 * @return The form with the field errors of the validation; none if it succeeded.
	 */
	public Form<AccountFilterForm> validate(Form<AccountFilterForm> form, AccountFilter filter) {
		// Play's withError returns a new form, so every call is assigned back to form.
		if ((this.bank == null) || (this.bank < 0)) {
			filter.setBank(null);
		} else {
			BankSettings b = BankSettings.getByIdAndUser(this.bank, filter.getUser());
			if (b != null) {
				filter.setBank(b);
			} else {
				// The rejected bank is not written, so the filter keeps its previous bank.
				form = form.withError("bank", "error.invalid");
			}
		}

		filter.setName(trimToNull(this.name));
		filter.setDescription(trimToNull(this.description));
		filter.setIban(trimToNull(this.iban));
		filter.setBic(trimToNull(this.bic));
		filter.setAccountHolder(trimToNull(this.accountHolder));
		filter.setCurrency(trimToNull(this.currency));

		if (!validIndex(this.nameComparator)) {
			form = form.withError("nameComparator", "error.invalid");
		} else {
			filter.setNameComparator(comparator(this.nameComparator));
		}
		if (!validIndex(this.descriptionComparator)) {
			form = form.withError("descriptionComparator", "error.invalid");
		} else {
			filter.setDescriptionComparator(comparator(this.descriptionComparator));
		}
		if (!validIndex(this.ibanComparator)) {
			form = form.withError("ibanComparator", "error.invalid");
		} else {
			filter.setIbanComparator(comparator(this.ibanComparator));
		}
		if (!validIndex(this.bicComparator)) {
			form = form.withError("bicComparator", "error.invalid");
		} else {
			filter.setBicComparator(comparator(this.bicComparator));
		}
		if (!validIndex(this.accountHolderComparator)) {
			form = form.withError("accountHolderComparator", "error.invalid");
		} else {
			filter.setAccountHolderComparator(comparator(this.accountHolderComparator));
		}
		return form;
	}

	/**
	 * The currencies to filter by, as select options (code, code); with includeEmpty an empty
	 * option first, for no currency. If the currency list can't be loaded, only the empty option
	 * (if asked for) is offered.
	 */
	public static Seq<Tuple2<String, String>> getCurrencies(boolean includeEmpty) {
		Seq<Tuple2<String, String>> currencies = PaymentUtils.getCurrencies(includeEmpty);
		if (currencies != null) {
			return currencies;
		}
		return includeEmpty ? Scala.toSeq(List.of(Scala.Tuple("", ""))) : Scala.toSeq(List.<Tuple2<String, String>>of());
	}

	private static Integer index(FilterComparator.Text comparator) {
		return comparator == null ? null : comparator.ordinal();
	}

	/** Null (unset) is valid and means the default comparator. */
	private static boolean validIndex(Integer index) {
		return (index == null) || ((index >= 0) && (index < FilterComparator.Text.values().length));
	}

	private static FilterComparator.Text comparator(Integer index) {
		return index == null ? null : FilterComparator.Text.values()[index];
	}

	private static String trimToNull(String s) {
		return ((s == null) || s.isBlank()) ? null : s.trim();
	}
}
