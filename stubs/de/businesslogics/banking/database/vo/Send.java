/** Stand-in for the maker's banking library: an order sent to a bank, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_send")
public class Send {

    public enum State {
        FINISHED_ERROR, NOT_CONFIRMED, SENT, SIGNATURE_STILL_MISSING
    }

    @ManyToOne private WorkspaceFile file;
    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    @ManyToOne private BankSettings bank;
    @Id private Integer id;
    @Enumerated(EnumType.STRING) private Send.State state;
    private Long size;
    private String orderType;
    private String fileType;
    private String orderNumber;
    private String originalSendType;
    private BigDecimal amount;
    private String currency;
    private String origFileName;
    private Date sent;
    private String sender;
    @ManyToOne private User sendingUser;
    @ManyToOne private Send callback;
    @ManyToOne private Account account;
    private String hash;
    @ManyToOne private User user;

    /** Sent orders of the bank with that order type (or file type) and order number, sent on the submission day. */
    public static List<Send> findByOrderDetails(BankSettings bank, String orderOrFileType, String orderNumber, Timestamp submissionDate) {
        ExpressionList<Send> where = DB.find(Send.class).where().eq("bank", bank).eq("orderNumber", orderNumber)
                .or().eq("orderType", orderOrFileType).eq("fileType", orderOrFileType).endOr();
        if (submissionDate != null) {
            long day = 24L * 60 * 60 * 1000;
            where.between("sent", new Date(submissionDate.getTime() - day), new Date(submissionDate.getTime() + day));
        }
        return where.orderBy("sent desc").findList();
    }

    /** The file type (EBICS 2.5) or business transaction format (EBICS 3) of the order. */
    public String getFileTypeOrBTF() {
        return fileType;
    }

    public WorkspaceFile getFile() {
        return file;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public BankSettings getBank() {
        return bank;
    }

    public Integer getId() {
        return id;
    }

    public Send.State getState() {
        return state;
    }

    public Long getSize() {
        return size;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getFileType() {
        return fileType;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getOriginalSendType() {
        return originalSendType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOrigFileName() {
        return origFileName;
    }

    public Date getSent() {
        return sent;
    }

    public String getSender() {
        return sender;
    }

    public User getSendingUser() {
        return sendingUser;
    }

    public void setCallback(Send v0) {
        this.callback = v0;
    }

    public void setFile(WorkspaceFile v0) {
        this.file = v0;
    }

    public void setPmtType(PaymentTransferType.PmtType v0) {
        this.pmtType = v0;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public void setState(Send.State v0) {
        this.state = v0;
    }

    public void setSize(Long v0) {
        this.size = v0;
    }

    public void setOrderType(String v0) {
        this.orderType = v0;
    }

    public void setFileType(String v0) {
        this.fileType = v0;
    }

    public void setOrderNumber(String v0) {
        this.orderNumber = v0;
    }

    public void setOriginalSendType(String v0) {
        this.originalSendType = v0;
    }

    public void setAmount(BigDecimal v0) {
        this.amount = v0;
    }

    public void setCurrency(String v0) {
        this.currency = v0;
    }

    public void setOrigFileName(String v0) {
        this.origFileName = v0;
    }

    public void setSent(Date v0) {
        this.sent = v0;
    }

    public void setSender(String v0) {
        this.sender = v0;
    }

    public void setSendingUser(User v0) {
        this.sendingUser = v0;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public void setHash(String v0) {
        this.hash = v0;
    }

    public void setUser(User v0) {
        this.user = v0;
    }

    public static int findCountByAccount(Account p0) {
        return DB.find(Send.class).where().eq("account", p0).findCount();
    }

    public void save() {
        DB.save(this);
    }

    public static Send findNewestByHash(String p0) {
        return DB.find(Send.class).where().eq("hash", p0).setMaxRows(1).findOne();
    }

    public static Query<Send> findSendByUser(User p0, boolean p1) {
        return DB.find(Send.class).where().eq("user", p0).query();
    }
}
