/** Stand-in for the maker's banking library: a foreign trade (AWV) report entry tied to a booking, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_awzel_entry")
public class AwzelEntry {

    public enum EntryType {
        
    }

    @Id private Integer id;
    @ManyToOne private CmBooking cmBooking;

    public CmBooking getCmBooking() {
        return cmBooking;
    }
}
