/*
 * Carries a payment filter between the screen form and a stored PaymentFilter. The PaymentFilter
 * constructor copies a filter's values into the public fields, turning enums into names and the
 * payment-type comparator into its ordinal. The saveData variants write the fields back under a
 * mode (open, signed, periodic or template) that decides which criteria apply. They then save the
 * filter, or reset it when no criterion was given.
 */
package models;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.User;

import java.math.BigDecimal;
import java.util.Date;

public class PaymentFilterForm {
	public Integer account;
	public String text;
	public int textComparator;
	public BigDecimal amountFrom;
	public BigDecimal amountTo;
	public BigDecimal amountSingle;
	public int amountComparator;
	public Date executionDateFrom;
	public Date executionDateTo;
	public Date executionDateSingle;
	public int executionDateComparator; 
	public Integer filterUser;
	public Integer lockingUser;
	public Integer submittingUser;
	public String filterPmtType;
	public Integer filterPmtTypeComparator;
	PaymentTransferType.PmtType pmtType;
	public String filterState;
	PaymentFilter.State state;
	
	public PaymentFilterForm() {
	}
	
	/**
	 * A null filter leaves every field at its default. The single amount and single execution date
	 * are both seeded from the "from" values, so either kind of input shows the stored lower
	 * bound.
	 */
	public PaymentFilterForm(PaymentFilter filter) {
		if (filter != null) {
			account = filter.getAccountId();
			if(filter.getPmtTypeComparator() != null) {
				// The ordinal goes back into setPmtTypeComparator by saveData, so reordering that
				// enum changes what stored ordinals mean.
				filterPmtTypeComparator = filter.getPmtTypeComparator().ordinal();
			}
			if (filter.getPmtType() != null) {
				filterPmtType = filter.getPmtType().name();
			}
			
			text = filter.getText();
			textComparator = filter.getTextComparatorId();

			amountFrom = filter.getAmountFrom();
			amountTo = filter.getAmountTo();
			amountSingle = filter.getAmountFrom();
			amountComparator = filter.getAmountComparatorId();

			executionDateFrom = filter.getFromExecutionDate();
			executionDateTo = filter.getToExecutionDate();
			executionDateSingle = filter.getFromExecutionDate();
			executionDateComparator = filter.getExecutionDateCompatorId();
			
			filterUser = filter.getFilterUserId();
			lockingUser = filter.getLockingUserId();
			submittingUser = filter.getSubmittingUserId();
			if (filter.getState() != null) {
				filterState = filter.getState().name();
			}
		}
	}

	/**
	 * Each wrapper sets at most one of signed, periodic or template. Open is the case where all
	 * three are false.
	 */
	public void saveDataPeriodic(User user, PaymentFilter filter) {
		saveData(user, filter, false, true, false);
	} 
	
	public void saveDataTemplate(User user, PaymentFilter filter) {
		saveData(user, filter, false, false, true);
	}

	public void saveDataOpen(User user, PaymentFilter filter) {
		saveData(user, filter, false, false, false);
	}
	
	public void saveDataSigned(User user, PaymentFilter filter) {
		saveData(user, filter, true, false, false);
	}

	/**
	 * The empty flag records whether any criterion was entered. Comparators never clear it, and
	 * fields this mode skips keep whatever the filter already held.
	 */
	private void saveData(User user, PaymentFilter filter, boolean signed, boolean periodic, boolean template) {
		boolean open = !signed && !template && !periodic; 
		
		// Submitting an account id already counts as a criterion, even when the lookup below
		// rejects it and the filter's account is cleared.
		boolean empty = (account == null);
		if((account != null) && (Account.findAccountByIdAndUser(account, user) != null)) {
			filter.setAccountId(account);
		} else {
			filter.setAccountId(null);
		}

		if(filterPmtTypeComparator != null) {
			filter.setPmtTypeComparator(filterPmtTypeComparator);
		} else {
			filter.setPmtTypeComparator(0);
		}

		if ((filterPmtType != null) && (!filterPmtType.isEmpty())) {
			// valueOf throws IllegalArgumentException for an unknown name, after the account and
			// comparator above have already been written to the filter.
			pmtType = PaymentTransferType.PmtType.valueOf(filterPmtType);
			filter.setPmtType(pmtType);
			empty = false;
		} else {
			filter.setPmtType(null);
		}
		
		if ((filterState != null) && (!filterState.isEmpty())) {
			state = PaymentFilter.State.valueOf(filterState);
			filter.setState(state);
			empty = false;
		} else {
			filter.setState(null);
		}
		
		filter.setText(text);
		// An empty text string is still written but does not count as a criterion.
		if((text != null) && (text.length() > 0)) {
			empty = false;
		} 
		filter.setTextComparator(textComparator);

		// If amountSingle is set, amountFrom is ignored...
		if(amountSingle == null) {
			filter.setAmountFrom(amountFrom);
			if(amountFrom != null) {
				empty = false;
			}
		} else {
			filter.setAmountFrom(amountSingle);
			if(amountSingle != null) {
				empty = false;
			}
		}
		filter.setAmountTo(amountTo);
		if(amountTo != null) {
			empty = false;
		}

		filter.setAmountComparator(amountComparator);
		// Periodic and template filters carry no execution dates.
		if (!periodic && !template) {
			// executionDateSingle is only used if executionDateFrom is not set...
			if (executionDateFrom != null) {
				// The date is rebuilt from its millisecond value as a java.sql.Date.
				filter.setFromExecutionDate(new java.sql.Date(executionDateFrom.getTime()));
				empty = false;
			} else if (executionDateSingle != null) {
				filter.setFromExecutionDate(new java.sql.Date(executionDateSingle.getTime()));
				empty = false;
			} else { 
				filter.setFromExecutionDate(null);
			}
			if (executionDateTo != null) {
				filter.setToExecutionDate(new java.sql.Date(executionDateTo.getTime()));
				empty = false;
			} else {
				filter.setToExecutionDate(null);
			}
			filter.setExecutionDateCompator(executionDateComparator);
		}
		// The filter user applies to every mode except template. The locking user applies only to
		// open filters, and the submitting user only to signed ones.
		if (open || periodic || signed) {
			if(filterUser != null) {
				filter.setFilterUserId(filterUser);
				empty = false;
			} else {
				filter.setFilterUserId(null);
			} 	
		}
		if (open) {
			if(lockingUser != null) {
				filter.setLockingUserId(lockingUser);
				empty = false;
			} else {
				filter.setLockingUserId(null);
			}	
		}
		if (signed) {
			if (submittingUser != null) {
				filter.setSubmittingUserId(submittingUser);
				empty = false;
			} else {
				filter.setSubmittingUserId(null);
			}	
		}
		// With nothing entered, e.g. only comparators changed, the filter is reset instead of
		// saved.
		if (empty) {
			filter.reset();
		} else {
			filter.save();
		}
	}	
}
