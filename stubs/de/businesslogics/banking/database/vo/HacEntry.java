/** Stand-in for the maker's banking library: an entry of the customer protocol (HAC), stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_hac_entry")
public class HacEntry {

    @Id private Integer id;
    private Integer action;
    private String userRepresentation;
    @ManyToOne private BankSettings bank;
    private String userId;
    private String customerId;
    private String reason;
    private Date hacTime;
    private String additionalInformation;
    /** The order the entry belongs to. */
    private String orderId;

    public Integer getAction() {
        return action;
    }

    public String getUserRepresentation() {
        return userRepresentation;
    }

    public BankSettings getBank() {
        return bank;
    }

    public String getUserId() {
        return userId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getReason() {
        return reason;
    }

    public Date getHacTime() {
        return hacTime;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }
}
