package models.cm;

import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.User;

/**
 * Form for exporting bookings or statements from the booking views. The format is a conversion
 * (CSV), {@link CmUtils#PDF_EXPORT} or, for statements, empty for their original files.
 */
public class BookingExportForm {

	/** The chosen format: the id of a conversion, {@link CmUtils#PDF_EXPORT} or empty. */
	public String exportConverter;
	/** Comma-separated ids of the bookings (or statements) to export; empty for all shown. */
	public String exportIds;
	/** The id of the account of the statement to export. */
	public String accountId;
	/** The id of the page of the statement to export, if only the page is meant. */
	public String cmPageId;
	/** Whether the bookings are the single bookings of transaction files (DTI view). */
	public boolean dti;
	/** The collective booking whose single bookings the DTI view shows, or null. */
	public Integer bookingId;

	/**
	 * Play needs this no-argument constructor to bind the form.
	 */
	public BookingExportForm() {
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

	public boolean isDTI() {
		return dti;
	}

	public Integer getBookingId() {
		return bookingId;
	}
}
