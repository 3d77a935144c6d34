/** Stand-in for the maker's banking library: a second-factor key of a user (YubiKey OTP, OATH app or WebAuthn), stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_yubikey")
public class Yubikey {

    /** The kind of a second-factor key. */
    public enum SecurityType {
        YUBIKEY, OATH, WEBAUTHN
    }

    @Id
    private Integer id;
    @ManyToOne
    private User user;
    private String publicId;
    private String description;
    private Date usedSince;
    @Lob
    private String oathData;
    @Enumerated(EnumType.STRING)
    private SecurityType securityType;

    /** A key without a type is an OATH key when it holds OATH data, else a YubiKey. */
    private void deriveType() {
        if (securityType == null) {
            securityType = oathData != null ? SecurityType.OATH : SecurityType.YUBIKEY;
        }
    }

    /** True if the user has any second-factor key (including WebAuthn keys). */
    public static boolean hasAnyKeys(User user) {
        return hasKeyOfType(user);
    }

    /** True if the user has a key of one of the given types; no types means any type. */
    public static boolean hasKeyOfType(User user, SecurityType... types) {
        if (user == null) {
            return false;
        }
        List<SecurityType> wanted = types.length == 0 ? Arrays.asList(SecurityType.values()) : Arrays.asList(types);
        if (wanted.contains(SecurityType.WEBAUTHN) && DB.find(WebAuthn.class).where().eq("user", user).exists()) {
            return true;
        }
        return DB.find(Yubikey.class).where().eq("user", user).in("securityType", wanted).exists();
    }

    /** The user's keys of the given type. */
    public static List<Yubikey> findByUserAndType(User user, SecurityType type) {
        return DB.find(Yubikey.class).where().eq("user", user).eq("securityType", type).findList();
    }

    public void save() {
        deriveType();
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }

    public Integer getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getDescription() {
        return description;
    }

    public Date getUsedSince() {
        return usedSince;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public void setSecurityType(SecurityType securityType) {
        this.securityType = securityType;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUsedSince(Date usedSince) {
        this.usedSince = usedSince;
    }

    /** The OATH key's otpauth URI, encrypted; null for other keys. */
    public String getOathData() {
        return oathData;
    }

    public void setOathData(String oathData) {
        this.oathData = oathData;
    }

    /** Description and key id as shown in lists and messages. */
    public String getDisplayString() {
        String idText = securityType == SecurityType.OATH || (securityType == null && oathData != null) ? "OATH" : publicId;
        if (description == null || description.isBlank()) {
            return idText;
        }
        return idText == null ? description : description + " (" + idText + ")";
    }
}
