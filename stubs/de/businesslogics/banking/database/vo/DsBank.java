/** Stand-in for the maker's banking library: the distributed signature settings of a bank, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_ds_bank")
public class DsBank {

    @Id private Integer id;
    private boolean activated;
    private boolean hvz;

    /** The distributed-signature settings of a bank, new (unsaved) ones if none are stored. */
    public static DsBank get(BankSettings bank) {
        DsBank d = DB.find(DsBank.class).where().eq("bank", bank).setMaxRows(1).findOne();
        if (d == null) {
            d = new DsBank();
            d.bank = bank;
        }
        return d;
    }

    @ManyToOne
    private BankSettings bank;

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean v0) {
        this.activated = v0;
    }

    public boolean isHvz() {
        return hvz;
    }

    public void setHvz(boolean v0) {
        this.hvz = v0;
    }

    public void save() {
        DB.save(this);
    }
}
