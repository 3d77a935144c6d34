/** Stand-in for the maker's banking library: the stored booking filter of a user, stored through Ebean. */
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
@javax.persistence.Table(name = "app_cm_booking_filter")
public class CmBookingFilter {

    @Id private Integer id;
    private boolean filterActive;
    private Date bookingDateFrom;
    private Date bookingDateTo;
    @ManyToOne private User user;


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
