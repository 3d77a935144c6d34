/** Stand-in for the maker's banking library: an entry of the SEPA clearing directory (BIC, bank name and the SEPA schemes the bank is reachable for), stored through Ebean. */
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
    /** The schemes the bank is reachable for, e.g. "SCT,SDD,COR1,B2B"; none given means all. */
    private String services;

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

    public void setServices(String services) {
        this.services = services;
    }

    /** Whether the bank is reachable for the scheme (a name such as SCT or Sdd, ignoring case). */
    public boolean supports(String scheme) {
        return services == null || services.isBlank() || java.util.Arrays.asList(services.toUpperCase(java.util.Locale.ROOT).split(","))
                .contains(scheme.toUpperCase(java.util.Locale.ROOT));
    }
}
