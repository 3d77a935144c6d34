package models;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmPdfStatement;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.PdfStatementsFilter;
import de.businesslogics.banking.database.vo.User;

import java.util.Date;

import play.data.Form;

/**
 * Form for the PDF statement filter. validate writes accepted values straight into the given
 * PdfStatementsFilter.
 */
public final class PdfStatementFilterForm {
	
	public Integer bank;
	public Integer account;
	public Integer dateComparator;
	public Date dateFrom;
	public Date dateTo;
	public CmPdfStatement.Type type;

	public PdfStatementFilterForm() {
	}
	
	/** Initialises a PdfStatementFilterForm with the current filter settings 
	 * that are stored in a PdfStatementsFilter object.
	 * 
	 * @param filter The filter that will be shown to the user.
	 */
	public PdfStatementFilterForm(PdfStatementsFilter filter) {
		User user = filter.getUser();
		if (filter.getBank()!= null) {
			// A stored bank is shown only while the filter's user can still access it.
			BankSettings b = BankSettings.getByIdAndUser(filter.getBank().getBankId(), user);
			if (b != null) {
				this.bank = b.getBankId();
			}
		}
		this.account = filter.getAccountId();
		this.dateComparator = filter.getDateComparatorIndex();
		// A negative comparator index means no date comparator.
		if (this.dateComparator < 0) {
			this.dateComparator = null;
		}
		this.dateFrom = filter.getFromDate();
		this.dateTo = filter.getToDate();
		this.type = filter.getType();
	}
	
	/** Validates the parameters for this PdfStatementFilterForm.
	 * <p>
	 * If present, the bank is checked for existence. The current user
	 * must be allowed  to access the bank.</p>
	 * <p>
	 * Only bank and account where the user has access are accepted.
	 * If a bank was chosen, the account has to belong to this bank.</p>
	 * <p>
	 * The date is only accepted, if <code>dateComparator</code> has been set.</p>
	 * <p>
	 * If dateComparator is set to a value other than
	 * {@link FilterComparator.Date#BETWEEN}, dateFrom needs to be set.
	 * Only if dateComparator is set to {@link FilterComparator.Date#BETWEEN},
	 * both dateFrom and dateTo can be set. Otherwise only dateFrom is valid
	 * and the value of dateTo will be ignored.
	 * </p>
	 * 
	 * @param form This form will be enriched with error messages.
	 * @param filter The filter to update with the new filter settings.
	 * @return The Form parameter enhanced with field error messages
	 * from the validation process. If validation was successful, no errors have 
	 * been added.
	 */
	public Form<PdfStatementFilterForm> validate(Form<PdfStatementFilterForm> form, PdfStatementsFilter filter) {
		// Play's withError returns a new form, so every call is assigned back to form. The filter
		// is updated even when errors are added.
		User user = filter.getUser();
		
		// check bank ID
		if ((this.bank == null) || (this.bank < 0)) {
			// bank is set to an undefined value
			filter.setBank(null);
		} else {
			// load the bank. If the bank can not be loaded with the given
			// user, the user is probably not allowed to access this bank, 
			// so create a form error and do not store the bank into the
			// filter.
			BankSettings b = BankSettings.getByIdAndUser(this.bank, user);
			if (b != null) {
				filter.setBank(b);
			} else {
				// The rejected bank is not written, so the filter keeps its previous bank.
				form = form.withError("bank", "error.invalid");
			}
		}
		
		// check account ID
		if ((this.account == null) || (this.account < 0)) {
			// account is set to an undefined value
			filter.setAccountId(null);
		} else {
			// The bank is processed first because this check reads it from the filter. The account
			// must belong to the user and, if a bank is set, to that bank. Otherwise an error is
			// added and the stored account ID is cleared.
			Account a = Account.findAccountByIdAndUser(this.account, user);
			if ((a != null) && 
					((filter.getBank() == null) || a.getBank().equals(filter.getBank()))){
				filter.setAccountId(this.account);
			} else {
				form = form.withError("account", "error.invalid");
				filter.setAccountId(null);
			}
		}
		
		// check date
		if ((this.dateComparator == null) || (this.dateComparator < 0)) {
			// no date comparator has been defined, this means:
			// there shouldn't be any date filter settings stored in
			// the filter.
			filter.setDateComparator(null);
			filter.setFromDate(null);
			filter.setToDate(null);
			// Dates without a comparator are an error, and they are not stored.
			if ((this.dateFrom != null) || (this.dateTo != null)) {
				form = form.withError("dateComparator", "error.invalid");
			}
		} else {
			// date comparator is set to a value (non-negative).
			filter.setDateComparatorIndex(this.dateComparator);
			// The index is first turned into the filter's comparator, so the comparison uses the
			// enum value.
			if (filter.getDateComparator() == FilterComparator.Date.BETWEEN) {
				if ((this.dateFrom == null) && (this.dateTo == null)) {
					// If no date is selected, the filter will act like
					// being undefined
					filter.setFromDate(null);
					filter.setToDate(null);
					filter.setDateComparator(null);
					// keine Daten und kein Vergleichsoperator für Datum
				} else {
					// There is at least one date.
					if (this.dateFrom == null) {
						// If there is only a "to" date, the filter
						// will prevent all entries after the to date.
						filter.setFromDate(null);
					} else {
						filter.setFromDate(
								new java.sql.Date(dateFrom.getTime()));
					}
					if (this.dateTo == null) {
						// If there is only a "from" date, the filter
						// will prevent all entries before the from date.
						filter.setDateComparator(FilterComparator.Date.GREATER);
						filter.setToDate(null);
					} else {
						if (this.dateFrom == null) {
							// If there is only a "to" date,
							// set "from" to the to date with comparator LESS.
							filter.setDateComparator(FilterComparator.Date.LESS);
							filter.setFromDate(
									new java.sql.Date(dateTo.getTime()));
							filter.setToDate(null);
						} else {
							filter.setToDate(
									new java.sql.Date(dateTo.getTime()));
						}
					}
				}
			} else {
				// Another comparator than "between" has been chosen.
				if (this.dateFrom == null) {
					// no date given, but a comparator (other than "between") 
					// is set -> create error message
					form = form.withError("dateFrom", "error.invalid");
					filter.setFromDate(null);
				} else {
					filter.setFromDate(
							new java.sql.Date(dateFrom.getTime()));
				}
				// Comparators other than BETWEEN use only fromDate, so any end date is dropped.
				filter.setToDate(null);
			}
		}
		
		if (this.type != null) {
			filter.setType(this.type);
		} else {
			filter.setType(null);
		}
		return form;
	}
}
