/** Stand-in for the maker's banking library: reads and writes preferences of an application, stored as Preference rows through Ebean. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import io.ebean.ExpressionList;
import java.util.Objects;

public class DatabasePreferenceStore {

    protected final ApplicationId applicationId;
    protected final User user;
    protected final Tenant tenant;

    public DatabasePreferenceStore(ApplicationId applicationId, User user) {
        this(applicationId, user, null);
    }

    public DatabasePreferenceStore(ApplicationId applicationId, User user, Tenant tenant) {
        this.applicationId = applicationId;
        this.user = user;
        this.tenant = tenant;
    }

    /** The value that applies: the user's, else the tenant's, else the installation's stored value, else the default. */
    public String getString(DatabasePreferenceConstant key) {
        if (key.isUserSpecific()) {
            if (user != null) {
                Preference p = find(key, user, null);
                if (p != null) {
                    return p.getValue();
                }
            }
            if (tenant != null) {
                Preference p = find(key, null, tenant);
                if (p != null) {
                    return p.getValue();
                }
            }
        }
        Preference p = find(key, null, null);
        return p != null ? p.getValue() : key.getDefaultValue();
    }

    public boolean getBoolean(DatabasePreferenceConstant key) {
        return Boolean.parseBoolean(trimmed(getString(key)));
    }

    public int getInt(DatabasePreferenceConstant key) {
        String value = trimmed(getString(key));
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public long getLong(DatabasePreferenceConstant key) {
        String value = trimmed(getString(key));
        return value == null || value.isEmpty() ? 0L : Long.parseLong(value);
    }

    public double getDouble(DatabasePreferenceConstant key) {
        String value = trimmed(getString(key));
        return value == null || value.isEmpty() ? 0d : Double.parseDouble(value);
    }

    public float getFloat(DatabasePreferenceConstant key) {
        String value = trimmed(getString(key));
        return value == null || value.isEmpty() ? 0f : Float.parseFloat(value);
    }

    public void setValue(DatabasePreferenceConstant key, boolean value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(DatabasePreferenceConstant key, int value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(DatabasePreferenceConstant key, long value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(DatabasePreferenceConstant key, double value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(DatabasePreferenceConstant key, float value) {
        setValue(key, String.valueOf(value));
    }

    /**
     * Stores a value at this store's level: for user-specific preferences the tenant's if a tenant is given, else
     * the user's; otherwise the installation's.
     */
    public void setValue(DatabasePreferenceConstant key, String value) {
        String oldValue = getString(key);
        Tenant forTenant = levelTenant(key);
        User forUser = levelUser(key);
        Preference p = find(key, forUser, forTenant);
        if (value == null) {
            if (p != null) {
                p.delete();
            }
        } else {
            if (p == null) {
                p = new Preference();
                p.setApplicationId(applicationId);
                p.setKey(key.getId());
                p.setUser(forUser);
                p.setTenant(forTenant);
            }
            p.setValue(value);
            p.save();
        }
        String newValue = getString(key);
        if (!Objects.equals(oldValue, newValue)) {
            preferenceChanged(key, oldValue, newValue);
        }
    }

    /** Removes the value stored at this store's level; true if the value in force changed. */
    public boolean resetPreference(DatabasePreferenceConstant key) {
        Tenant forTenant = levelTenant(key);
        User forUser = levelUser(key);
        Preference p = find(key, forUser, forTenant);
        if (p == null) {
            return false;
        }
        String oldValue = getString(key);
        p.delete();
        String newValue = getString(key);
        if (Objects.equals(oldValue, newValue)) {
            return false;
        }
        preferenceChanged(key, oldValue, newValue);
        return true;
    }

    /** Called after a value in force changed; subclasses report it. */
    protected void preferenceChanged(DatabasePreferenceConstant key, String oldValue, String newValue) {
    }

    private Tenant levelTenant(DatabasePreferenceConstant key) {
        return key.isUserSpecific() ? tenant : null;
    }

    private User levelUser(DatabasePreferenceConstant key) {
        return key.isUserSpecific() && tenant == null ? user : null;
    }

    private Preference find(DatabasePreferenceConstant key, User forUser, Tenant forTenant) {
        ExpressionList<Preference> where = DB.find(Preference.class).where()
                .eq("applicationId", applicationId)
                .eq("key", key.getId());
        where = forUser == null ? where.isNull("user") : where.eq("user", forUser);
        where = forTenant == null ? where.isNull("tenant") : where.eq("tenant", forTenant);
        return where.setMaxRows(1).findOne();
    }

    private static String trimmed(String value) {
        return value == null ? null : value.trim();
    }
}
