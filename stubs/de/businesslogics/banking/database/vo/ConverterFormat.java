/** Stand-in for the maker's banking library: a stored import converter format, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_converter_format")
public class ConverterFormat {

    @Id private Integer id;

    public Integer getId() {
        return id;
    }
}
