/** Stand-in for the maker's banking library: a stored public key of a bank, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_r_s_a_public_key")
public class RSAPublicKey {

    @Id private Integer id;

    /** Deletes stored bank keys whose bank no longer exists. */
    public static void removeOrphanedEntries() {
        DB.find(RSAPublicKey.class).where().isNull("bank").delete();
    }

    @ManyToOne
    private BankSettings bank;
}
