package models.cm;

/**
 * Form for marking account statement data as read. Each field holds a comma-separated list of
 * ids; any of them may be empty.
 */
public class MarkAsReadForm {

	public String bookingIds;
	public String accountIds;
	public String pageIds;

}
