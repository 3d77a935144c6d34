/** Stand-in for the maker's banking library: the stored fetch schedule list filter of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import static de.businesslogics.banking.database.vo.FilterExpressions.*;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_fetch_schedule_filter")
public class FetchScheduleFilter {

    @Id private Integer id;
    private boolean scheduleActive;
    @ManyToOne private User user;
    @ManyToOne private BankSettings bank;
    private String schedulerTypeClassName;
    @Enumerated(EnumType.STRING) @Column(name = "interval_") private Scheduler.Interval interval;
    private String fetcher;
    private Date fromDate;
    private Date toDate;


    private Integer dateComparatorIndex;

    public FilterComparator.Date getDateComparator() {
        return byIndex(FilterComparator.Date.values(), dateComparatorIndex);
    }

    /** The stored date comparator's index; -1 for none. */
    public Integer getDateComparatorIndex() {
        return dateComparatorIndex == null ? -1 : dateComparatorIndex;
    }

    public void setDateComparator(FilterComparator.Date comparator) {
        this.dateComparatorIndex = comparator == null ? null : comparator.ordinal();
    }

    public void setDateComparatorIndex(Integer index) {
        this.dateComparatorIndex = index;
    }

    private Integer fetcherComparator;

    public FilterComparator.Text getFetcherComparator() {
        return byIndex(FilterComparator.Text.values(), fetcherComparator);
    }

    public void setFetcherComparator(Integer comparator) {
        this.fetcherComparator = comparator;
    }

    /** True if the filter sets no criteria. */
    public boolean isEmpty() {
        return criteria() == null;
    }

    /** Criteria for the list of fetch schedulers; null if the filter is off or sets nothing. */
    public Expression getExpression() {
        return scheduleActive ? criteria() : null;
    }

    private Expression criteria() {
        Expression e = null;
        if (bank != null) {
            e = and(e, Expr.eq("bank", bank));
        }
        if (schedulerTypeClassName != null && !schedulerTypeClassName.isEmpty()) {
            e = and(e, Expr.eq("orderOrFileType", schedulerTypeClassName));
        }
        if (interval != null) {
            e = and(e, Expr.eq("interval", interval));
        }
        if (fetcher != null && !fetcher.isBlank()) {
            e = and(e, textExpr("loginUser.name", fetcher, getFetcherComparator()));
        }
        return and(e, rangeExpr("lastFetch", fromDate, toDate, getDateComparator()));
    }

    public boolean isScheduleActive() {
        return scheduleActive;
    }

    public void setScheduleActive(boolean v0) {
        this.scheduleActive = v0;
    }

    public User getUser() {
        return user;
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public String getSchedulerTypeClassName() {
        return schedulerTypeClassName;
    }

    public void setSchedulerTypeClassName(String v0) {
        this.schedulerTypeClassName = v0;
    }

    public Scheduler.Interval getInterval() {
        return interval;
    }

    public void setInterval(Scheduler.Interval v0) {
        this.interval = v0;
    }

    public String getFetcher() {
        return fetcher;
    }

    public void setFetcher(String v0) {
        this.fetcher = v0;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date v0) {
        this.fromDate = v0;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date v0) {
        this.toDate = v0;
    }

    public static FetchScheduleFilter getFilter(User p0) {
        FetchScheduleFilter f = DB.find(FetchScheduleFilter.class).where().eq("user", p0).setMaxRows(1).findOne();
        if (f == null) {
            f = new FetchScheduleFilter();
            f.user = p0;
        }
        return f;
    }

    public void save() {
        DB.save(this);
    }
}
