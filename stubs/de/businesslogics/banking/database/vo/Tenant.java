/** Stand-in for the maker's banking library: a tenant (client company) owning banks, accounts and users, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

@Entity
@javax.persistence.Table(name = "app_tenant")
public class Tenant {

    private static final String DEFAULT_NAME = "Default";

    @Id
    private Integer id;
    private String name;
    private String customerId;
    private Integer userCount;
    private boolean defaultTenant;
    @ManyToMany(mappedBy = "managedTenants")
    private List<User> managingUsers = new ArrayList<>();

    public static Tenant findById(Integer id) {
        return id == null ? null : DB.find(Tenant.class, id);
    }

    public static Tenant findById(int id) {
        return DB.find(Tenant.class, id);
    }

    /** The tenant if the user may see it, or with {@code manageable} set, may administrate it; else null. */
    public static Tenant findById(Integer id, User user, boolean manageable) {
        Tenant t = findById(id);
        if (t == null || user == null) {
            return null;
        }
        List<Tenant> allowed = manageable ? user.getManageableTenants() : user.getVisibleTenants();
        return allowed.contains(t) ? t : null;
    }

    public static Tenant findById(int id, User user, boolean manageable) {
        return findById(Integer.valueOf(id), user, manageable);
    }

    public static List<Tenant> findByIds(List<Integer> ids, User user, boolean manageable) {
        List<Tenant> result = new ArrayList<>();
        for (Tenant t : DB.find(Tenant.class).where().idIn(ids).orderBy("name").findList()) {
            if (findById(t.getId(), user, manageable) != null) {
                result.add(t);
            }
        }
        return result;
    }

    public static List<Tenant> getAllTenants() {
        return DB.find(Tenant.class).orderBy("name").findList();
    }

    /** The default tenant, created by {@link #ensureDefaultTenant()}; the first tenant if none is marked. */
    public static Tenant getDefaultTenant() {
        Tenant t = DB.find(Tenant.class).where().eq("defaultTenant", true).setMaxRows(1).findOne();
        return t != null ? t : getATenant();
    }

    /** Any tenant (the one with the lowest id), or null if there is none. */
    public static Tenant getATenant() {
        return DB.find(Tenant.class).orderBy("id").setMaxRows(1).findOne();
    }

    /** Creates the default tenant if no tenant exists yet. */
    public static void ensureDefaultTenant() {
        if (DB.find(Tenant.class).findCount() == 0) {
            Tenant t = new Tenant();
            t.setName(DEFAULT_NAME);
            t.defaultTenant = true;
            t.save();
        }
    }

    /** Matches tenants whose name or customer id contains the text. */
    public static Expression getFilterExpression(String text) {
        String pattern = "%" + (text == null ? "" : text.trim()) + "%";
        return Expr.or(Expr.ilike("name", pattern), Expr.ilike("customerId", pattern));
    }

    /** True if no other tenant has this tenant's name (ignoring case). */
    public boolean checkUniqueName() {
        if (name == null) {
            return false;
        }
        return DB.find(Tenant.class).where().ieq("name", name.trim()).findList().stream()
                .allMatch(t -> id != null && id.equals(t.getId()));
    }

    public void save() {
        DB.save(this);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /** Maximum number of non-local users, or null for no limit. */
    public Integer getUserCount() {
        return userCount;
    }

    public void setUserCount(Integer userCount) {
        this.userCount = userCount;
    }

    public List<User> getManagingUsers() {
        return managingUsers;
    }
}
