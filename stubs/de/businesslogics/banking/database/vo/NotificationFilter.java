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
    @ManyToOne private User user;

    /** The user's filter; a new, inactive one if he has none yet. */
    public static NotificationFilter getFilter(User user) {
        NotificationFilter f = DB.find(NotificationFilter.class).where().eq("user", user).setMaxRows(1).findOne();
        if (f == null) {
            f = new NotificationFilter();
            f.user = user;
        }
        return f;
    }

    /** Criteria for the notifications (bank, order type, fetch time); null if the filter is off. */
    public io.ebean.Expression getExpression() {
        if (!notificationActive) {
            return null;
        }
        io.ebean.Expression e = bank == null ? null : io.ebean.Expr.eq("bank", bank);
        if (orderType != null && !orderType.isBlank()) {
            e = and(e, textExpr("orderType", orderType, getOrderTypeComparator()));
        }
        return and(e, rangeExpr("fetched", fromDate, toDate, getDateComparator()));
    }

    public void save() {
        DB.save(this);
    }

    public void setNotificationActive(boolean active) {
        this.notificationActive = active;
    }

    public void setBank(BankSettings bank) {
        this.bank = bank;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setOrderTypeComparator(Integer index) {
        this.orderTypeComparator = index;
    }

    public void setDateComparatorIndex(Integer index) {
        this.dateComparatorIndex = index;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Integer getOrderTypeComparatorIndex() {
        return orderTypeComparator;
    }

    public Integer getDateComparatorIndex() {
        return dateComparatorIndex;
    }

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
