/** Stand-in for the maker's banking library: a folder grouping accounts of a tenant, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_folder")
public class CmFolder {

    /** Marks "no folder" in folder selections; never stored. */
    public static final CmFolder NULL_FOLDER = new CmFolder();

    @Id private Integer id;
    private String name;
    @ManyToOne private Tenant tenant;

    public static NameValidity nameIsValid(CmFolder item, String name, Tenant tenant) {
        return NameValidity.check(CmFolder.class, item == null ? null : item.getId(), name, tenant);
    }

    /** All of them in the user's visible tenants, by name. */
    public static List<CmFolder> findAll(User user) {
        return DB.find(CmFolder.class).where().in("tenant", user.getVisibleTenants()).orderBy("name").findList();
    }

    /** The one with the id if it belongs to one of the user's visible tenants; else null. */
    public static CmFolder findById(Integer id, User user) {
        CmFolder item = id == null ? null : DB.find(CmFolder.class, id);
        return item != null && user != null && user.getVisibleTenants().contains(item.getTenant()) ? item : null;
    }

    public static CmFolder findById(int id, User user) {
        return findById(Integer.valueOf(id), user);
    }

    public static CmFolder findByName(String name, Tenant tenant) {
        return DB.find(CmFolder.class).where().eq("tenant", tenant).ieq("name", name).setMaxRows(1).findOne();
    }

    /** Deletes the folder; its accounts stay, without folder. */
    public static void delete(CmFolder folder) {
        for (Account a : DB.find(Account.class).where().eq("folder", folder).findList()) {
            a.setFolder(null);
            a.save();
        }
        DB.delete(folder);
    }

    public static boolean hasFolders(User user) {
        return DB.find(CmFolder.class).where().in("tenant", user.getVisibleTenants()).exists();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }
}
