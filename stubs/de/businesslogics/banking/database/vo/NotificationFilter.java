/** Stand-in for the maker's banking library: the stored notification list filter, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import static de.businesslogics.banking.database.vo.FilterExpressions.*;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_notification_filter")
public class NotificationFilter {

    @Id private Integer id;
    private boolean notificationActive;
    @ManyToOne private BankSettings bank;
    private String orderType;
    private Integer orderTypeComparator;
    private Integer dateComparatorIndex;
    private Date fromDate;
    private Date toDate;

    public BankSettings getBank() {
        return bank;
    }

    public String getOrderType() {
        return orderType;
    }

    public FilterComparator.Text getOrderTypeComparator() {
        return byIndex(FilterComparator.Text.values(), orderTypeComparator);
    }

    public FilterComparator.Date getDateComparator() {
        return byIndex(FilterComparator.Date.values(), dateComparatorIndex);
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public boolean isNotificationActive() {
        return notificationActive;
    }
}
