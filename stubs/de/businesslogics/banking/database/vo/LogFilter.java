/** Stand-in for the maker's banking library: the stored log list filter of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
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


    private static Expression textExpr(String property, String value, FilterComparator.Text comparator) {
        String v = value.trim();
        if (comparator == null) {
            comparator = FilterComparator.Text.CONTAINS;
        }
        switch (comparator) {
            case STARTS_WITH:
                return Expr.istartsWith(property, v);
            case ENDS_WITH:
                return Expr.iendsWith(property, v);
            case CONTAINS_NOT:
                return Expr.or(Expr.isNull(property), Expr.not(Expr.icontains(property, v)));
            default:
                return Expr.icontains(property, v);
        }
    }

    private static Expression rangeExpr(String property, Object from, Object to, Enum<?> comparator) {
        String c = comparator == null ? "BETWEEN" : comparator.name();
        if ("GREATER".equals(c) && from != null) {
            return Expr.ge(property, from);
        }
        if ("LESS".equals(c) && (to != null || from != null)) {
            return Expr.le(property, to != null ? to : from);
        }
        if (from != null && to != null) {
            return Expr.between(property, from, to);
        }
        if (from != null) {
            return Expr.ge(property, from);
        }
        return to != null ? Expr.le(property, to) : null;
    }

    private static Expression and(Expression a, Expression b) {
        return a == null ? b : b == null ? a : Expr.and(a, b);
    }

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
            e = and(e, Expr.icontains("parameters", String.valueOf(accountId)));
        }
        return and(e, rangeExpr("logTime", fromDate, toDate, dateCompator));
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
