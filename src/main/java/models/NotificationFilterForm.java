package models;

import java.util.Date;

/**
 * Form for the notification list filter: bank, order type and creation date. Comparators travel
 * as indexes; null means unset.
 */
public class NotificationFilterForm {

	public Integer bank;
	public Integer orderTypeComparator;
	public String orderType;
	public Integer dateComparator;
	public Date dateFrom;
	public Date dateTo;

}
