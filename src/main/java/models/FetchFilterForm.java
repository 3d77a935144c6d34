package models;

import java.util.Date;

/**
 * Form for the list filter of fetched files: bank, order type, fetching user and date.
 * Comparators travel as indexes; null means unset.
 */
public class FetchFilterForm {

	public Integer bank;
	public Integer orderTypeComparator;
	public String orderType;
	public Integer fetcherComparator;
	public String fetcher;
	public Integer dateComparator;
	public Date dateFrom;
	public Date dateTo;

}
