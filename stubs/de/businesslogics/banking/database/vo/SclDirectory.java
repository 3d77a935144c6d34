/** Stand-in for the maker's banking library: an entry of the SEPA clearing directory (BIC and bank name), stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_scl_directory")
public class SclDirectory {

    @Id private Integer id;
    private String name;
    private String bic;

    /** The SEPA directory entry of a BIC (ignoring case), or null. */
    public static SclDirectory getForBIC(String bic) {
        if (bic == null) {
            return null;
        }
        return DB.find(SclDirectory.class).where().ieq("bic", bic.trim()).setMaxRows(1).findOne();
    }

    public String getName() {
        return name;
    }

    public String getBic() {
        return bic;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }
}
