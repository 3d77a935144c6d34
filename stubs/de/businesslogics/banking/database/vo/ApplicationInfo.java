/** Stand-in for the maker's banking library: a key/value entry of application information, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Locale;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_application_info")
public class ApplicationInfo {

    public enum PropKey {
        END_TO_END_ID_NUMBER
    }

    @Id private Integer id;
    private String propValue;
    private String propName;

    /** The stored value for a key, or null. */
    public static ApplicationInfo findByKey(PropKey key) {
        return DB.find(ApplicationInfo.class).where().eq("propName", keyName(key)).setMaxRows(1).findOne();
    }

    /** Creates and saves the entry for a key with the given value. */
    public static ApplicationInfo createInstance(PropKey key, String value) {
        ApplicationInfo info = new ApplicationInfo();
        info.propName = keyName(key);
        info.propValue = value;
        info.save();
        return info;
    }

    private static String keyName(PropKey key) {
        return key.name().toLowerCase(Locale.ROOT);
    }

    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String v0) {
        this.propValue = v0;
    }

    public void save() {
        DB.save(this);
    }
}
