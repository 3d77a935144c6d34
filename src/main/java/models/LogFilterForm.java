package models;

import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.LogFilter;

import java.util.Date;

/**
 * Form for the log list filter: message type, acting user, account and log date. The date
 * comparator travels as an index of {@link FilterComparator.Date}; null means unset.
 */
public class LogFilterForm {

	public String type;
	public Integer filterUser;
	public Integer account;
	public Integer dateComparator;
	public Date dateFrom;
	public Date dateTo;

	/**
	 * Play needs this no-argument constructor to bind the form.
	 */
	public LogFilterForm() {
	}

	/**
	 * Initialises the form with the stored filter settings.
	 *
	 * @param filter The filter that will be shown to the user.
	 */
	public LogFilterForm(LogFilter filter) {
		if (filter == null) {
			return;
		}
		this.type = filter.getType();
		this.filterUser = filter.getFilterUserId();
		this.account = filter.getAccountId();
		this.dateComparator = filter.getDateCompator() == null ? null : filter.getDateCompator().ordinal();
		this.dateFrom = filter.getFromDate();
		this.dateTo = filter.getToDate();
	}

	/**
	 * Writes the form values into the filter and saves it. Empty selections (blank type,
	 * negative or missing ids) are stored as null. Dates are kept only with a valid comparator;
	 * comparators other than BETWEEN use only the from date.
	 *
	 * @param filter The filter to update.
	 */
	public void saveData(LogFilter filter) {
		filter.setType((type == null || type.isBlank()) ? null : type);
		filter.setFilterUserId((filterUser == null || filterUser < 0) ? null : filterUser);
		filter.setAccountId((account == null || account < 0) ? null : account);

		FilterComparator.Date comparator = null;
		if (dateComparator != null && dateComparator >= 0 && dateComparator < FilterComparator.Date.values().length) {
			comparator = FilterComparator.Date.values()[dateComparator];
		}
		if (comparator == null) {
			filter.setDateCompator(null);
			filter.setFromDate(null);
			filter.setToDate(null);
		} else {
			filter.setDateCompator(comparator);
			filter.setFromDate(dateFrom);
			filter.setToDate(comparator == FilterComparator.Date.BETWEEN ? dateTo : null);
		}
		filter.save();
	}
}
