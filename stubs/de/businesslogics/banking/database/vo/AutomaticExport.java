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

    /** The kind of statement file written (a CmStatement.Type name). */
    private String type;
    /** The file name pattern, with placeholders such as $(EXPORTNAME) and $(DATE yyyyMMdd). */
    private String pattern;
    /** Comma-separated ids of the account folders and accounts exported; selectAccounts limits the export to them. */
    private String folders;
    private String accounts;
    private boolean selectAccounts;

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.update(ExportFile.class).setNull("automaticExport").where().eq("automaticExport", this).update();
        DB.delete(this);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public Conversion getConversion() {
        return conversion;
    }

    public void setConversion(Conversion conversion) {
        this.conversion = conversion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getFolders() {
        return folders;
    }

    public void setFolders(String folders) {
        this.folders = folders;
    }

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    public boolean isSelectAccounts() {
        return selectAccounts;
    }

    public void setSelectAccounts(boolean selectAccounts) {
        this.selectAccounts = selectAccounts;
    }
}
