/** Stand-in for the maker's banking library: a signed or rejected order of the distributed signature history, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_ds_order_details")
public class DsOrderDetails {

    public enum State {
        CONFIRMED, WAITING
    }

    public enum Type {
        REJECTED, SIGNED
    }

    @ManyToOne private WorkspaceFile dataFile;
    @ManyToOne private WorkspaceFile paymentData;
    @ManyToOne private BankSettings bank;
    private Integer numSigDone;
    private Integer numSigRequired;
    @ManyToMany private List<DsSigningInfo> signingInfos = new ArrayList<>();
    private String errorCode;
    @Enumerated(EnumType.STRING) private DsOrderDetails.State state;
    @Id private Integer id;
    private BigDecimal amount;
    private String amountCurrency;
    @Lob private byte[] ticket;
    @Enumerated(EnumType.STRING) private DsOrderDetails.Type type;
    private String fileType;
    private String orderId;
    private String additionalOrderInfo;
    private Timestamp submissionDate;
    private String customerId;
    private String userId;
    private String userName;
    private String signatureHash;
    private Integer datasize;
    private String filename;
    @ManyToOne private Account account;
    @ManyToOne private WorkspaceFile orderData;

    public static void delete(DsOrderDetails order) {
        DB.delete(order);
    }

    /** Signed or rejected orders of the banks the user may see. */
    public static Query<DsOrderDetails> findByTypeAndBanks(Type type, User user) {
        ExpressionList<DsOrderDetails> where = DB.find(DsOrderDetails.class).where().eq("type", type);
        if (!user.isAdmin()) {
            where.in("bank", BankSettings.findBanksForUser(user));
        }
        return where.query();
    }

    /** Orders of the bank with one of the file types, that order id, submission time and customer id. */
    public static List<DsOrderDetails> findByOrder(BankSettings bank, List<String> fileTypes, String orderId, Timestamp submissionDate, String customerId) {
        ExpressionList<DsOrderDetails> where = DB.find(DsOrderDetails.class).where().eq("bank", bank).in("fileType", fileTypes)
                .eq("orderId", orderId);
        where = submissionDate == null ? where.isNull("submissionDate") : where.eq("submissionDate", submissionDate);
        where = customerId == null ? where.isNull("customerId") : where.eq("customerId", customerId);
        return where.orderBy("id").findList();
    }

    @Enumerated(EnumType.ORDINAL)
    private PaymentTransferType.PmtType pmtType;

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public void setPmtType(PaymentTransferType.PmtType pmtType) {
        this.pmtType = pmtType;
    }

    public WorkspaceFile getDataFile() {
        return dataFile;
    }

    public void setDataFile(WorkspaceFile v0) {
        this.dataFile = v0;
    }

    public WorkspaceFile getPaymentData() {
        return paymentData;
    }

    public void setPaymentData(WorkspaceFile v0) {
        this.paymentData = v0;
    }

    public BankSettings getBank() {
        return bank;
    }

    public Integer getNumSigDone() {
        return numSigDone;
    }

    public void setNumSigDone(Integer v0) {
        this.numSigDone = v0;
    }

    public Integer getNumSigRequired() {
        return numSigRequired;
    }

    public void setNumSigRequired(Integer v0) {
        this.numSigRequired = v0;
    }

    public List<DsSigningInfo> getSigningInfos() {
        return signingInfos;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String v0) {
        this.errorCode = v0;
    }

    public DsOrderDetails.State getState() {
        return state;
    }

    public void setState(DsOrderDetails.State v0) {
        this.state = v0;
    }

    public Integer getId() {
        return id;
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

    public byte[] getTicket() {
        return ticket;
    }

    public void setTicket(byte[] v0) {
        this.ticket = v0;
    }

    public DsOrderDetails.Type getType() {
        return type;
    }

    public void setType(DsOrderDetails.Type v0) {
        this.type = v0;
    }

    public String getFileType() {
        return fileType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAdditionalOrderInfo() {
        return additionalOrderInfo;
    }

    public void setAdditionalOrderInfo(String v0) {
        this.additionalOrderInfo = v0;
    }

    public Timestamp getSubmissionDate() {
        return submissionDate;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String v0) {
        this.userId = v0;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String v0) {
        this.userName = v0;
    }

    public String getSignatureHash() {
        return signatureHash;
    }

    public void setSignatureHash(String v0) {
        this.signatureHash = v0;
    }

    public Integer getDatasize() {
        return datasize;
    }

    public void setDatasize(Integer v0) {
        this.datasize = v0;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String v0) {
        this.filename = v0;
    }

    public void save() {
        DB.save(this);
    }

    public static int findCountByAccount(Account p0) {
        return DB.find(DsOrderDetails.class).where().eq("account", p0).findCount();
    }
}
