/** Stand-in for the maker's banking library: a payment that was signed and sent, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_signed_payment")
public class SignedPayment extends AbstractPayment {

    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    @Lob private byte[] paymentData;
    @ManyToOne private Send send;
    private BigDecimal amount;
    private BigDecimal salaryAmount;
    private String amountCurrency;
    @ManyToOne private PaymentFolder folder;
    @ManyToOne private Account account;
    private Boolean salaryPayment;
    private boolean manualPayment;
    @ManyToOne private User createdUser;
    private Date executionDate;
    private String originator;
    private String pmtInfId;
    private String purpose;
    private String purposeReference;
    private String recipient;
    private String recipientAccount;
    private String reference;
    private boolean credit;
    @ManyToOne private Send callback;
    @Enumerated(EnumType.STRING) private HistoryLog.Version version;

    public static int findCountByAccount(Account account) {
        return DB.find(SignedPayment.class).where().eq("account", account).findCount();
    }

    /** Moves the payments of a folder out of it. */
    public static void removeFolderReferences(PaymentFolder folder) {
        removeFolderReferences(SignedPayment.class, folder);
    }

    /** Payments of the user's visible tenants in the folder (null: all; NULL_FOLDER: without folder). */
    static ExpressionList<SignedPayment> inFolder(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return whereInFolder(SignedPayment.class, user, folder, onlyWithPermission, withoutSalaries);
    }

    /** Signed payments of the folder; {@code onlySent} keeps those whose order was sent. */
    public static int getSignedPaymentsCount(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries, boolean onlySent) {
        ExpressionList<SignedPayment> where = inFolder(user, folder, onlyWithPermission, withoutSalaries);
        if (onlySent) {
            where.isNotNull("send");
        }
        return where.findCount();
    }

    public static List<SignedPayment> findBySend(Send send) {
        return DB.find(SignedPayment.class).where().eq("send", send).findList();
    }

    /** Signed payments of the given orders the user may see. */
    public static Query<SignedPayment> getDefaultQuery(User user, List<Send> sends, boolean onlyWithPermission, boolean withoutSalaries, boolean onlyManual) {
        ExpressionList<SignedPayment> where = inFolder(user, null, onlyWithPermission, withoutSalaries);
        if (sends != null) {
            where.in("send", sends);
        }
        if (onlyManual) {
            where.eq("manualPayment", true);
        }
        return where.orderBy("id").query();
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public byte[] getPaymentData() {
        return paymentData;
    }

    public Send getSend() {
        return send;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getSalaryAmount() {
        return salaryAmount;
    }

    public String getAmountCurrency() {
        return amountCurrency;
    }

    public PaymentFolder getFolder() {
        return folder;
    }

    public Account getAccount() {
        return account;
    }

    public Boolean isSalaryPayment() {
        return salaryPayment;
    }

    public boolean isManualPayment() {
        return manualPayment;
    }

    public User getCreatedUser() {
        return createdUser;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public String getOriginator() {
        return originator;
    }

    public String getPmtInfId() {
        return pmtInfId;
    }

    public void setPmtInfId(String v0) {
        this.pmtInfId = v0;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getPurposeReference() {
        return purposeReference;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    public String getReference() {
        return reference;
    }

    public boolean isCredit() {
        return credit;
    }

    public void setCallback(Send v0) {
        this.callback = v0;
    }

    public void setAmount(BigDecimal v0) {
        this.amount = v0;
    }

    public void setSalaryAmount(BigDecimal v0) {
        this.salaryAmount = v0;
    }

    public void setAmountCurrency(String v0) {
        this.amountCurrency = v0;
    }

    public void setExecutionDate(Date v0) {
        this.executionDate = v0;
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

    public void setPurpose(String v0) {
        this.purpose = v0;
    }

    public void setPurposeReference(String v0) {
        this.purposeReference = v0;
    }

    public void setReference(String v0) {
        this.reference = v0;
    }

    public void setCredit(boolean v0) {
        this.credit = v0;
    }

    public void setSalaryPayment(Boolean v0) {
        this.salaryPayment = v0;
    }

    public void setPaymentData(byte[] v0) {
        this.paymentData = v0;
    }

    public void save() {
        DB.save(this);
    }

    public void setFolder(PaymentFolder v0) {
        this.folder = v0;
    }

    public void setSend(Send v0) {
        this.send = v0;
    }

    public void setPmtType(PaymentTransferType.PmtType v0) {
        this.pmtType = v0;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public void setManualPayment(boolean v0) {
        this.manualPayment = v0;
    }

    public void setCreatedUser(User v0) {
        this.createdUser = v0;
    }
}
