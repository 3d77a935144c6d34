/** Stand-in for the maker's banking library: a standing order executed at an interval, stored through Ebean. */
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
@javax.persistence.Table(name = "app_periodic_payment")
public class PeriodicPayment extends AbstractPayment {

    /** How often a standing order is executed; stored by name. */
    public enum ExecutionInterval {
        WEEKLY("weekly"), BIWEEKLY("biweekly"), MONTHLY("monthly"), BIMONTHLY("bimonthly"), QUARTERLY("quarterly"),
        HALF_YEARLY("halfYearly"), YEARLY("yearly");

        private final String code;

        ExecutionInterval(String code) {
            this.code = code;
        }

        /** The key part of the interval's message, e.g. GeneralMessages.executionInterval.monthly. */
        public String getCode() {
            return code;
        }
    }

    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    @Lob private byte[] paymentData;
    private BigDecimal amount;
    private String amountCurrency;
    @ManyToOne private PaymentFolder folder;
    @ManyToOne private Account account;
    @Enumerated(EnumType.STRING) private PeriodicPayment.ExecutionInterval executionInterval;
    private Date firstExecutionDate;
    private Date nextExecutionDate;
    private Date lastExecutionDate;
    @ManyToOne private BankSettings bank;
    private Date previousExecutionDate;
    private String orderType;
    private boolean credit;
    private boolean urgent;
    private String recipient;
    private String recipientAccount;
    private String purpose;
    private String genericPurpose;
    private Boolean salaryPayment;
    private String originator;
    private String purposeReference;
    @ManyToOne private User createdUser;
    private String fileType;
    @Enumerated(EnumType.STRING) private HistoryLog.Version version;
    private boolean manualPayment;

    public static int countByAccount(Account account) {
        return DB.find(PeriodicPayment.class).where().eq("account", account).findCount();
    }

    public static void deleteByIds(List<Integer> ids) {
        DB.find(PeriodicPayment.class).where().idIn(ids).delete();
    }

    /** Moves the payments of a folder out of it. */
    public static void removeFolderReferences(PaymentFolder folder) {
        removeFolderReferences(PeriodicPayment.class, folder);
    }

    /** Payments of the user's visible tenants in the folder (null: all; NULL_FOLDER: without folder). */
    static ExpressionList<PeriodicPayment> inFolder(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return whereInFolder(PeriodicPayment.class, user, folder, onlyWithPermission, withoutSalaries);
    }

    public static int getPeriodicPaymentsCount(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return inFolder(user, folder, onlyWithPermission, withoutSalaries).findCount();
    }

    public static List<Integer> getIdContainedInFolder(User user, PaymentFolder folder, boolean onlyWithPermission, boolean withoutSalaries) {
        return inFolder(user, folder, onlyWithPermission, withoutSalaries).findIds();
    }

    /** Saves the payment as changed by the user, a new one as made by him; with {@code lock} the user also keeps it locked. */
    public void save(User user, boolean lock) {
        if (getId() == null) {
            this.createdUser = user;
        }
        this.lastChangedBy = user;
        this.lastChanged = new Date();
        if (lock) {
            this.lockingUser = user;
        }
        DB.save(this);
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

    /** The file type if there is one, else the order type. */
    public String getOrderTypeOrFileType() {
        return fileType != null && !fileType.isEmpty() ? fileType : orderType;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public void setPmtType(PaymentTransferType.PmtType v0) {
        this.pmtType = v0;
    }

    public byte[] getPaymentData() {
        return paymentData;
    }

    public void setPaymentData(byte[] v0) {
        this.paymentData = v0;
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

    public PaymentFolder getFolder() {
        return folder;
    }

    public void setFolder(PaymentFolder v0) {
        this.folder = v0;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public PeriodicPayment.ExecutionInterval getExecutionInterval() {
        return executionInterval;
    }

    public void setExecutionInterval(PeriodicPayment.ExecutionInterval v0) {
        this.executionInterval = v0;
    }

    public Date getFirstExecutionDate() {
        return firstExecutionDate;
    }

    public void setFirstExecutionDate(Date v0) {
        this.firstExecutionDate = v0;
    }

    public Date getNextExecutionDate() {
        return nextExecutionDate;
    }

    public void setNextExecutionDate(Date v0) {
        this.nextExecutionDate = v0;
    }

    public Date getLastExecutionDate() {
        return lastExecutionDate;
    }

    public void setLastExecutionDate(Date v0) {
        this.lastExecutionDate = v0;
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public Date getPreviousExecutionDate() {
        return previousExecutionDate;
    }

    public void setPreviousExecutionDate(Date v0) {
        this.previousExecutionDate = v0;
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

    public String getGenericPurpose() {
        return genericPurpose;
    }

    public void setGenericPurpose(String v0) {
        this.genericPurpose = v0;
    }

    public Boolean getSalaryPayment() {
        return salaryPayment;
    }

    public void setSalaryPayment(Boolean v0) {
        this.salaryPayment = v0;
    }

    public String getPurposeReference() {
        return purposeReference;
    }

    public User getCreatedUser() {
        return createdUser;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String v0) {
        this.originator = v0;
    }

    public void setFileType(String v0) {
        this.fileType = v0;
    }

    public static PeriodicPayment findById(int p0) {
        return DB.find(PeriodicPayment.class).where().idEq(p0).setMaxRows(1).findOne();
    }
}
