package models;

/**
 * Form for an automatic export of account statement data. folders and accounts hold the
 * comma-separated ids of the selected folders and accounts; selectAccounts limits the export to
 * the selected accounts.
 */
public class AutExportForm {

	public Integer tenantId;
	public String name;
	public boolean active;
	public String type;
	public String conversion;
	public String directory;
	public String pattern;
	public String folders;
	public boolean selectAccounts;
	public String accounts;

	/**
	 * Tells whether a field may be edited for the export with the given id. The tenant of an
	 * export is chosen when it is created (id null) and cannot be changed afterwards; all other
	 * fields stay editable.
	 */
	public static boolean isFieldEnabled(String fieldName, Integer id) {
		if ("tenantId".equals(fieldName)) {
			return id == null;
		}
		return true;
	}
}
