/**
 * Stand-in for the maker's banking library: one SEPA payment (credit transfer or direct debit)
 * with its payment information, as written to and read from pain messages.
 */
package de.businesslogics.format.sepa;

import java.math.BigDecimal;
import java.util.Date;

import de.businesslogics.format.AddressData;
import de.businesslogics.util.Currency;

public class SEPAPaymentData {

    public static final Currency EUR = Currency.getInstance("EUR");

    private GeneralSEPAWriter.Version sepaVersion;
    private String pmtInfId;
    private String initiatingParty;
    private String originator;
    private String originatorIban;
    private String originatorBic;
    private AddressData originatorAddressData;
    private String ultimateOriginator;
    private String forwardingAgentBic;
    private String recipient;
    private String recipientIban;
    private String recipientBic;
    private String recipientLei;
    private AddressData recipientAddressData;
    private String recipientBankName;
    private AddressData recipientBankAddressData;
    private String recipientClearingSystemId;
    private String intermediaryBic;
    private String ultimateRecipient;
    private BigDecimal amount;
    private Currency currency = EUR;
    private Currency accountCurrency;
    private Date executionDate;
    private String endToEndId;
    private String purpose;
    private String purposeReference;
    private String purposeReferenceTypeCode;
    private String purposeCode;
    private String paymentCategory;
    private String serviceLevel;
    private String localInstrument;
    private String instructionPriority;
    private String chargeBearer;
    private String paymentMethod;
    private String instructionForDebtorAgent;
    private ChequeInstructionData chequeInstructionData;
    private String creditorId;
    private String mandateId;
    private Date mandateSignDate;
    private String debitType;
    private String sequenceType;
    private String originalCreditor;
    private String originalCreditorId;
    private String originalMandateId;
    private String originalRecipientIban;
    private String originalRecipientBic;
    private boolean hasStructuredPurpose;
    private boolean displayAsSingleBooking;
    private boolean hasExecutionTime;
    private boolean relayPayment;
    private boolean recipientAccountHasChanged;
    private boolean recipientBankHasChanged;
    private Boolean credit;

    /** True for a credit transfer: as read from a file, else as long as no debit type or mandate is set. */
    public boolean isCredit() {
        return credit != null ? credit : debitType == null && mandateId == null;
    }

    void setCredit(boolean credit) {
        this.credit = credit;
    }

    /** True if the mandate of a direct debit was amended: original creditor, mandate or account are given. */
    public boolean hasModifiedMandate() {
        return originalCreditor != null || originalCreditorId != null || originalMandateId != null
                || originalRecipientIban != null || originalRecipientBic != null
                || recipientAccountHasChanged || recipientBankHasChanged;
    }

    public boolean hasStructuredPurpose() {
        return hasStructuredPurpose;
    }

    public void setHasStructuredPurpose(boolean hasStructuredPurpose) {
        this.hasStructuredPurpose = hasStructuredPurpose;
    }

    /** True if the bank shall book the payment on its own instead of in a batch. */
    public boolean displayAsSingleBooking() {
        return displayAsSingleBooking;
    }

    public void setDisplayAsSingleBooking(boolean displayAsSingleBooking) {
        this.displayAsSingleBooking = displayAsSingleBooking;
    }

    /** True if the execution date carries a time of day (requested execution date and time). */
    public boolean hasExecutionTime() {
        return hasExecutionTime;
    }

    void setHasExecutionTime(boolean hasExecutionTime) {
        this.hasExecutionTime = hasExecutionTime;
    }

    public boolean isRelayPayment() {
        return relayPayment;
    }

    public void setRecipientAccountHasChanged(boolean recipientAccountHasChanged) {
        this.recipientAccountHasChanged = recipientAccountHasChanged;
    }

    public void setRecipientBankHasChanged(boolean recipientBankHasChanged) {
        this.recipientBankHasChanged = recipientBankHasChanged;
    }

    boolean recipientAccountHasChanged() {
        return recipientAccountHasChanged;
    }

    boolean recipientBankHasChanged() {
        return recipientBankHasChanged;
    }

    public GeneralSEPAWriter.Version getSepaVersion() {
        return sepaVersion;
    }

    void setSepaVersion(GeneralSEPAWriter.Version sepaVersion) {
        this.sepaVersion = sepaVersion;
    }

    public String getPmtInfId() {
        return pmtInfId;
    }

    void setPmtInfId(String pmtInfId) {
        this.pmtInfId = pmtInfId;
    }

    String getInitiatingParty() {
        return initiatingParty;
    }

    public void setInitiatingParty(String initiatingParty) {
        this.initiatingParty = initiatingParty;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public String getOriginatorIban() {
        return originatorIban;
    }

    public void setOriginatorIban(String originatorIban) {
        this.originatorIban = originatorIban;
    }

    public String getOriginatorBic() {
        return originatorBic;
    }

    public void setOriginatorBic(String originatorBic) {
        this.originatorBic = originatorBic;
    }

    public AddressData getOriginatorAddressData() {
        return originatorAddressData;
    }

    public void setOriginatorAddressData(AddressData originatorAddressData) {
        this.originatorAddressData = originatorAddressData;
    }

    public String getUltimateOriginator() {
        return ultimateOriginator;
    }

    public void setUltimateOriginator(String ultimateOriginator) {
        this.ultimateOriginator = ultimateOriginator;
    }

    public String getForwardingAgentBic() {
        return forwardingAgentBic;
    }

    public void setForwardingAgentBic(String forwardingAgentBic) {
        this.forwardingAgentBic = forwardingAgentBic;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipientIban() {
        return recipientIban;
    }

    public void setRecipientIban(String recipientIban) {
        this.recipientIban = recipientIban;
    }

    public String getRecipientBic() {
        return recipientBic;
    }

    public void setRecipientBic(String recipientBic) {
        this.recipientBic = recipientBic;
    }

    public String getRecipientLei() {
        return recipientLei;
    }

    public void setRecipientLei(String recipientLei) {
        this.recipientLei = recipientLei;
    }

    public AddressData getRecipientAddressData() {
        return recipientAddressData;
    }

    public void setRecipientAddressData(AddressData recipientAddressData) {
        this.recipientAddressData = recipientAddressData;
    }

    public String getRecipientBankName() {
        return recipientBankName;
    }

    public void setRecipientBankName(String recipientBankName) {
        this.recipientBankName = recipientBankName;
    }

    public AddressData getRecipientBankAddressData() {
        return recipientBankAddressData;
    }

    public void setRecipientBankAddressData(AddressData recipientBankAddressData) {
        this.recipientBankAddressData = recipientBankAddressData;
    }

    public String getRecipientClearingSystemId() {
        return recipientClearingSystemId;
    }

    public void setRecipientClearingSystemId(String recipientClearingSystemId) {
        this.recipientClearingSystemId = recipientClearingSystemId;
    }

    public String getIntermediaryBic() {
        return intermediaryBic;
    }

    public void setIntermediaryBic(String intermediaryBic) {
        this.intermediaryBic = intermediaryBic;
    }

    public String getUltimateRecipient() {
        return ultimateRecipient;
    }

    public void setUltimateRecipient(String ultimateRecipient) {
        this.ultimateRecipient = ultimateRecipient;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Currency getAccountCurrency() {
        return accountCurrency;
    }

    public void setAccountCurrency(Currency accountCurrency) {
        this.accountCurrency = accountCurrency;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    /** The reference given, or a generated one ("TempMessageId-...") that stands for none. */
    public String getEndToEndId() {
        if (endToEndId == null || endToEndId.isEmpty())
            endToEndId = ("TempMessageId-" + java.util.UUID.randomUUID().toString().replace("-", "")).substring(0, 35);
        return endToEndId;
    }

    public void setEndToEndId(String endToEndId) {
        this.endToEndId = endToEndId;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getPurposeReference() {
        return purposeReference;
    }

    public void setPurposeReference(String purposeReference) {
        this.purposeReference = purposeReference;
    }

    String getPurposeReferenceTypeCode() {
        return purposeReferenceTypeCode;
    }

    public void setPurposeReferenceTypeCode(String purposeReferenceTypeCode) {
        this.purposeReferenceTypeCode = purposeReferenceTypeCode;
    }

    public String getPurposeCode() {
        return purposeCode;
    }

    public void setPurposeCode(String purposeCode) {
        this.purposeCode = purposeCode;
    }

    public String getPaymentCategory() {
        return paymentCategory;
    }

    public void setPaymentCategory(String paymentCategory) {
        this.paymentCategory = paymentCategory;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    String getLocalInstrument() {
        return localInstrument;
    }

    public void setLocalInstrument(String localInstrument) {
        this.localInstrument = localInstrument;
    }

    public String getInstructionPriority() {
        return instructionPriority;
    }

    public void setInstructionPriority(String instructionPriority) {
        this.instructionPriority = instructionPriority;
    }

    public String getChargeBearer() {
        return chargeBearer;
    }

    public void setChargeBearer(String chargeBearer) {
        this.chargeBearer = chargeBearer;
    }

    String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getInstructionForDebtorAgent() {
        return instructionForDebtorAgent;
    }

    public void setInstructionForDebtorAgent(String instructionForDebtorAgent) {
        this.instructionForDebtorAgent = instructionForDebtorAgent;
    }

    public ChequeInstructionData getChequeInstructionData() {
        return chequeInstructionData;
    }

    public void setChequeInstructionData(ChequeInstructionData chequeInstructionData) {
        this.chequeInstructionData = chequeInstructionData;
    }

    public String getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(String creditorId) {
        this.creditorId = creditorId;
    }

    public String getMandateId() {
        return mandateId;
    }

    public void setMandateId(String mandateId) {
        this.mandateId = mandateId;
    }

    public Date getMandateSignDate() {
        return mandateSignDate;
    }

    public void setMandateSignDate(Date mandateSignDate) {
        this.mandateSignDate = mandateSignDate;
    }

    public String getDebitType() {
        return debitType;
    }

    public void setDebitType(String debitType) {
        this.debitType = debitType;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(String sequenceType) {
        this.sequenceType = sequenceType;
    }

    String getOriginalCreditor() {
        return originalCreditor;
    }

    public void setOriginalCreditor(String originalCreditor) {
        this.originalCreditor = originalCreditor;
    }

    String getOriginalCreditorId() {
        return originalCreditorId;
    }

    public void setOriginalCreditorId(String originalCreditorId) {
        this.originalCreditorId = originalCreditorId;
    }

    String getOriginalMandateId() {
        return originalMandateId;
    }

    public void setOriginalMandateId(String originalMandateId) {
        this.originalMandateId = originalMandateId;
    }

    String getOriginalRecipientIban() {
        return originalRecipientIban;
    }

    public void setOriginalRecipientIban(String originalRecipientIban) {
        this.originalRecipientIban = originalRecipientIban;
    }

    String getOriginalRecipientBic() {
        return originalRecipientBic;
    }

    public void setOriginalRecipientBic(String originalRecipientBic) {
        this.originalRecipientBic = originalRecipientBic;
    }
}
