/** Stand-in for the maker's banking library: the stored PDF statement list filter of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_pdf_statements_filter")
public class PdfStatementsFilter {

    @Id private Integer id;
    @ManyToOne private User user;
    @ManyToOne private BankSettings bank;
    private Integer accountId;
    private Date fromDate;
    private Date toDate;
    @Enumerated(EnumType.STRING) private CmPdfStatement.Type type;
    private boolean statementActive;


    private Integer dateComparatorIndex;

    public FilterComparator.Date getDateComparator() {
        return dateComparatorIndex == null || dateComparatorIndex < 0 || dateComparatorIndex >= FilterComparator.Date.values().length
                ? null : FilterComparator.Date.values()[dateComparatorIndex];
    }

    public void setDateComparator(FilterComparator.Date comparator) {
        this.dateComparatorIndex = comparator == null ? null : comparator.ordinal();
    }

    /** The stored date comparator's index; -1 for none. */
    public Integer getDateComparatorIndex() {
        return dateComparatorIndex == null ? -1 : dateComparatorIndex;
    }

    public void setDateComparatorIndex(Integer index) {
        this.dateComparatorIndex = index;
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

    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer v0) {
        this.accountId = v0;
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

    public CmPdfStatement.Type getType() {
        return type;
    }

    public void setType(CmPdfStatement.Type v0) {
        this.type = v0;
    }

    /** The user's filter; a new, inactive one if he has none yet. */
    public static PdfStatementsFilter getFilter(User user) {
        PdfStatementsFilter f = io.ebean.DB.find(PdfStatementsFilter.class).where().eq("user", user).setMaxRows(1).findOne();
        if (f == null) {
            f = new PdfStatementsFilter();
            f.user = user;
        }
        return f;
    }

    /** Criteria for the PDF statements (bank, account, type, statement date); null if the filter is off. */
    public io.ebean.Expression getExpression() {
        if (!statementActive) {
            return null;
        }
        io.ebean.Expression e = bank == null ? null : io.ebean.Expr.eq("bank", bank);
        if (accountId != null) {
            e = FilterExpressions.and(e, io.ebean.Expr.eq("account.id", accountId));
        }
        if (type != null) {
            e = FilterExpressions.and(e, io.ebean.Expr.eq("type", type));
        }
        return FilterExpressions.and(e, FilterExpressions.rangeExpr("statementDate", fromDate, toDate, getDateComparator()));
    }

    public void setStatementActive(boolean active) {
        this.statementActive = active;
    }

    public void save() {
        io.ebean.DB.save(this);
    }

    public boolean isStatementActive() {
        return statementActive;
    }
}
