/** Stand-in for the maker's banking library: a history entry, with the payment history versions, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_history_log")
public class HistoryLog {

    public enum Version {
        CURRENT, HISTORIC
    }

    @Id private Integer id;
}
