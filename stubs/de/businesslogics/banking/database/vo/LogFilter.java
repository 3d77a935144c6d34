/** Stand-in for the maker's banking library: the stored log list filter of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import static de.businesslogics.banking.database.vo.FilterExpressions.*;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.time.ZoneId;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_log_filter")
public class LogFilter {

    @Id private Integer id;
    private String type;
    private Integer accountId;
    @Enumerated(EnumType.STRING) private FilterComparator.Date dateCompator;
    private Date fromDate;
    private Date toDate;
    private Integer filterUserId;
    private boolean active;
    @ManyToOne private User user;


    /** Criteria for the log list; null if the filter is off. */
    public Expression getExpression() {
        if (!active) {
            return null;
        }
        Expression e = null;
        if (type != null && !type.isEmpty()) {
            e = and(e, Expr.eq("messageName", type));
        }
        if (filterUserId != null) {
            e = and(e, Expr.eq("actor.id", filterUserId));
        }
        if (accountId != null) {
            e = and(e, Expr.eq("account.id", accountId));
        }
        // the to date is a day: the range takes in all of it
        Date to = toDate == null ? null : new Date(toDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);
        return and(e, rangeExpr("logTime", fromDate, to, dateCompator));
    }

    public String getType() {
        return type;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public FilterComparator.Date getDateCompator() {
        return dateCompator;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Integer getFilterUserId() {
        return filterUserId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean v0) {
        this.active = v0;
    }

    public static LogFilter getFilter(User p0) {
        LogFilter f = DB.find(LogFilter.class).where().eq("user", p0).setMaxRows(1).findOne();
        if (f == null) {
            f = new LogFilter();
            f.user = p0;
        }
        return f;
    }

    public void save() {
        DB.save(this);
    }

    public void setType(String v0) {
        this.type = v0;
    }

    public void setAccountId(Integer v0) {
        this.accountId = v0;
    }

    public void setDateCompator(FilterComparator.Date v0) {
        this.dateCompator = v0;
    }

    public void setFromDate(Date v0) {
        this.fromDate = v0;
    }

    public void setToDate(Date v0) {
        this.toDate = v0;
    }

    public void setFilterUserId(Integer v0) {
        this.filterUserId = v0;
    }
}
