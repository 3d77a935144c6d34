/** Stand-in for the maker's banking library: the permission of a bank access (bank user) on an account, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Query;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_account_permission")
public class AccountPermission {

    @ManyToOne private Account account;
    @ManyToOne private BankUser bankUser;
    @Id private Integer id;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public BankUser getBankUser() {
        return bankUser;
    }

    public void setBankUser(BankUser v0) {
        this.bankUser = v0;
    }

    public Integer getId() {
        return id;
    }

    public static Query<AccountPermission> findByBankUser(BankUser p0) {
        return DB.find(AccountPermission.class).where().eq("bankUser", p0).query();
    }

    public static AccountPermission findAccountPermissionForBank(BankUser p0, Account p1) {
        return DB.find(AccountPermission.class).where().eq("bankUser", p0).eq("account", p1).setMaxRows(1).findOne();
    }

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }
}
