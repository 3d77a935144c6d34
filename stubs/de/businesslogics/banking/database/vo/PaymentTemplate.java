/** Stand-in for the maker's banking library: a named payment template, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import java.math.BigDecimal;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_payment_template")
public class PaymentTemplate extends AbstractPayment {

    private BigDecimal amount;
    private String amountCurrency;
    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    @ManyToOne private Account account;
    @ManyToOne private PaymentFolder folder;
    @Lob private byte[] paymentData;
    @ManyToOne private BankSettings bank;
    private String name;
    @ManyToOne private Tenant tenant;
    private Boolean salaryPayment;
    private String originator;
    private String recipient;
    private String recipientAccount;
    private String genericPurpose;
    private String genericPurposeReference;
    @Enumerated(EnumType.STRING) private HistoryLog.Version version;
    private boolean manualPayment;

    public static int countByAccount(Account account) {
        return DB.find(PaymentTemplate.class).where().eq("account", account).findCount();
    }

    public static void deleteByIds(List<Integer> ids) {
        DB.find(PaymentTemplate.class).where().idIn(ids).delete();
    }

    /** Moves the payments of a folder out of it. */
    public static void removeFolderReferences(PaymentFolder folder) {
        removeFolderReferences(PaymentTemplate.class, folder);
    }

    /** Payments of the user's visible tenants in the folder (null: all; NULL_FOLDER: without folder). */
    static ExpressionList<PaymentTemplate> inFolder(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return whereInFolder(PaymentTemplate.class, user, folder, onlyWithPermission, withoutSalaries);
    }

    public static int getPaymentTemplatesCount(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return inFolder(user, folder, onlyWithPermission, withoutSalaries).findCount();
    }

    public static List<Integer> getIdContainedInFolder(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return inFolder(user, folder, onlyWithPermission, withoutSalaries).findIds();
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getAmountCurrency() {
        return amountCurrency;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public Account getAccount() {
        return account;
    }

    public PaymentFolder getFolder() {
        return folder;
    }

    public byte[] getPaymentData() {
        return paymentData;
    }

    public BankSettings getBank() {
        return bank;
    }

    public String getName() {
        return name;
    }

    public void save() {
        DB.save(this);
    }

    public static PaymentTemplate findTemplateByNameAndTenant(String p0, Tenant p1) {
        return DB.find(PaymentTemplate.class).where().eq("name", p0).eq("tenant", p1).setMaxRows(1).findOne();
    }

    public void setFolder(PaymentFolder v0) {
        this.folder = v0;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public void setPmtType(PaymentTransferType.PmtType v0) {
        this.pmtType = v0;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public String getOriginator() {
        return originator;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    /** The purpose with the placeholders of a generic purpose ({DD}, {MM}, ...) not filled in. */
    public String getGenericPurpose() {
        return genericPurpose;
    }

    public void setGenericPurpose(String v0) {
        this.genericPurpose = v0;
    }

    public String getGenericPurposeReference() {
        return genericPurposeReference;
    }

    public void setOriginator(String v0) {
        this.originator = v0;
    }

    public void setRecipient(String v0) {
        this.recipient = v0;
    }

    public void setRecipientAccount(String v0) {
        this.recipientAccount = v0;
    }

    public void setAmount(BigDecimal v0) {
        this.amount = v0;
    }

    public void setAmountCurrency(String v0) {
        this.amountCurrency = v0;
    }

    public void setSalaryPayment(Boolean v0) {
        this.salaryPayment = v0;
    }

    public void setPaymentData(byte[] v0) {
        this.paymentData = v0;
    }
}
