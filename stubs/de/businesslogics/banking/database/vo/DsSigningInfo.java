/** Stand-in for the maker's banking library: a signature given to a distributed signature order, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_ds_signing_info")
public class DsSigningInfo {

    @Id private Integer id;
    private Character permission;
    private String customerId;
    private Date signDate;
    private String userId;
    private String userName;

    public Character getPermission() {
        return permission;
    }

    public String getCustomerId() {
        return customerId;
    }

    public Date getSignDate() {
        return signDate;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
