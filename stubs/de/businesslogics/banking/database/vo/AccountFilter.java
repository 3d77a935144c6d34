/** Stand-in for the maker's banking library: the stored account list filter of a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import static de.businesslogics.banking.database.vo.FilterExpressions.*;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_account_filter")
public class AccountFilter {

    @Id private Integer id;
    private boolean accountActive;
    @ManyToOne private BankSettings bank;
    private String name;
    @Enumerated(EnumType.STRING) private FilterComparator.Text nameComparator;
    private String description;
    @Enumerated(EnumType.STRING) private FilterComparator.Text descriptionComparator;
    private String iban;
    @Enumerated(EnumType.STRING) private FilterComparator.Text ibanComparator;
    private String bic;
    @Enumerated(EnumType.STRING) private FilterComparator.Text bicComparator;
    private String accountHolder;
    @Enumerated(EnumType.STRING) private FilterComparator.Text accountHolderComparator;
    private String currency;
    @ManyToOne private User user;


    /** True if the filter sets no criteria. */
    public boolean isEmpty() {
        return bank == null && blank(name) && blank(description) && blank(iban) && blank(bic) && blank(accountHolder) && blank(currency);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Criteria for the account list; null if the filter is off or sets nothing. */
    public Expression getExpression() {
        if (!accountActive || isEmpty()) {
            return null;
        }
        Expression e = null;
        if (bank != null) {
            e = and(e, Expr.eq("bank", bank));
        }
        if (!blank(name)) {
            e = and(e, textExpr("name", name, nameComparator));
        }
        if (!blank(description)) {
            e = and(e, textExpr("description", description, descriptionComparator));
        }
        if (!blank(iban)) {
            e = and(e, textExpr("iban", iban.replace(" ", ""), ibanComparator));
        }
        if (!blank(bic)) {
            e = and(e, textExpr("bic", bic, bicComparator));
        }
        if (!blank(accountHolder)) {
            e = and(e, textExpr("accountHolder", accountHolder, accountHolderComparator));
        }
        if (!blank(currency)) {
            e = and(e, Expr.eq("currency", currency));
        }
        return e;
    }

    public boolean isAccountActive() {
        return accountActive;
    }

    public void setAccountActive(boolean v0) {
        this.accountActive = v0;
    }

    public BankSettings getBank() {
        return bank;
    }

    public String getName() {
        return name;
    }

    public FilterComparator.Text getNameComparator() {
        return nameComparator;
    }

    public String getDescription() {
        return description;
    }

    public FilterComparator.Text getDescriptionComparator() {
        return descriptionComparator;
    }

    public String getIban() {
        return iban;
    }

    public FilterComparator.Text getIbanComparator() {
        return ibanComparator;
    }

    public String getBic() {
        return bic;
    }

    public FilterComparator.Text getBicComparator() {
        return bicComparator;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public FilterComparator.Text getAccountHolderComparator() {
        return accountHolderComparator;
    }

    public String getCurrency() {
        return currency;
    }

    public static AccountFilter getFilter(User p0) {
        AccountFilter f = DB.find(AccountFilter.class).where().eq("user", p0).setMaxRows(1).findOne();
        if (f == null) {
            f = new AccountFilter();
            f.user = p0;
        }
        return f;
    }

    public void save() {
        DB.save(this);
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public void setNameComparator(FilterComparator.Text v0) {
        this.nameComparator = v0;
    }

    public void setDescription(String v0) {
        this.description = v0;
    }

    public void setDescriptionComparator(FilterComparator.Text v0) {
        this.descriptionComparator = v0;
    }

    public void setIban(String v0) {
        this.iban = v0;
    }

    public void setIbanComparator(FilterComparator.Text v0) {
        this.ibanComparator = v0;
    }

    public void setBic(String v0) {
        this.bic = v0;
    }

    public void setBicComparator(FilterComparator.Text v0) {
        this.bicComparator = v0;
    }

    public void setAccountHolder(String v0) {
        this.accountHolder = v0;
    }

    public void setAccountHolderComparator(FilterComparator.Text v0) {
        this.accountHolderComparator = v0;
    }

    public void setCurrency(String v0) {
        this.currency = v0;
    }

    public User getUser() {
        return user;
    }
}
