/** Stand-in for the maker's banking library: the permission of a bank access on an order type, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Query;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_user_permission")
public class UserPermission {

    public enum AuthorizationLevel {
        FIRST, SECOND, SINGLE, TRANSPORT
    }

    @Id private Integer id;
    @Enumerated(EnumType.STRING) private UserPermission.AuthorizationLevel authLevel;
    @ManyToOne private OrderType orderType;
    @ManyToOne private AccountPermission accountPermission;
    @ManyToOne private BankUser bankUser;

    /** The bank user's permissions of the transfer kind for the order type (or file format). */
    public static List<UserPermission> findUserPermission(BankUser bankUser, OrderType.TransferType transferType, String orderTypeOrFileFormat) {
        return DB.find(UserPermission.class).where().eq("bankUser", bankUser).eq("orderType.transferType", transferType)
                .or().eq("orderType.orderType", orderTypeOrFileFormat).eq("orderType.fileFormat", orderTypeOrFileFormat).endOr()
                .findList();
    }

    public static Query<UserPermission> findByBankUser(BankUser bankUser) {
        return DB.find(UserPermission.class).where().eq("bankUser", bankUser).query();
    }

    /** Permissions for sending (upload) order types. */
    public static Query<UserPermission> findSendPermissionsForBankUser(BankUser bankUser) {
        return DB.find(UserPermission.class).where().eq("bankUser", bankUser).eq("orderType.transferType", OrderType.TransferType.SEND).query();
    }

    public UserPermission.AuthorizationLevel getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(UserPermission.AuthorizationLevel v0) {
        this.authLevel = v0;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType v0) {
        this.orderType = v0;
    }

    public AccountPermission getAccountPermission() {
        return accountPermission;
    }

    public void setAccountPermission(AccountPermission v0) {
        this.accountPermission = v0;
    }

    public void setBankUser(BankUser v0) {
        this.bankUser = v0;
    }

    public void save() {
        DB.save(this);
    }
}
