/** Stand-in for the maker's banking library: a folder grouping payments of a tenant, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_payment_folder")
public class PaymentFolder {

    /** Marks "no folder" in folder selections; never stored. */
    public static final PaymentFolder NULL_FOLDER = new PaymentFolder();

    @ManyToOne private Tenant tenant;
    private String name;
    @Id private Integer id;

    public static NameValidity nameIsValid(PaymentFolder item, String name, Tenant tenant) {
        return NameValidity.check(PaymentFolder.class, item == null ? null : item.getId(), name, tenant);
    }

    /** All of them in the user's visible tenants, by name. */
    public static List<PaymentFolder> findAll(User user) {
        return DB.find(PaymentFolder.class).where().in("tenant", user.getVisibleTenants()).orderBy("name").findList();
    }

    /** The one with the id if it belongs to one of the user's visible tenants; else null. */
    public static PaymentFolder findById(Integer id, User user) {
        PaymentFolder item = id == null ? null : DB.find(PaymentFolder.class, id);
        return item != null && user != null && user.getVisibleTenants().contains(item.getTenant()) ? item : null;
    }

    public static PaymentFolder findById(int id, User user) {
        return findById(Integer.valueOf(id), user);
    }

    public static boolean hasFolders(User user) {
        return DB.find(PaymentFolder.class).where().in("tenant", user.getVisibleTenants()).exists();
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }

    public String getName() {
        return name;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public Integer getId() {
        return id;
    }
}
