/** Stand-in for the maker's banking library: an entry of the customer protocol (PTK), stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_ptk_entry")
public class PtkEntry {

    @Id private Integer id;
    private String data;
    @javax.persistence.ManyToOne private BankSettings bank;
    /** The order the entry belongs to. */
    private String orderId;

    public String getData() {
        return data;
    }
}
