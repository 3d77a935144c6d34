/** Stand-in for the maker's banking library: the payment settings of a bank, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_payment_properties")
public class PaymentProperties {

    @Id private Integer id;
    private Boolean dtazvOneLogicalFilePerOrder;
    private Boolean mT101OneLogicalFilePerOrder;
    private Boolean mT101SwiftHeader;
    private Integer sepaMaxExecDate;
    private Integer sepaLeadTimeForDebits;
    private Integer sepaMaxUrgentPaymentsPerFile;

    /** The payment settings of a bank, new (unsaved) ones if none are stored. */
    public static PaymentProperties findForBank(BankSettings bank) {
        PaymentProperties p = findExistingForBank(bank);
        if (p == null) {
            p = new PaymentProperties();
            p.bank = bank;
        }
        return p;
    }

    public static PaymentProperties findExistingForBank(BankSettings bank) {
        return DB.find(PaymentProperties.class).where().eq("bank", bank).setMaxRows(1).findOne();
    }

    @ManyToOne
    private BankSettings bank;

    public Boolean getDtazvOneLogicalFilePerOrder() {
        return dtazvOneLogicalFilePerOrder;
    }

    public void setDtazvOneLogicalFilePerOrder(Boolean v0) {
        this.dtazvOneLogicalFilePerOrder = v0;
    }

    public Boolean getMT101OneLogicalFilePerOrder() {
        return mT101OneLogicalFilePerOrder;
    }

    public void setMT101OneLogicalFilePerOrder(Boolean v0) {
        this.mT101OneLogicalFilePerOrder = v0;
    }

    public Boolean getMT101SwiftHeader() {
        return mT101SwiftHeader;
    }

    public void setMT101SwiftHeader(Boolean v0) {
        this.mT101SwiftHeader = v0;
    }

    /** How many days ahead a SEPA payment may be dated; a year unless the bank says otherwise. */
    public Integer getSepaMaxExecDate() {
        return sepaMaxExecDate != null ? sepaMaxExecDate : 365;
    }

    public void setSepaMaxExecDate(Integer v0) {
        this.sepaMaxExecDate = v0;
    }

    /** The business days a direct debit must be sent ahead; one unless the bank says otherwise. */
    public Integer getSepaLeadTimeForDebits() {
        return sepaLeadTimeForDebits != null ? sepaLeadTimeForDebits : 1;
    }

    public void setSepaLeadTimeForDebits(Integer v0) {
        this.sepaLeadTimeForDebits = v0;
    }

    public Integer getSepaMaxUrgentPaymentsPerFile() {
        return sepaMaxUrgentPaymentsPerFile;
    }

    public void setSepaMaxUrgentPaymentsPerFile(Integer v0) {
        this.sepaMaxUrgentPaymentsPerFile = v0;
    }

    public BankSettings getBank() {
        return bank;
    }

    public void save() {
        DB.save(this);
    }
}
