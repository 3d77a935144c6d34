/** Stand-in for the maker's banking library: the stored filters of the sent order lists of a user, stored through Ebean. */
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
@javax.persistence.Table(name = "app_send_filter")
public class SendFilter {

    public enum SendFilterType {
        DS_CANCELLED, DS_OVERVIEW, DS_SIGNED, SENT_FILES
    }

    public enum State {
        
    }

    @Id private Integer id;
    private boolean dsSignedActive;
    private boolean dsCancelledActive;
    @ManyToOne private User user;
    @ManyToOne private BankSettings bank;
    @ManyToOne private Account account;
    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    private String orderType;
    private String orderNumber;
    @Enumerated(EnumType.STRING) private DsOrderDetails.State dsState;
    @Enumerated(EnumType.STRING) private SendFilter.State sendState;
    private Date fromDate;
    private Date toDate;
    private BigDecimal fromAmount;
    private BigDecimal toAmount;
    private Boolean dsOverviewSigned;
    private String sender;
    private boolean sendActive;
    private boolean dsOverviewActive;


    private Integer pmtTypeComparator;

    public FilterComparator.PaymentType getPmtTypeComparator() {
        return byIndex(FilterComparator.PaymentType.values(), pmtTypeComparator);
    }

    public void setPmtTypeComparator(Integer comparator) {
        this.pmtTypeComparator = comparator;
    }

    private Integer orderTypeComparator;

    public FilterComparator.Text getOrderTypeComparator() {
        return byIndex(FilterComparator.Text.values(), orderTypeComparator);
    }

    public void setOrderTypeComparator(Integer comparator) {
        this.orderTypeComparator = comparator;
    }

    private Integer orderNumberComparator;

    public FilterComparator.Text getOrderNumberComparator() {
        return byIndex(FilterComparator.Text.values(), orderNumberComparator);
    }

    public void setOrderNumberComparator(Integer comparator) {
        this.orderNumberComparator = comparator;
    }

    private Integer orderStateComparator;

    public FilterComparator.SendState getOrderStateComparator() {
        return byIndex(FilterComparator.SendState.values(), orderStateComparator);
    }

    public void setOrderStateComparator(Integer comparator) {
        this.orderStateComparator = comparator;
    }

    private Integer senderComparator;

    public FilterComparator.Text getSenderComparator() {
        return byIndex(FilterComparator.Text.values(), senderComparator);
    }

    public void setSenderComparator(Integer comparator) {
        this.senderComparator = comparator;
    }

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

    private Integer amountComparatorIndex;

    public FilterComparator.Amount getAmountComparator() {
        return byIndex(FilterComparator.Amount.values(), amountComparatorIndex);
    }

    /** The stored amount comparator's index; -1 for none. */
    public Integer getAmountComparatorIndex() {
        return amountComparatorIndex == null ? -1 : amountComparatorIndex;
    }

    public void setAmountComparator(FilterComparator.Amount comparator) {
        this.amountComparatorIndex = comparator == null ? null : comparator.ordinal();
    }

    public void setAmountComparatorIndex(Integer index) {
        this.amountComparatorIndex = index;
    }

    private Expression common(String dateProperty, String orderNumberProperty, String senderProperty) {
        Expression e = null;
        if (bank != null) {
            e = and(e, Expr.eq("bank", bank));
        }
        if (pmtType != null) {
            e = and(e, getPmtTypeComparator() == FilterComparator.PaymentType.NOT_EQUAL
                    ? Expr.ne("pmtType", pmtType) : Expr.eq("pmtType", pmtType));
        }
        if (orderType != null && !orderType.isBlank()) {
            e = and(e, Expr.or(textExpr("orderType", orderType, getOrderTypeComparator()), textExpr("fileType", orderType, getOrderTypeComparator())));
        }
        if (orderNumber != null && !orderNumber.isBlank()) {
            e = and(e, textExpr(orderNumberProperty, orderNumber, getOrderNumberComparator()));
        }
        if (sender != null && !sender.isBlank() && senderProperty != null) {
            e = and(e, textExpr(senderProperty, sender, getSenderComparator()));
        }
        e = and(e, rangeExpr(dateProperty, fromDate, toDate, getDateComparator()));
        e = and(e, rangeExpr("amount", fromAmount, toAmount, getAmountComparator()));
        return e;
    }

    private Expression state(Enum<?> value) {
        if (value == null) {
            return null;
        }
        return getOrderStateComparator() == FilterComparator.SendState.NOT_EQUAL ? Expr.ne("state", value) : Expr.eq("state", value);
    }

    /** Criteria for the list of sent orders; null if the filter is off. */
    public Expression getSendExpression() {
        if (!sendActive) {
            return null;
        }
        Expression e = common("sent", "orderNumber", "sender");
        if (account != null) {
            e = and(e, Expr.eq("account", account));
        }
        return and(e, state(sendState));
    }

    public Expression getDsSignedExpression() {
        return dsSignedActive ? and(common("submissionDate", "orderId", "userName"), state(dsState)) : null;
    }

    public Expression getDsCancelledExpression() {
        return dsCancelledActive ? and(common("submissionDate", "orderId", "userName"), state(dsState)) : null;
    }

    /**
     * Criteria for the open orders of the signature overview (DsOpenOrder); null if the filter is off. As the
     * filter page and its description read it, false keeps the signed orders (no longer signable), true those
     * ready to be signed.
     */
    public Expression getDsOverviewExpression() {
        if (!dsOverviewActive) {
            return null;
        }
        Expression e = bank == null ? null : Expr.eq("bankUser.bank", bank);
        if (pmtType != null) {
            e = and(e, getPmtTypeComparator() == FilterComparator.PaymentType.NOT_EQUAL
                    ? Expr.ne("pmtType", pmtType) : Expr.eq("pmtType", pmtType));
        }
        if (orderType != null && !orderType.isBlank()) {
            e = and(e, textExpr("fileType", orderType, getOrderTypeComparator()));
        }
        if (orderNumber != null && !orderNumber.isBlank()) {
            e = and(e, textExpr("orderId", orderNumber, getOrderNumberComparator()));
        }
        if (sender != null && !sender.isBlank()) {
            e = and(e, textExpr("userName", sender, getSenderComparator()));
        }
        if (dsOverviewSigned != null) {
            e = and(e, Expr.eq("signable", dsOverviewSigned));
        }
        e = and(e, rangeExpr("submissionDate", fromDate, toDate, getDateComparator()));
        return and(e, rangeExpr("amount", fromAmount, toAmount, getAmountComparator()));
    }

    /** True if the filter for that list is off or sets no criteria. */
    public boolean isEmpty(SendFilterType type) {
        switch (type) {
            case SENT_FILES:
                return getSendExpression() == null;
            case DS_SIGNED:
                return getDsSignedExpression() == null;
            case DS_CANCELLED:
                return getDsCancelledExpression() == null;
            default:
                return dsOverviewSigned == null;
        }
    }

    /** Switches the filter on for that list. */
    public void activateFor(SendFilterType type) {
        switch (type) {
            case SENT_FILES -> sendActive = true;
            case DS_SIGNED -> dsSignedActive = true;
            case DS_CANCELLED -> dsCancelledActive = true;
            case DS_OVERVIEW -> dsOverviewActive = true;
        }
    }

    public boolean isDsSignedActive() {
        return dsSignedActive;
    }

    public void setDsSignedActive(boolean v0) {
        this.dsSignedActive = v0;
    }

    public boolean isDsCancelledActive() {
        return dsCancelledActive;
    }

    public void setDsCancelledActive(boolean v0) {
        this.dsCancelledActive = v0;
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

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public void setPmtType(PaymentTransferType.PmtType v0) {
        this.pmtType = v0;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String v0) {
        this.orderType = v0;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String v0) {
        this.orderNumber = v0;
    }

    public DsOrderDetails.State getDsState() {
        return dsState;
    }

    public void setDsState(DsOrderDetails.State v0) {
        this.dsState = v0;
    }

    public SendFilter.State getSendState() {
        return sendState;
    }

    public void setSendState(SendFilter.State v0) {
        this.sendState = v0;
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

    public BigDecimal getFromAmount() {
        return fromAmount;
    }

    public void setFromAmount(BigDecimal v0) {
        this.fromAmount = v0;
    }

    public BigDecimal getToAmount() {
        return toAmount;
    }

    public void setToAmount(BigDecimal v0) {
        this.toAmount = v0;
    }

    public Boolean getDsOverviewSigned() {
        return dsOverviewSigned;
    }

    public void setDsOverviewSigned(Boolean v0) {
        this.dsOverviewSigned = v0;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String v0) {
        this.sender = v0;
    }

    public boolean isSendActive() {
        return sendActive;
    }

    public void setSendActive(boolean v0) {
        this.sendActive = v0;
    }

    public void setDsOverviewActive(boolean v0) {
        this.dsOverviewActive = v0;
    }

    public boolean isDsOverviewActive() {
        return dsOverviewActive;
    }

    public static SendFilter getFilter(User p0) {
        SendFilter f = DB.find(SendFilter.class).where().eq("user", p0).setMaxRows(1).findOne();
        if (f == null) {
            f = new SendFilter();
            f.user = p0;
        }
        return f;
    }

    public void save() {
        DB.save(this);
    }
}
