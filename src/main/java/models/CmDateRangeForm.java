package models;

import java.util.Date;

/**
 * Form for a date range chosen for a set of accounts, used when printing bookings or running
 * exports. The radio values are "all" or "timerange"; only with "timerange" the dates apply.
 */
public class CmDateRangeForm {

	public Date fromDate;
	public Date toDate;
	/** Comma-separated ids of the selected accounts. */
	public String accountIds;
	public String printradio;
	public String runexportsradio;

}
