/** Stand-in for the maker's banking library: a login user of the web application, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

@Entity
@javax.persistence.Table(name = "app_user")
public class User {

    /** Where a user's EBICS keys live. */
    public enum SecurityMedium {
        SOFTWARE, IMPORT, DUMMY
    }

    /** Failed logins (and failed signatures) after which a user is locked. */
    public static int LIMIT_ERROR_COUNTER = 5;

    @Id
    private Integer id;
    @Column(unique = true, nullable = false)
    private String name;
    private String givenName;
    private String familyName;
    private boolean admin;
    private boolean toBeImported;
    private boolean locked;
    private int errorCounter;
    private int signatureErrorCounter;
    private boolean errorCounterReset;
    private boolean resetPassword;
    private Date lastPasswordChange;
    private Date lastLogin;
    private Date lastDesFetch;
    @Column(name = "key_dir")
    private String keyDirectory;
    private boolean deleted;
    private String randomId;
    private String challenge;
    @Lob
    private byte[] encryptionKey;
    @Enumerated(EnumType.STRING)
    private SecurityMedium securityMedium;
    @ManyToOne
    private Tenant preselectedTenant;
    @ManyToOne
    private License webLicense;
    @ManyToMany
    @JoinTable(name = "app_user_tenant")
    private List<Tenant> tenants = new ArrayList<>();
    @ManyToMany
    @JoinTable(name = "app_user_managed_tenant")
    private List<Tenant> managedTenants = new ArrayList<>();

    @PrePersist
    public void assignRandomId() {
        if (randomId == null) {
            randomId = UUID.randomUUID().toString();
        }
    }

    public static User getUser(String name) {
        if (name == null) {
            return null;
        }
        return DB.find(User.class).where().eq("name", name).findOne();
    }

    public static List<User> getAll() {
        return DB.find(User.class).orderBy("name").findList();
    }

    /** Admins count for every tenant when {@code includeAdmins} is set. */
    public static List<User> getAllForTenants(List<Tenant> tenants, boolean includeAdmins) {
        return getQueryForTenants(tenants, includeAdmins).orderBy("name").findList();
    }

    public static User getByIdForTenants(int id, List<Tenant> tenants, boolean includeAdmins) {
        return forTenants(tenants, includeAdmins).idEq(id).findOne();
    }

    public static Query<User> getQueryForTenants(List<Tenant> tenants, boolean includeAdmins) {
        return forTenants(tenants, includeAdmins).query();
    }

    /** As {@link #getQueryForTenants(List, boolean)}; a given bank narrows to users with a bank access there. */
    public static Query<User> getQueryForTenants(List<Tenant> tenants, boolean includeAdmins, BankSettings bank) {
        ExpressionList<User> where = forTenants(tenants, includeAdmins);
        if (bank != null) {
            List<Integer> ids = new ArrayList<>();
            for (BankUser bu : DB.find(BankUser.class).where().eq("bank", bank).findList()) {
                if (bu.getUser() != null) {
                    ids.add(bu.getUser().getId());
                }
            }
            where.idIn(ids);
        }
        return where.query();
    }

    private static ExpressionList<User> forTenants(List<Tenant> tenants, boolean includeAdmins) {
        ExpressionList<User> where = DB.find(User.class).where();
        List<Integer> ids = new ArrayList<>();
        if (tenants != null) {
            for (Tenant t : tenants) {
                ids.add(t.getId());
            }
        }
        if (includeAdmins) {
            where.or().in("tenants.id", ids).eq("admin", true).endOr();
        } else {
            where.in("tenants.id", ids);
        }
        return where;
    }

    public static int getNonLocalUserCountForTenant(Tenant tenant, boolean includeAdmins) {
        return (int) getQueryForTenants(List.of(tenant), includeAdmins).findList().stream()
                .filter(u -> !u.isLocalUser()).count();
    }

    public static int getNonLocalUserCountByWebLicense(License license) {
        return (int) DB.find(User.class).where().eq("webLicense", license).findList().stream()
                .filter(u -> !u.isLocalUser()).count();
    }

    public static List<User> getAllAdmins() {
        return DB.find(User.class).where().eq("admin", true).orderBy("name").findList();
    }

    public static User getByWebAuthMigrationUUID(String uuid) {
        if (uuid == null) {
            return null;
        }
        return DB.find(User.class).where().eq("challenge", uuid).setMaxRows(1).findOne();
    }

    /** The pending WebAuthn challenge of a user, or null. */
    public static byte[] getChallenge(User user) {
        if (user == null || user.challenge == null) {
            return null;
        }
        return user.challenge.getBytes(StandardCharsets.UTF_8);
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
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

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    /** Real name in the wanted order, optionally followed by the login name in brackets. */
    public String getDisplayName(boolean familyNameFirst, boolean withLoginName) {
        String first = familyNameFirst ? familyName : givenName;
        String second = familyNameFirst ? givenName : familyName;
        StringBuilder sb = new StringBuilder();
        if (first != null && !first.isBlank()) {
            sb.append(first.trim());
        }
        if (second != null && !second.isBlank()) {
            if (sb.length() > 0) {
                sb.append(familyNameFirst ? ", " : " ");
            }
            sb.append(second.trim());
        }
        if (sb.length() == 0) {
            return name;
        }
        return withLoginName ? sb + " (" + name + ")" : sb.toString();
    }

    /** The real name in the wanted order, without the login name. */
    public String getRealName(boolean familyNameFirst) {
        return getDisplayName(familyNameFirst, false);
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /** A tenant admin manages at least one tenant. */
    public boolean isTenantAdmin() {
        return !getManagedTenants().isEmpty();
    }

    public boolean isAdminOrTenantAdmin() {
        return admin || isTenantAdmin();
    }

    /** Local users have no EBICS keys of their own. */
    public boolean isLocalUser() {
        return securityMedium == SecurityMedium.DUMMY;
    }

    public SecurityMedium getSecurityMedium() {
        return securityMedium;
    }

    public void setSecurityMedium(SecurityMedium securityMedium) {
        this.securityMedium = securityMedium;
    }

    public boolean isToBeImported() {
        return toBeImported || securityMedium == SecurityMedium.IMPORT;
    }

    public List<Tenant> getTenants() {
        return tenants;
    }

    public void setTenants(List<Tenant> tenants) {
        this.tenants = new ArrayList<>(tenants);
    }

    public List<Tenant> getManagedTenants() {
        return managedTenants;
    }

    public void setManagedTenants(List<Tenant> managedTenants) {
        this.managedTenants = new ArrayList<>(managedTenants);
    }

    /** Tenants the user may administrate: all for an admin, else the managed ones. */
    public List<Tenant> getManageableTenants() {
        return admin ? Tenant.getAllTenants() : getManagedTenants();
    }

    /** Tenants whose data the user sees: all for an admin, else assigned and managed ones. */
    public List<Tenant> getVisibleTenants() {
        if (admin) {
            return Tenant.getAllTenants();
        }
        List<Tenant> result = new ArrayList<>(getTenants());
        for (Tenant t : getManagedTenants()) {
            if (!result.contains(t)) {
                result.add(t);
            }
        }
        return result;
    }

    public List<Tenant> getVisibleTenantsSorted() {
        List<Tenant> result = new ArrayList<>(getVisibleTenants());
        result.sort(Comparator.comparing(Tenant::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
        return result;
    }

    public Tenant getPreselectedTenant() {
        return preselectedTenant;
    }

    public void setPreselectedTenant(Tenant preselectedTenant) {
        this.preselectedTenant = preselectedTenant;
    }

    public License getWebLicense() {
        return webLicense;
    }

    public void setWebLicense(License webLicense) {
        this.webLicense = webLicense;
    }

    public Date getLastPasswordChange() {
        return lastPasswordChange;
    }

    public void setLastPasswordChange(Date lastPasswordChange) {
        this.lastPasswordChange = lastPasswordChange;
        this.resetPassword = false;
    }

    /** True when an admin reset the password and the user has to choose a new one. */
    public boolean hasResetPassword() {
        return resetPassword;
    }

    public void setResetPassword(boolean resetPassword) {
        this.resetPassword = resetPassword;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public Date getLastDesFetch() {
        return lastDesFetch;
    }

    public void setLastDesFetch(Date lastDesFetch) {
        this.lastDesFetch = lastDesFetch;
    }

    public String getKeyDirectory() {
        return keyDirectory;
    }

    public void setKeyDirectory(String keyDirectory) {
        this.keyDirectory = keyDirectory;
    }

    public String getRandomId() {
        return randomId;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getErrorCounter() {
        return errorCounter;
    }

    /** Counts a failed login and saves; true if the user got locked by it. */
    public boolean setLoginError() {
        errorCounter++;
        return lockIfExceeded(errorCounter);
    }

    /** Counts a failed signature password and saves; true if the user got locked by it. */
    public boolean setSignatureError() {
        signatureErrorCounter++;
        return lockIfExceeded(signatureErrorCounter);
    }

    private boolean lockIfExceeded(int counter) {
        boolean lockedNow = !locked && LIMIT_ERROR_COUNTER > 0 && counter >= LIMIT_ERROR_COUNTER;
        if (lockedNow) {
            locked = true;
        }
        save();
        return lockedNow;
    }

    /** An admin unlocks the login: clears the counter and the lock and saves; the next login tells the user. */
    public void resetErrorCounter() {
        errorCounter = 0;
        locked = false;
        errorCounterReset = true;
        save();
    }

    /** True if an admin reset the error counter since the last successful login. */
    public boolean wasErrorCounterReset() {
        return errorCounterReset;
    }

    /** After a successful login: resets the counter and records the login time. */
    public void cleanLoginError() {
        cleanLoginError(true);
    }

    public void cleanLoginError(boolean recordLogin) {
        errorCounter = 0;
        errorCounterReset = false;
        if (recordLogin) {
            lastLogin = new Date();
        }
        save();
    }

    public void cleanSignatureError() {
        signatureErrorCounter = 0;
        save();
    }
}
