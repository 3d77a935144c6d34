/** Stand-in for the maker's banking library: a group of accounts and folders for balance lists, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_value_group")
public class CmValueGroup {

    @Id private Integer id;
    private String name;
    @ManyToOne private Tenant tenant;

    public static NameValidity nameIsValid(CmValueGroup item, String name, Tenant tenant) {
        return NameValidity.check(CmValueGroup.class, item == null ? null : item.getId(), name, tenant);
    }

    /** All of them in the user's visible tenants, by name. */
    public static List<CmValueGroup> findAll(User user) {
        return DB.find(CmValueGroup.class).where().in("tenant", user.getVisibleTenants()).orderBy("name").findList();
    }

    /** The one with the id if it belongs to one of the user's visible tenants; else null. */
    public static CmValueGroup findById(Integer id, User user) {
        CmValueGroup item = id == null ? null : DB.find(CmValueGroup.class, id);
        return item != null && user != null && user.getVisibleTenants().contains(item.getTenant()) ? item : null;
    }

    public static CmValueGroup findById(int id, User user) {
        return findById(Integer.valueOf(id), user);
    }

    public static void delete(CmValueGroup group) {
        DB.delete(group);
    }

    @ManyToMany
    @JoinTable(name = "app_cm_value_group_account")
    private List<Account> accounts = new ArrayList<>();
    @ManyToMany
    @JoinTable(name = "app_cm_value_group_folder")
    private List<CmFolder> folders = new ArrayList<>();

    public List<Account> getAccounts() {
        return accounts;
    }

    public List<CmFolder> getFolders() {
        return folders;
    }

    public static boolean hasGroups(User user) {
        return DB.find(CmValueGroup.class).where().in("tenant", user.getVisibleTenants()).exists();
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
