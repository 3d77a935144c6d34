/** Stand-in for the maker's banking library: the stored payment list filters of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import static de.businesslogics.banking.database.vo.FilterExpressions.*;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_payment_filter")
public class PaymentFilter {

    public enum State {
        
    }

    @Id private Integer id;
    private boolean openPaymentsFilterActive;
    private Integer accountId;
    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    private String text;
    private BigDecimal amountFrom;
    private BigDecimal amountTo;
    private Date fromExecutionDate;
    private Date toExecutionDate;
    private Integer filterUserId;
    private Integer lockingUserId;
    private Integer submittingUserId;
    @Enumerated(EnumType.STRING) private PaymentFilter.State state;
    private boolean paymentsTemplateFilterActive;
    private boolean signedPaymentsFilterActive;
    private boolean periodicPaymentsFilterActive;
    @ManyToOne private User user;


    private Integer textComparator;

    public FilterComparator.Text getTextComparator() {
        return byIndex(FilterComparator.Text.values(), textComparator);
    }

    public int getTextComparatorId() {
        return textComparator == null ? 0 : textComparator;
    }

    public void setTextComparator(Integer comparator) {
        this.textComparator = comparator;
    }

    private Integer amountComparator;

    public FilterComparator.Amount getAmountComparator() {
        return byIndex(FilterComparator.Amount.values(), amountComparator);
    }

    public int getAmountComparatorId() {
        return amountComparator == null ? 0 : amountComparator;
    }

    public void setAmountComparator(Integer comparator) {
        this.amountComparator = comparator;
    }

    private Integer executionDateCompator;

    public FilterComparator.Date getExecutionDateCompator() {
        return byIndex(FilterComparator.Date.values(), executionDateCompator);
    }

    public int getExecutionDateCompatorId() {
        return executionDateCompator == null ? 0 : executionDateCompator;
    }

    public void setExecutionDateCompator(Integer comparator) {
        this.executionDateCompator = comparator;
    }

    public void setExecutionDateCompator(FilterComparator.Date comparator) {
        this.executionDateCompator = comparator == null ? null : comparator.ordinal();
    }

    private Integer pmtTypeComparator;

    public FilterComparator.PaymentType getPmtTypeComparator() {
        return byIndex(FilterComparator.PaymentType.values(), pmtTypeComparator);
    }

    public void setPmtTypeComparator(Integer comparator) {
        this.pmtTypeComparator = comparator;
    }

    /** Clears all criteria. */
    public void reset() {
        accountId = null;
        pmtType = null;
        pmtTypeComparator = null;
        text = null;
        textComparator = null;
        amountFrom = null;
        amountTo = null;
        amountComparator = null;
        fromExecutionDate = null;
        toExecutionDate = null;
        executionDateCompator = null;
        filterUserId = null;
        lockingUserId = null;
        submittingUserId = null;
        state = null;
        openPaymentsFilterActive = false;
        signedPaymentsFilterActive = false;
        periodicPaymentsFilterActive = false;
        paymentsTemplateFilterActive = false;
        DB.save(this);
    }

    /** The criteria common to all payment lists; null if there are none. */
    private Expression common(String textProperty) {
        Expression e = null;
        if (accountId != null) {
            e = and(e, Expr.eq("account.id", accountId));
        }
        if (pmtType != null) {
            e = and(e, getPmtTypeComparator() == FilterComparator.PaymentType.NOT_EQUAL
                    ? Expr.ne("pmtType", pmtType) : Expr.eq("pmtType", pmtType));
        }
        if (text != null && !text.isBlank()) {
            e = and(e, textExpr(textProperty, text, getTextComparator()));
        }
        e = and(e, rangeExpr("amount", amountFrom, amountTo, getAmountComparator()));
        return e;
    }

    private Expression withDates(Expression e, String dateProperty) {
        return and(e, rangeExpr(dateProperty, fromExecutionDate, toExecutionDate, getExecutionDateCompator()));
    }

    public Expression getOpenExpression() {
        if (!openPaymentsFilterActive) {
            return null;
        }
        Expression e = withDates(common("recipient"), "executionDate");
        if (lockingUserId != null) {
            e = and(e, Expr.eq("lockingUser.id", lockingUserId));
        }
        if (filterUserId != null) {
            e = and(e, Expr.eq("lastChangedBy.id", filterUserId));
        }
        return e;
    }

    public Expression getPeriodicExpression() {
        if (!periodicPaymentsFilterActive) {
            return null;
        }
        Expression e = withDates(common("recipient"), "nextExecutionDate");
        if (filterUserId != null) {
            e = and(e, Expr.eq("lastChangedBy.id", filterUserId));
        }
        return e;
    }

    public Expression getTemplateExpression() {
        return paymentsTemplateFilterActive ? common("name") : null;
    }

    /** Criteria for signed payments; without {@code includeSalaries} salary payments are left out. */
    public Expression getSignedExpression(boolean includeSalaries) {
        Expression e = signedPaymentsFilterActive ? withDates(common("recipient"), "executionDate") : null;
        if (signedPaymentsFilterActive && submittingUserId != null) {
            e = and(e, Expr.eq("send.sendingUser.id", submittingUserId));
        }
        if (!includeSalaries) {
            e = and(e, Expr.or(Expr.isNull("salaryPayment"), Expr.eq("salaryPayment", false)));
        }
        return e;
    }

    public boolean isOpenPaymentsFilterActive() {
        return openPaymentsFilterActive;
    }

    public void setOpenPaymentsFilterActive(boolean v0) {
        this.openPaymentsFilterActive = v0;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer v0) {
        this.accountId = v0;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public void setPmtType(PaymentTransferType.PmtType v0) {
        this.pmtType = v0;
    }

    public String getText() {
        return text;
    }

    public void setText(String v0) {
        this.text = v0;
    }

    public BigDecimal getAmountFrom() {
        return amountFrom;
    }

    public void setAmountFrom(BigDecimal v0) {
        this.amountFrom = v0;
    }

    public BigDecimal getAmountTo() {
        return amountTo;
    }

    public void setAmountTo(BigDecimal v0) {
        this.amountTo = v0;
    }

    public Date getFromExecutionDate() {
        return fromExecutionDate;
    }

    public void setFromExecutionDate(Date v0) {
        this.fromExecutionDate = v0;
    }

    public Date getToExecutionDate() {
        return toExecutionDate;
    }

    public void setToExecutionDate(Date v0) {
        this.toExecutionDate = v0;
    }

    public Integer getFilterUserId() {
        return filterUserId;
    }

    public void setFilterUserId(Integer v0) {
        this.filterUserId = v0;
    }

    public Integer getLockingUserId() {
        return lockingUserId;
    }

    public void setLockingUserId(Integer v0) {
        this.lockingUserId = v0;
    }

    public Integer getSubmittingUserId() {
        return submittingUserId;
    }

    public void setSubmittingUserId(Integer v0) {
        this.submittingUserId = v0;
    }

    public PaymentFilter.State getState() {
        return state;
    }

    public void setState(PaymentFilter.State v0) {
        this.state = v0;
    }

    public boolean isPaymentsTemplateFilterActive() {
        return paymentsTemplateFilterActive;
    }

    public void setPaymentsTemplateFilterActive(boolean v0) {
        this.paymentsTemplateFilterActive = v0;
    }

    public boolean isSignedPaymentsFilterActive() {
        return signedPaymentsFilterActive;
    }

    public void setSignedPaymentsFilterActive(boolean v0) {
        this.signedPaymentsFilterActive = v0;
    }

    public boolean isPeriodicPaymentsFilterActive() {
        return periodicPaymentsFilterActive;
    }

    public void setPeriodicPaymentsFilterActive(boolean v0) {
        this.periodicPaymentsFilterActive = v0;
    }

    public static PaymentFilter getFilter(User p0) {
        PaymentFilter f = DB.find(PaymentFilter.class).where().eq("user", p0).setMaxRows(1).findOne();
        if (f == null) {
            f = new PaymentFilter();
            f.user = p0;
        }
        return f;
    }

    public void save() {
        DB.save(this);
    }
}
