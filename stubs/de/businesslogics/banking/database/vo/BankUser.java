/** Stand-in for the maker's banking library: the EBICS bank access (user id, keys, state) of a login user at a bank, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_bank_user")
public class BankUser {

    public enum UserState {
        CREATED, KEY_CHANGE_REQUIRED, LOCKED, NOT_USED, READY, USED_NO_INI
    }

    @ManyToOne private BankSettings bank;
    @Lob private byte[] encrKey;
    @Lob private byte[] authKey;
    @ManyToOne private User user;
    private String defaultUser;
    private boolean deactivated;
    @Enumerated(EnumType.STRING) private BankUser.UserState state;
    private String signatureVersion;
    private boolean withCerts;
    @Lob private byte[] encrCert;
    @Lob private byte[] authCert;
    @Lob private byte[] iniLetter;
    private String orderNumber;
    @Id private Integer id;
    private String sepaMessageId;
    private Integer dtausReferenceNumber;
    private Integer bundesbankFileNumber;
    @Lob private byte[] sigKey;
    private int authKeyLength;
    private int encrKeyLength;
    private int sigKeyLength;

    public static BankUser findById(Integer id) {
        return id == null ? null : DB.find(BankUser.class, id);
    }

    public static BankUser findById(int id) {
        return DB.find(BankUser.class, id);
    }

    /** Creates and saves the bank access of a user at a bank, in state CREATED. */
    public static BankUser createBankUser(BankSettings bank, User user) {
        BankUser bu = new BankUser();
        bu.setBank(bank);
        bu.setUser(user);
        bu.setState(UserState.CREATED);
        bu.save();
        return bu;
    }

    public static BankUser findBankUser(BankSettings bank, User user) {
        if (bank == null || user == null) {
            return null;
        }
        return DB.find(BankUser.class).where().eq("bank", bank).eq("user", user).setMaxRows(1).findOne();
    }

    /** The bank access with the given EBICS user id at the bank. */
    public static BankUser findBankUser(BankSettings bank, String ebicsUserId) {
        if (bank == null || ebicsUserId == null) {
            return null;
        }
        return DB.find(BankUser.class).where().eq("bank", bank).ieq("defaultUser", ebicsUserId).setMaxRows(1).findOne();
    }

    /** The login user owning the bank access with that EBICS user id at a bank of that customer id. */
    public static User findLoginUserByUserIdAndCustomerId(BankSettings bank, String ebicsUserId, String customerId) {
        if (ebicsUserId == null) {
            return null;
        }
        BankUser bu = DB.find(BankUser.class).where()
                .ieq("defaultUser", ebicsUserId)
                .eq("bank.customerId", customerId != null ? customerId : bank != null ? bank.getCustomerId() : null)
                .setMaxRows(1).findOne();
        if (bu == null && bank != null) {
            bu = findBankUser(bank, ebicsUserId);
        }
        return bu == null ? null : bu.getUser();
    }

    public static List<BankUser> findBanksForUser(User user) {
        return DB.find(BankUser.class).where().eq("user", user).orderBy("bank.displayName").findList();
    }

    /** The user's bank accesses that are not deactivated. */
    public static List<BankUser> findActiveBanksForUser(User user) {
        return DB.find(BankUser.class).where().eq("user", user).eq("deactivated", false).orderBy("bank.displayName").findList();
    }

    /** The user's usable bank connections: not deactivated and initialised (READY). */
    public static List<BankUser> findActiveBanksConnection(User user) {
        return DB.find(BankUser.class).where().eq("user", user).eq("deactivated", false).eq("state", UserState.READY)
                .orderBy("bank.displayName").findList();
    }

    public static List<BankUser> findAllBankUsersForBank(BankSettings bank) {
        return DB.find(BankUser.class).where().eq("bank", bank).findList();
    }

    public static List<BankUser> findActiveBankUsersForBank(BankSettings bank) {
        return DB.find(BankUser.class).where().eq("bank", bank).eq("deactivated", false).findList();
    }

    /** Active bank accesses of the bank whose login users have their own keys (no local users). */
    public static List<BankUser> findActiveNonLocalBankUsersForBank(BankSettings bank) {
        List<BankUser> result = new ArrayList<>();
        for (BankUser bu : findActiveBankUsersForBank(bank)) {
            if (bu.getUser() != null && !bu.getUser().isLocalUser()) {
                result.add(bu);
            }
        }
        return result;
    }

    public static List<BankUser> findForBankAndStates(BankSettings bank, UserState[] states) {
        return DB.find(BankUser.class).where().eq("bank", bank).in("state", (Object[]) states).findList();
    }

    /** True if one of the user's active bank accesses is initialised. */
    public static boolean hasUserInitializedBanks(User user) {
        return !findActiveBanksConnection(user).isEmpty();
    }

    /** After a password reset the keys can no longer be decrypted: every bank access of the user starts over. */
    public static void resetAllBanks(User user) {
        for (BankUser bu : findBanksForUser(user)) {
            bu.sigKey = null;
            bu.encrKey = null;
            bu.authKey = null;
            bu.encrCert = null;
            bu.authCert = null;
            bu.iniLetter = null;
            bu.setState(UserState.CREATED);
            bu.save();
        }
    }

    /** Matches bank accesses whose bank name, EBICS user id or login user name contains the text. */
    public static Expression getFilterExpression(String text) {
        String pattern = "%" + (text == null ? "" : text.trim()) + "%";
        return Expr.or(Expr.or(Expr.ilike("bank.displayName", pattern), Expr.ilike("defaultUser", pattern)),
                Expr.ilike("user.name", pattern));
    }

    /** Keys exist and the bank access is initialised and not deactivated. */
    public boolean hasActiveEBICSKeys() {
        return !deactivated && state == UserState.READY && sigKey != null && encrKey != null && authKey != null;
    }

    public byte[] getIniLetter() {
        return iniLetter;
    }

    /** Stores the content of an INI letter file. */
    public void setIniLetter(File file) throws IOException {
        this.iniLetter = Files.readAllBytes(file.toPath());
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public byte[] getEncrKey() {
        return encrKey;
    }

    public void setEncrKey(byte[] v0) {
        this.encrKey = v0;
    }

    public byte[] getAuthKey() {
        return authKey;
    }

    public void setAuthKey(byte[] v0) {
        this.authKey = v0;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User v0) {
        this.user = v0;
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public void setDefaultUser(String v0) {
        this.defaultUser = v0;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(boolean v0) {
        this.deactivated = v0;
    }

    public BankUser.UserState getState() {
        return state;
    }

    public void setState(BankUser.UserState v0) {
        this.state = v0;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    public void setSignatureVersion(String v0) {
        this.signatureVersion = v0;
    }

    public boolean isWithCerts() {
        return withCerts;
    }

    public void setWithCerts(boolean v0) {
        this.withCerts = v0;
    }

    public byte[] getEncrCert() {
        return encrCert;
    }

    public void setEncrCert(byte[] v0) {
        this.encrCert = v0;
    }

    public byte[] getAuthCert() {
        return authCert;
    }

    public void setAuthCert(byte[] v0) {
        this.authCert = v0;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String v0) {
        this.orderNumber = v0;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer v0) {
        this.id = v0;
    }

    public String getSepaMessageId() {
        return sepaMessageId;
    }

    public void setSepaMessageId(String v0) {
        this.sepaMessageId = v0;
    }

    public Integer getDtausReferenceNumber() {
        return dtausReferenceNumber;
    }

    public void setDtausReferenceNumber(Integer v0) {
        this.dtausReferenceNumber = v0;
    }

    public Integer getBundesbankFileNumber() {
        return bundesbankFileNumber;
    }

    public void setBundesbankFileNumber(Integer v0) {
        this.bundesbankFileNumber = v0;
    }

    public void setSigKey(byte[] v0) {
        this.sigKey = v0;
    }

    public void setAuthKeyLength(int v0) {
        this.authKeyLength = v0;
    }

    public void setEncrKeyLength(int v0) {
        this.encrKeyLength = v0;
    }

    public void setSigKeyLength(int v0) {
        this.sigKeyLength = v0;
    }

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }
}
