/** Stand-in for the maker's banking library: a registered WebAuthn credential of a user with its relying party id, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_web_authn")
public class WebAuthn {

    @Id
    private Integer id;
    @ManyToOne
    private User user;
    private String rpId;

    /** Sets the given relying party id on all credentials registered before ids were recorded; returns their number. */
    public static int updateOldRpId(String rpId) {
        return DB.update(WebAuthn.class).set("rpId", rpId).where().isNull("rpId").update();
    }

    public String getRpId() {
        return rpId;
    }
}
