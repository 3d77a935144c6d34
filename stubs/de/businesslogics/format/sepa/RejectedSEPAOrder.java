/** Stand-in for the maker's banking library: a payment or order that a SEPA status report (pain.002) rejects, with the reason. */
package de.businesslogics.format.sepa;

import java.math.BigDecimal;

public class RejectedSEPAOrder {

    private String orderType;
    private String orderNumber;
    private String messageId;
    private String paymentInfoId;
    private String endToEndId;
    private String status;
    private String reasonCode;
    private String additionalInfo;
    private BigDecimal amount;
    private String currency;
    private String counterpartyName;
    private String counterpartyAccount;

    RejectedSEPAOrder() {
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /** Id of the original message (MsgId of the rejected file). */
    public String getMessageId() {
        return messageId;
    }

    public String getPaymentInfoId() {
        return paymentInfoId;
    }

    /** End-to-end id of the rejected transaction; null when a whole file or block is rejected. */
    public String getEndToEndId() {
        return endToEndId;
    }

    /** Status code, e.g. RJCT. */
    public String getStatus() {
        return status;
    }

    /** ISO 20022 status reason code, e.g. AC01. */
    public String getReasonCode() {
        return reasonCode;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCounterpartyName() {
        return counterpartyName;
    }

    public String getCounterpartyAccount() {
        return counterpartyAccount;
    }

    void setLevel(String messageId, String paymentInfoId, String endToEndId) {
        this.messageId = messageId;
        this.paymentInfoId = paymentInfoId;
        this.endToEndId = endToEndId;
    }

    void setReason(String status, String reasonCode, String additionalInfo) {
        this.status = status;
        this.reasonCode = reasonCode;
        this.additionalInfo = additionalInfo;
    }

    void setTransaction(BigDecimal amount, String currency, String counterpartyName, String counterpartyAccount) {
        this.amount = amount;
        this.currency = currency;
        this.counterpartyName = counterpartyName;
        this.counterpartyAccount = counterpartyAccount;
    }
}
