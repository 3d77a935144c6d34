package models.cm;

import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.StatementsPeriodProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;

/**
 * Form for exporting the statements of the selected accounts from the account overview: all of them
 * (exportradio "all") or those of a period (exportradio "timerange"), as a conversion (CSV), as PDF
 * ({@link CmUtils#PDF_EXPORT}) or as their original files (empty format).
 */
@Constraints.Validate
public class CmExportForm implements StatementsPeriodProvider, Constraints.Validatable<List<ValidationError>> {

	public String exportradio;
	@Constraints.Required
	public Date fromDate;
	@Constraints.Required
	public Date toDate;
	/** The chosen format: the id of a conversion, {@link CmUtils#PDF_EXPORT} or empty. */
	public String exportConverter;
	/** Comma-separated ids of the accounts to export. */
	public String exportIds;

	/**
	 * Play needs this no-argument constructor to bind the form.
	 */
	public CmExportForm() {
	}

	/**
	 * A period that ends before it starts is refused. The dates only count for a period export; the
	 * caller ignores date errors when all is exported.
	 */
	@Override
	public List<ValidationError> validate() {
		List<ValidationError> errors = new ArrayList<>();
		if (fromDate != null && toDate != null && toDate.before(fromDate)) {
			errors.add(new ValidationError("toDate", "error.invalid"));
		}
		return errors.isEmpty() ? null : errors;
	}

	public boolean isExportAll() {
		return "all".equals(exportradio);
	}

	/**
	 * The chosen conversion if the user may use it, else null.
	 */
	public Conversion getConversion(User user) {
		return CmUtils.findConversion(exportConverter, user);
	}

	public boolean isPdfExport() {
		return CmUtils.PDF_EXPORT.equalsIgnoreCase(exportConverter);
	}

	/** The first day of the period; null when all is exported. */
	@Override
	public java.sql.Date getStatementsPeriodStartDate() {
		return isExportAll() || fromDate == null ? null : new java.sql.Date(fromDate.getTime());
	}

	/** The last day of the period; null when all is exported. */
	@Override
	public java.sql.Date getStatementsPeriodEndDate() {
		return isExportAll() || toDate == null ? null : new java.sql.Date(toDate.getTime());
	}
}
