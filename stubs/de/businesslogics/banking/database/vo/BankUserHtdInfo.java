/** Stand-in for the maker's banking library: the customer and subscriber data (HTD) a bank returned for a bank access, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_bank_user_htd_info")
public class BankUserHtdInfo {

    @Id private Integer id;
    private String userName;
    private String userId;
    @ManyToOne private BankUser bankUser;

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    /** Stores the subscriber's id and name the bank sent for the bank user (HTD). */
    public static BankUserHtdInfo store(BankUser bankUser, String userId, String userName) {
        BankUserHtdInfo info = findForBankUser(bankUser);
        if (info == null) {
            info = new BankUserHtdInfo();
            info.bankUser = bankUser;
        }
        info.userId = userId;
        info.userName = userName;
        DB.save(info);
        return info;
    }

    public static BankUserHtdInfo findForBankUser(BankUser p0) {
        return DB.find(BankUserHtdInfo.class).where().eq("bankUser", p0).setMaxRows(1).findOne();
    }
}
