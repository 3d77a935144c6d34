package models;

import de.businesslogics.banking.database.vo.CmBookingFilter;
import de.businesslogics.banking.database.vo.FilterComparator;

import java.util.Date;

/**
 * Form for the booking filter of the bookings and DTI views: the booking date range. The date
 * comparator travels as an index of {@link FilterComparator.Date}; null means unset.
 */
public class BookingFilterForm {

	public Integer bookingDateComparator;
	public Date bookingDateFrom;
	public Date bookingDateTo;

	/**
	 * Play needs this no-argument constructor to bind the form.
	 */
	public BookingFilterForm() {
	}

	/**
	 * A form showing the stored filter settings.
	 *
	 * @param filter The filter that will be shown to the user.
	 * @return The form values.
	 */
	public static BookingFilterForm getData(CmBookingFilter filter) {
		BookingFilterForm data = new BookingFilterForm();
		if (filter != null) {
			FilterComparator.Date comparator = filter.getBookingDateComparator();
			data.bookingDateComparator = comparator == null ? null : comparator.ordinal();
			data.bookingDateFrom = filter.getBookingDateFrom();
			data.bookingDateTo = filter.getBookingDateTo();
		}
		return data;
	}

	/**
	 * Writes the form values into the filter and saves it. Dates are kept only with a valid
	 * comparator; comparators other than BETWEEN use only the from date.
	 *
	 * @param filter The filter to update.
	 */
	public void saveData(CmBookingFilter filter) {
		FilterComparator.Date comparator = null;
		if (bookingDateComparator != null && bookingDateComparator >= 0
				&& bookingDateComparator < FilterComparator.Date.values().length) {
			comparator = FilterComparator.Date.values()[bookingDateComparator];
		}
		filter.setBookingDateComparator(comparator);
		if (comparator == null) {
			filter.setBookingDateFrom(null);
			filter.setBookingDateTo(null);
		} else {
			filter.setBookingDateFrom(toSqlDate(bookingDateFrom));
			filter.setBookingDateTo(comparator == FilterComparator.Date.BETWEEN ? toSqlDate(bookingDateTo) : null);
		}
		filter.save();
	}

	// The filter stores java.sql.Date, as Bookings does when it sets a statement period.
	private static Date toSqlDate(Date date) {
		return date == null ? null : new java.sql.Date(date.getTime());
	}
}
