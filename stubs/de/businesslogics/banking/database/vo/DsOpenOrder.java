/** Stand-in for the maker's banking library: an order waiting for distributed signatures, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Query;
import java.math.BigDecimal;
import java.sql.Timestamp;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_ds_open_order")
public class DsOpenOrder {

    @ManyToOne private WorkspaceFile orderData;
    @ManyToOne private WorkspaceFile paymentData;
    @Enumerated(EnumType.ORDINAL) private PaymentTransferType.PmtType pmtType;
    @ManyToOne private BankUser bankUser;
    private String fileType;
    private String additionalOrderInfo;
    private BigDecimal amount;
    private String amountCurrency;
    private String customerId;
    private Integer datasize;
    @Id private Integer id;
    private Integer numSigDone;
    private Integer numSigRequired;
    private int numberOfVopPDNGResults;
    private int numberOfVopRCVCResults;
    private int numberOfVopRVMCResults;
    private int numberOfVopRVNAResults;
    private int numberOfVopRVNMResults;
    private String orderId;
    private String originator;
    private Timestamp submissionDate;
    private String userId;
    private String userName;
    private boolean signable;
    @ManyToOne private WorkspaceFile dataFile;

    /** Open orders of the user's bank accesses. */
    public static Query<DsOpenOrder> queryForUser(User user) {
        return DB.find(DsOpenOrder.class).where().eq("bankUser.user", user).query();
    }

    public WorkspaceFile getOrderData() {
        return orderData;
    }

    public WorkspaceFile getPaymentData() {
        return paymentData;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public BankUser getBankUser() {
        return bankUser;
    }

    public String getFileType() {
        return fileType;
    }

    public String getAdditionalOrderInfo() {
        return additionalOrderInfo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getAmountCurrency() {
        return amountCurrency;
    }

    public String getCustomerId() {
        return customerId;
    }

    public Integer getDatasize() {
        return datasize;
    }

    public Integer getId() {
        return id;
    }

    public Integer getNumSigDone() {
        return numSigDone;
    }

    public Integer getNumSigRequired() {
        return numSigRequired;
    }

    public int getNumberOfVopPDNGResults() {
        return numberOfVopPDNGResults;
    }

    public int getNumberOfVopRCVCResults() {
        return numberOfVopRCVCResults;
    }

    public int getNumberOfVopRVMCResults() {
        return numberOfVopRVMCResults;
    }

    public int getNumberOfVopRVNAResults() {
        return numberOfVopRVNAResults;
    }

    public int getNumberOfVopRVNMResults() {
        return numberOfVopRVNMResults;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginator() {
        return originator;
    }

    public Timestamp getSubmissionDate() {
        return submissionDate;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isSignable() {
        return signable;
    }

    public static Query<DsOpenOrder> queryForBankUser(BankUser p0) {
        return DB.find(DsOpenOrder.class).where().eq("bankUser", p0).query();
    }
}
