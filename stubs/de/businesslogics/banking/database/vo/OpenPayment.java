/** Stand-in for the maker's banking library: a payment not yet sent, lockable by a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_open_payment")
public class OpenPayment extends AbstractPayment {

    private BigDecimal amount;
    private String amountCurrency;
    @ManyToOne private Account account;
    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    @ManyToOne private PaymentFolder folder;
    @ManyToOne private BankSettings bank;
    private String orderType;
    private boolean credit;
    private boolean urgent;
    private String recipient;
    private String recipientAccount;
    private String purpose;
    private java.sql.Timestamp executionDate;
    @Lob private byte[] paymentData;
    private Boolean salaryPayment;
    private String originator;
    @ManyToOne private User creator;
    private String purposeReference;
    private String fileType;
    @Enumerated(EnumType.STRING) private HistoryLog.Version version = HistoryLog.Version.CURRENT;
    private boolean manualPayment;

    public static int countByAccount(Account account) {
        return DB.find(OpenPayment.class).where().eq("account", account).findCount();
    }

    public static void deleteByIds(List<Integer> ids) {
        DB.find(OpenPayment.class).where().idIn(ids).delete();
    }

    /** Moves the payments of a folder out of it. */
    public static void removeFolderReferences(PaymentFolder folder) {
        removeFolderReferences(OpenPayment.class, folder);
    }

    /** Payments of the user's visible tenants in the folder (null: all; NULL_FOLDER: without folder). */
    static ExpressionList<OpenPayment> inFolder(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return whereInFolder(OpenPayment.class, user, folder, onlyWithPermission, withoutSalaries);
    }

    public static int getOpenPaymentsCount(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return inFolder(user, folder, onlyWithPermission, withoutSalaries).findCount();
    }

    public static List<Integer> getIdContainedInFolder(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return inFolder(user, folder, onlyWithPermission, withoutSalaries).findIds();
    }

    /** Saves the payment as changed by the user; with {@code lock} the user also keeps it locked. */
    public void save(User user, boolean lock) {
        this.lastChangedBy = user;
        this.lastChanged = new Date();
        if (lock) {
            this.lockingUser = user;
        }
        DB.save(this);
    }

    /** Locks the payment for the user. */
    public static void lockPayment(User user, OpenPayment payment) {
        payment.lockBy(user);
        DB.save(payment);
    }

    /** Locks all payments for the user; false (and nothing locked) if one is locked by someone. */
    public static boolean lockPayments(User user, List<OpenPayment> payments) {
        for (OpenPayment p : payments) {
            DB.refresh(p);
            if (p.lockingUser != null) {
                return false;
            }
        }
        for (OpenPayment p : payments) {
            lockPayment(user, p);
        }
        return true;
    }

    /** The user locking one of the payments, or null. */
    public static User getLockingUser(List<OpenPayment> payments) {
        for (OpenPayment p : payments) {
            if (p.lockingUser != null) {
                return p.lockingUser;
            }
        }
        return null;
    }

    /** Sets the locking user on the bean itself, so that the enhanced entity records the change. */
    private void lockBy(User user) {
        this.lockingUser = user;
    }

    public User getLockingUser() {
        return lockingUser;
    }

    /** Unlocks the payments; returns how many were locked. */
    public static int unlockPayments(List<OpenPayment> payments) {
        int count = 0;
        for (OpenPayment p : payments) {
            if (p.lockingUser != null) {
                p.lockBy(null);
                DB.save(p);
                count++;
            }
        }
        return count;
    }

    public static int unlockPayments() {
        return unlockPayments(DB.find(OpenPayment.class).where().isNotNull("lockingUser").findList());
    }

    /** Unlocks the payments of the given banks (by bank id). */
    public static int unlockPaymentsForBanks(List<Integer> bankIds) {
        return unlockPayments(DB.find(OpenPayment.class).where().isNotNull("lockingUser").in("bank.bankId", bankIds).findList());
    }

    @ManyToOne
    private User lockingUser;
    @ManyToOne
    private User lastChangedBy;
    private Date lastChanged;

    /** The file type (EBICS 2.5) or business transaction format (EBICS 3) the payment is sent with. */
    public String getFileTypeOrBTF() {
        return fileType;
    }

    /** The file type (BTF) at banks on EBICS 3 (H005 or newer) or when there is no order type, else the order type. */
    public String getOrderTypeOrFileType() {
        boolean btf = getBank() == null || de.businesslogics.banking.api.BankUtils.isProtocolH005OrNewer(getBank().getProtocolVersion());
        if (!btf && orderType != null && !orderType.isEmpty()) {
            return orderType;
        }
        return fileType != null && !fileType.isEmpty() ? fileType : orderType;
    }

    /** Deletes the payments the user has sent. */
    public static void deletePayments(User user, List<OpenPayment> payments) {
        DB.deleteAll(payments);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal v0) {
        this.amount = v0;
    }

    public String getAmountCurrency() {
        return amountCurrency;
    }

    public void setAmountCurrency(String v0) {
        this.amountCurrency = v0;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public void setPmtType(PaymentTransferType.PmtType v0) {
        this.pmtType = v0;
    }

    public PaymentFolder getFolder() {
        return folder;
    }

    public void setFolder(PaymentFolder v0) {
        this.folder = v0;
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String v0) {
        this.orderType = v0;
    }

    public boolean isCredit() {
        return credit;
    }

    public void setCredit(boolean v0) {
        this.credit = v0;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean v0) {
        this.urgent = v0;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String v0) {
        this.recipient = v0;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    public void setRecipientAccount(String v0) {
        this.recipientAccount = v0;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String v0) {
        this.purpose = v0;
    }

    public java.sql.Timestamp getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date v0) {
        this.executionDate = v0 == null ? null : new java.sql.Timestamp(v0.getTime());
    }

    public byte[] getPaymentData() {
        return paymentData;
    }

    public void setPaymentData(byte[] v0) {
        this.paymentData = v0;
    }

    public Boolean getSalaryPayment() {
        return salaryPayment;
    }

    public void setSalaryPayment(Boolean v0) {
        this.salaryPayment = v0;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String v0) {
        this.originator = v0;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User v0) {
        this.creator = v0;
    }

    public String getPurposeReference() {
        return purposeReference;
    }

    public void setPurposeReference(String v0) {
        this.purposeReference = v0;
    }

    public void setFileType(String v0) {
        this.fileType = v0;
    }

    public static OpenPayment findById(Integer p0) {
        return DB.find(OpenPayment.class).where().idEq(p0).setMaxRows(1).findOne();
    }
}
