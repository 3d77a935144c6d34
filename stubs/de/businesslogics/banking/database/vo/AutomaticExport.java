/** Stand-in for the maker's banking library: an automatic statement export of a tenant, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_automatic_export")
public class AutomaticExport {

    @Id private Integer id;

    /** The tenant's automatic exports that are switched on. */
    public static List<AutomaticExport> findActive(Tenant tenant) {
        return DB.find(AutomaticExport.class).where().eq("tenant", tenant).eq("active", true).findList();
    }

    /** The export if it belongs to one of the user's visible tenants; else null. */
    public static AutomaticExport findById(Integer id, User user) {
        AutomaticExport e = id == null ? null : DB.find(AutomaticExport.class, id);
        return e != null && user != null && user.getVisibleTenants().contains(e.tenant) ? e : null;
    }

    @ManyToOne
    private Tenant tenant;
    private boolean active;
    private String name;
    /** The folder the statements are written to. */
    private String directory;
    /** The conversion the bookings are written with; null to copy the statement files as fetched. */
    @ManyToOne
    private Conversion conversion;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Tenant getTenant() {
        return tenant;
    }
}
