/** Stand-in for the maker's banking library: a per-account permission overwrite (amount limit) of a bank access, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.math.BigDecimal;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_ap_overwrite")
public class ApOverwrite {

    @Id private Integer id;
    @ManyToOne private BankUser bankUser;
    @ManyToOne private Account account;
    private boolean previousEnabled;
    private BigDecimal amountLimit;

    /** Overwrites of all bank accesses of the user. */
    public static List<ApOverwrite> findByUser(User user) {
        return DB.find(ApOverwrite.class).where().eq("bankUser.user", user).findList();
    }

    public BankUser getBankUser() {
        return bankUser;
    }

    public void setBankUser(BankUser v0) {
        this.bankUser = v0;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public void setPreviousEnabled(boolean v0) {
        this.previousEnabled = v0;
    }

    public BigDecimal getAmountLimit() {
        return amountLimit;
    }

    public void setAmountLimit(BigDecimal v0) {
        this.amountLimit = v0;
    }

    public static ApOverwrite findByBankAndAccount(BankUser p0, Account p1) {
        return DB.find(ApOverwrite.class).where().eq("bankUser", p0).eq("account", p1).setMaxRows(1).findOne();
    }

    public void delete() {
        DB.delete(this);
    }

    public void save() {
        DB.save(this);
    }
}
