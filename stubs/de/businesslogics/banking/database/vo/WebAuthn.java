/** Stand-in for the maker's banking library: a registered WebAuthn credential of a user with its relying party id, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_web_authn")
public class WebAuthn {

    @Id
    private Integer id;
    @ManyToOne
    private User user;
    private String rpId;
    /** The credential id, base64url without padding. */
    private String credentialId;
    /** The credential's public key as a COSE_Key (CBOR). */
    @Lob
    private byte[] publicKey;
    private long signCount;

    /** Sets the given relying party id on all credentials registered before ids were recorded; returns their number. */
    public static int updateOldRpId(String rpId) {
        return DB.update(WebAuthn.class).set("rpId", rpId).where().isNull("rpId").update();
    }

    /** All credentials of the user. */
    public static List<WebAuthn> findByUser(User user) {
        return DB.find(WebAuthn.class).where().eq("user", user).findList();
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRpId() {
        return rpId;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public long getSignCount() {
        return signCount;
    }

    public void setSignCount(long signCount) {
        this.signCount = signCount;
    }

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }
}
