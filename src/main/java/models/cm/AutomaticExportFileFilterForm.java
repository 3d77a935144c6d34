/*
 * Carries the fields of an export file filter, meaning the automatic export, a file-name match and
 * a date condition, between a web form and an ExportFileFilter. The constructor fills the form
 * from a stored filter, and validate writes the bound values back into the filter. Along the way
 * validate rewrites incomplete date ranges and returns the form with any errors added.
 */
package models.cm;

import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.ExportFileFilter;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.User;

import java.util.Date;

import play.data.Form;

public final class AutomaticExportFileFilterForm {
	public Integer automaticExport;
	public Integer fileNameComparator;
	public String fileName;
	public Integer dateComparator;
	public Date dateFrom;
	public Date dateTo;

	public AutomaticExportFileFilterForm() {
	}

	public AutomaticExportFileFilterForm(ExportFileFilter fetchFilter) {
		automaticExport = fetchFilter.getAutomaticExportId();
		if (fetchFilter.getFileNameComparator() != null) {
			// The comparator is carried as its enum ordinal, and stays null when the filter has
			// none.
			fileNameComparator = fetchFilter.getFileNameComparator().ordinal();
		}
		fileName = fetchFilter.getFileName();

		// Date Filter
		dateComparator = fetchFilter.getDateComparatorIndex();
		// A negative index means no date comparator, so it becomes null.
		if (dateComparator < 0) {
			dateComparator = null;
		}
		dateFrom = fetchFilter.getFromDate();
		dateTo = fetchFilter.getToDate();
	}

	public Form<AutomaticExportFileFilterForm> validate(User user, Form<AutomaticExportFileFilterForm> form, ExportFileFilter fetchFilter) {
		// The export id is applied only if the user can find that export. If it is not found, the
		// filter keeps its previous id.
		if (automaticExport != null && automaticExport >= 0) {
			AutomaticExport a = AutomaticExport.findById(automaticExport, user);
			if (a != null) {
				fetchFilter.setAutomaticExportId(automaticExport);
			}
		} else {
			fetchFilter.setAutomaticExportId(null);
		}
		fetchFilter.setFileNameComparator(fileNameComparator);
		fetchFilter.setFileName(fileName);

		// Date filter
		if (dateComparator != null && dateComparator >= 0) {
			fetchFilter.setDateComparatorIndex(dateComparator);
			// A BETWEEN range with a missing end is rewritten. With from only, it becomes GREATER
			// with the from date. With to only, it becomes LESS with the to date stored in the
			// from field. With neither date, the date filter is removed.
			if (fetchFilter.getDateComparator() == FilterComparator.Date.BETWEEN) {
				if (dateFrom == null && dateTo == null) {
					fetchFilter.setFromDate(null);
					fetchFilter.setToDate(null);
					fetchFilter.setDateComparator(null);
				} else {
					if (dateFrom == null) {
						fetchFilter.setFromDate(null);
					} else {
						fetchFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
					}

					if (dateTo == null) {
						fetchFilter.setDateComparator(FilterComparator.Date.GREATER);
						fetchFilter.setToDate(null);
					} else if (dateFrom == null) {
						fetchFilter.setDateComparator(FilterComparator.Date.LESS);
						fetchFilter.setFromDate(new java.sql.Date(dateTo.getTime()));
					} else {
						fetchFilter.setToDate(new java.sql.Date(dateTo.getTime()));
					}
				}
			} else {
				// Comparators other than BETWEEN use only the from date, so a missing from date is
				// an error and any to date is cleared.
				if (dateFrom == null) {
					form = form.withError("dateFrom", "error.invalid");
					fetchFilter.setFromDate(null);
				} else {
					fetchFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
				}
				fetchFilter.setToDate(null);
			}
		} else {
			fetchFilter.setDateComparator(null);
			fetchFilter.setFromDate(null);
			fetchFilter.setToDate(null);

			// The filter is cleared first, then dates entered without a comparator are flagged on
			// the comparator field.
			if (dateFrom != null || dateTo != null) {
				form = form.withError("dateComparator", "error.invalid");
			}
		}

		return form;
	}
}
