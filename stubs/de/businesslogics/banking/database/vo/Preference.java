/** Stand-in for the maker's banking library: one stored preference value of an application, for the installation, a tenant or a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_preference")
public class Preference {

    /** The application part a preference belongs to. */
    public enum ApplicationId {
        BANKING, BL_BANKING_WEB, TRANSFER, CM, PAYMENTS, SEPA, AWZEL, UPDATE
    }

    @Id
    private Integer id;
    @Enumerated(EnumType.STRING)
    private ApplicationId applicationId;
    @Column(name = "pref_key")
    private String key;
    @Lob
    @Column(name = "pref_value")
    private String value;
    @ManyToOne
    private User user;
    @ManyToOne
    private Tenant tenant;

    /** The installation-wide value (no user, no tenant) of a key, or null. */
    public static Preference getPreference(ApplicationId applicationId, String key) {
        return DB.find(Preference.class).where().eq("applicationId", applicationId).eq("key", key)
                .isNull("user").isNull("tenant").setMaxRows(1).findOne();
    }

    /** The user's own value (no tenant) of a key, or null. */
    public static Preference getPreference(User user, ApplicationId applicationId, String key) {
        return DB.find(Preference.class).where().eq("applicationId", applicationId).eq("key", key)
                .eq("user", user).isNull("tenant").setMaxRows(1).findOne();
    }

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }

    public void setApplicationId(ApplicationId applicationId) {
        this.applicationId = applicationId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }
}
