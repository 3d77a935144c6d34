/** Stand-in for the maker's banking library: a fetched file of a scheduled download, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_fetch")
public class Fetch {

    @Id private Integer id;
}
