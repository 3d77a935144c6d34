/** Stand-in for the maker's banking library: the stored fetched files list filter of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import static de.businesslogics.banking.database.vo.FilterExpressions.*;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_fetch_filter")
public class FetchFilter {

    @Id private Integer id;
    private boolean fetchActive;
    @ManyToOne private User user;
    @ManyToOne private BankSettings bank;
    private String orderType;
    private Integer orderTypeComparator;
    private String fetcher;
    private Integer fetcherComparator;
    private Integer dateComparatorIndex;
    private Date fromDate;
    private Date toDate;

    /** The user's filter; a new, inactive one if he has none yet. */
    public static FetchFilter getFilter(User user) {
        FetchFilter f = DB.find(FetchFilter.class).where().eq("user", user).setMaxRows(1).findOne();
        if (f == null) {
            f = new FetchFilter();
            f.user = user;
        }
        return f;
    }

    /** Criteria for the fetches (bank, order type, fetching user's name, fetch time); null if the filter is off. */
    public Expression getExpression() {
        if (!fetchActive) {
            return null;
        }
        Expression e = bank == null ? null : Expr.eq("bankUser.bank", bank);
        if (orderType != null && !orderType.isBlank()) {
            e = and(e, textExpr("orderType", orderType, getOrderTypeComparator()));
        }
        if (fetcher != null && !fetcher.isBlank()) {
            e = and(e, textExpr("bankUser.user.name", fetcher, getFetcherComparator()));
        }
        return and(e, rangeExpr("fetchTime", fromDate, toDate, getDateComparator()));
    }

    public void save() {
        DB.save(this);
    }

    public boolean isFetchActive() {
        return fetchActive;
    }

    public void setFetchActive(boolean active) {
        this.fetchActive = active;
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings bank) {
        this.bank = bank;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public FilterComparator.Text getOrderTypeComparator() {
        return byIndex(FilterComparator.Text.values(), orderTypeComparator);
    }

    public Integer getOrderTypeComparatorIndex() {
        return orderTypeComparator;
    }

    public void setOrderTypeComparator(Integer index) {
        this.orderTypeComparator = index;
    }

    public String getFetcher() {
        return fetcher;
    }

    public void setFetcher(String fetcher) {
        this.fetcher = fetcher;
    }

    public FilterComparator.Text getFetcherComparator() {
        return byIndex(FilterComparator.Text.values(), fetcherComparator);
    }

    public Integer getFetcherComparatorIndex() {
        return fetcherComparator;
    }

    public void setFetcherComparator(Integer index) {
        this.fetcherComparator = index;
    }

    public FilterComparator.Date getDateComparator() {
        return byIndex(FilterComparator.Date.values(), dateComparatorIndex);
    }

    public Integer getDateComparatorIndex() {
        return dateComparatorIndex;
    }

    public void setDateComparatorIndex(Integer index) {
        this.dateComparatorIndex = index;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }
}
