/** Stand-in for the maker's banking library: an EBICS bank connection (URL, host id, customer id, keys' digests) of a tenant, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
@javax.persistence.Table(name = "app_bank_settings")
public class BankSettings {

    private String countryCode;
    private String displayName;
    @ManyToOne private Tenant tenant;
    private String url;
    private String hostId;
    private String customerId;
    private String protocolVersion;
    private String expectedDigestE002;
    private String expectedDigestX002;
    private boolean vopActivated;
    private boolean vopMandatory;
    private Boolean transportOnly;
    private String expectedDigestE001;
    private String expectedDigestX001;
    private String icon;

    public static BankSettings getById(Integer bankId) {
        return bankId == null ? null : DB.find(BankSettings.class, bankId);
    }

    public static BankSettings getById(int bankId) {
        return DB.find(BankSettings.class, bankId);
    }

    /** The bank if it belongs to one of the user's visible tenants; else null. */
    public static BankSettings getByIdAndUser(Integer bankId, User user) {
        BankSettings bank = getById(bankId);
        if (bank == null || user == null) {
            return null;
        }
        return user.getVisibleTenants().contains(bank.getTenant()) ? bank : null;
    }

    public static List<BankSettings> findBanksForTenants(List<Tenant> tenants) {
        return DB.find(BankSettings.class).where().in("tenant", tenants).orderBy("displayName").findList();
    }

    /** The banks the user has a bank access for. */
    public static List<BankSettings> findBanksForUser(User user) {
        List<BankSettings> result = new ArrayList<>();
        for (BankUser bu : DB.find(BankUser.class).where().eq("user", user).orderBy("bank.displayName").findList()) {
            if (bu.getBank() != null && !result.contains(bu.getBank())) {
                result.add(bu.getBank());
            }
        }
        return result;
    }

    /** Banks of the tenant with the same EBICS URL, host id and customer id. */
    public static List<BankSettings> findByCustomer(String url, String hostId, String customerId, Tenant tenant) {
        return DB.find(BankSettings.class).where()
                .eq("url", url).ieq("hostId", hostId).ieq("customerId", customerId).eq("tenant", tenant)
                .findList();
    }

    /** Key naming the bank's files in the workspace. */
    public String getUniqueKey() {
        return "bank" + bankId;
    }

    public boolean isFrenchBank() {
        return "FR".equalsIgnoreCase(countryCode);
    }

    public boolean isSwissBank() {
        return "CH".equalsIgnoreCase(countryCode) || "LI".equalsIgnoreCase(countryCode);
    }

    @Id @Column(name = "id") private Integer bankId;

    @OneToMany(mappedBy = "bank")
    private List<BankUser> users = new ArrayList<>();

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String v0) {
        this.countryCode = v0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String v0) {
        this.displayName = v0;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }

    public Integer getBankId() {
        return bankId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String v0) {
        this.url = v0;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String v0) {
        this.hostId = v0;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String v0) {
        this.customerId = v0;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String v0) {
        this.protocolVersion = v0;
    }

    public String getExpectedDigestE002() {
        return expectedDigestE002;
    }

    public void setExpectedDigestE002(String v0) {
        this.expectedDigestE002 = v0;
    }

    public String getExpectedDigestX002() {
        return expectedDigestX002;
    }

    public void setExpectedDigestX002(String v0) {
        this.expectedDigestX002 = v0;
    }

    public boolean isVopActivated() {
        return vopActivated;
    }

    public void setVopActivated(boolean v0) {
        this.vopActivated = v0;
    }

    public boolean isVopMandatory() {
        return vopMandatory;
    }

    public void setVopMandatory(boolean v0) {
        this.vopMandatory = v0;
    }

    public Boolean getTransportOnly() {
        return transportOnly;
    }

    public void setTransportOnly(Boolean v0) {
        this.transportOnly = v0;
    }

    public String getExpectedDigestE001() {
        return expectedDigestE001;
    }

    public void setExpectedDigestE001(String v0) {
        this.expectedDigestE001 = v0;
    }

    public String getExpectedDigestX001() {
        return expectedDigestX001;
    }

    public void setExpectedDigestX001(String v0) {
        this.expectedDigestX001 = v0;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String v0) {
        this.icon = v0;
    }

    public void save() {
        DB.save(this);
    }
}
