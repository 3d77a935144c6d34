/** Stand-in for the maker's banking library: the stored booking filter of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_booking_filter")
public class CmBookingFilter {

    @Id private Integer id;
    private boolean filterActive;
    private Date bookingDateFrom;
    private Date bookingDateTo;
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

    private Integer bookingDateComparator;

    public void setBookingDateComparator(FilterComparator.Date comparator) {
        this.bookingDateComparator = comparator == null ? null : comparator.ordinal();
    }

    public CmBookingFilter() {
    }

    public CmBookingFilter(User user) {
        this.user = user;
    }

    /** Criteria for bookings; null if the filter is off. */
    public Expression getExpression() {
        if (!filterActive) {
            return null;
        }
        FilterComparator.Date c = bookingDateComparator == null ? null : FilterComparator.Date.values()[bookingDateComparator];
        return rangeExpr("bookingDate", bookingDateFrom, bookingDateTo, c);
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public void setFilterActive(boolean v0) {
        this.filterActive = v0;
    }

    public void setBookingDateFrom(Date v0) {
        this.bookingDateFrom = v0;
    }

    public void setBookingDateTo(Date v0) {
        this.bookingDateTo = v0;
    }

    public static CmBookingFilter getFilter(User p0) {
        CmBookingFilter f = DB.find(CmBookingFilter.class).where().eq("user", p0).setMaxRows(1).findOne();
        if (f == null) {
            f = new CmBookingFilter();
            f.user = p0;
        }
        return f;
    }

    public void save() {
        DB.save(this);
    }

    public Date getBookingDateFrom() {
        return bookingDateFrom;
    }

    public Date getBookingDateTo() {
        return bookingDateTo;
    }

    public FilterComparator.Date getBookingDateComparator() {
        return bookingDateComparator == null ? null : FilterComparator.Date.values()[bookingDateComparator];
    }
}
