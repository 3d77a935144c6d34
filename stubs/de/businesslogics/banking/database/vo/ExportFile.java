/** Stand-in for the maker's banking library: a file written by an automatic export, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_export_file")
public class ExportFile {

    @Id private Integer id;
}
