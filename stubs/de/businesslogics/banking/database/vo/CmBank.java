/** Stand-in for the maker's banking library: cash management settings of a bank, with the fetch modes, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_cm_bank")
public class CmBank {

    public enum FetchMode {
        DATE, NEW
    }

    @Id private Integer id;
}
