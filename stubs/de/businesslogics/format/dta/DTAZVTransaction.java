/** Stand-in for the maker's banking library: one DTAZV payment order (T record, 768 characters) with its reports to the Bundesbank. */
package de.businesslogics.format.dta;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DTAZVTransaction {

    static final int LENGTH = 768;

    private long blz;
    private String accountCurrency;
    private long account;
    private Date executionDate;
    private long feeBlz;
    private String feeCurrency;
    private long feeAccount;
    private String bic;
    private String bankCountry;
    private String bank;
    private String bank2;
    private String bank3;
    private String bank4;
    private String recipientCountry;
    private String recipient;
    private String recipient2;
    private String recipient3;
    private String recipient4;
    private String orderComment;
    private String orderComment2;
    private String iban;
    private String currency;
    private BigDecimal amount;
    private String purpose;
    private String purpose2;
    private String purpose3;
    private String purpose4;
    private byte instructionCode;
    private byte instructionCode2;
    private byte instructionCode3;
    private byte instructionCode4;
    private String instructions;
    private byte feeType;
    private byte paymentType;
    private String reference;
    private String contact;
    private String reportKey;
    private final List<DTAZVMessage> messages = new ArrayList<>();

    static DTAZVTransaction parse(String r) throws InvalidFileException {
        if (r.length() != LENGTH || r.charAt(4) != 'T')
            throw new InvalidFileException("Expected a T record of length " + LENGTH);
        DTAZVTransaction t = new DTAZVTransaction();
        t.blz = DTAReader.number(r, 5, 13);
        t.accountCurrency = DTAReader.text(r, 13, 16);
        t.account = DTAReader.number(r, 16, 26);
        t.executionDate = DTAReader.date(r, 26, 32);
        t.feeBlz = DTAReader.number(r, 32, 40);
        t.feeCurrency = DTAReader.text(r, 40, 43);
        t.feeAccount = DTAReader.number(r, 43, 53);
        t.bic = DTAReader.text(r, 53, 64);
        t.bankCountry = DTAReader.text(r, 64, 67);
        t.bank = DTAReader.text(r, 67, 102);
        t.bank2 = DTAReader.text(r, 102, 137);
        t.bank3 = DTAReader.text(r, 137, 172);
        t.bank4 = DTAReader.text(r, 172, 207);
        t.recipientCountry = DTAReader.text(r, 207, 210);
        t.recipient = DTAReader.text(r, 210, 245);
        t.recipient2 = DTAReader.text(r, 245, 280);
        t.recipient3 = DTAReader.text(r, 280, 315);
        t.recipient4 = DTAReader.text(r, 315, 350);
        t.orderComment = DTAReader.text(r, 350, 385);
        t.orderComment2 = DTAReader.text(r, 385, 420);
        t.iban = DTAReader.text(r, 420, 455);
        t.currency = DTAReader.text(r, 455, 458);
        t.amount = DTAReader.amount(r, 458, 472, 475);
        t.purpose = DTAReader.text(r, 475, 510);
        t.purpose2 = DTAReader.text(r, 510, 545);
        t.purpose3 = DTAReader.text(r, 545, 580);
        t.purpose4 = DTAReader.text(r, 580, 615);
        t.instructionCode = (byte) DTAReader.number(r, 615, 617);
        t.instructionCode2 = (byte) DTAReader.number(r, 617, 619);
        t.instructionCode3 = (byte) DTAReader.number(r, 619, 621);
        t.instructionCode4 = (byte) DTAReader.number(r, 621, 623);
        t.instructions = DTAReader.text(r, 623, 648);
        t.feeType = (byte) DTAReader.number(r, 648, 650);
        t.paymentType = (byte) DTAReader.number(r, 650, 652);
        t.reference = DTAReader.text(r, 652, 679);
        t.contact = DTAReader.text(r, 679, 714);
        t.reportKey = DTAReader.text(r, 714, 715);
        return t;
    }

    /** Number of report records that follow the T record (field T27). */
    static int extensionCount(String r) throws InvalidFileException {
        return (int) DTAReader.number(r, 766, 768);
    }

    void writeTo(DTAWriter writer) throws IOException {
        StringBuilder r = new StringBuilder(LENGTH);
        DTAWriter.number(r, LENGTH, 4);
        r.append('T');
        DTAWriter.number(r, blz, 8);
        DTAWriter.text(r, accountCurrency, 3);
        DTAWriter.number(r, account, 10);
        DTAWriter.date(r, executionDate);
        DTAWriter.number(r, feeBlz, 8);
        DTAWriter.text(r, feeCurrency, 3);
        DTAWriter.number(r, feeAccount, 10);
        DTAWriter.text(r, bic, 11);
        DTAWriter.text(r, bankCountry, 3);
        for (String s : new String[] { bank, bank2, bank3, bank4 })
            DTAWriter.text(r, s, 35);
        DTAWriter.text(r, recipientCountry, 3);
        for (String s : new String[] { recipient, recipient2, recipient3, recipient4 })
            DTAWriter.text(r, s, 35);
        DTAWriter.text(r, orderComment, 35);
        DTAWriter.text(r, orderComment2, 35);
        DTAWriter.text(r, iban, 35);
        DTAWriter.text(r, currency, 3);
        DTAWriter.amount(r, amount, 14);
        for (String s : new String[] { purpose, purpose2, purpose3, purpose4 })
            DTAWriter.text(r, s, 35);
        DTAWriter.number(r, instructionCode, 2);
        DTAWriter.number(r, instructionCode2, 2);
        DTAWriter.number(r, instructionCode3, 2);
        DTAWriter.number(r, instructionCode4, 2);
        DTAWriter.text(r, instructions, 25);
        DTAWriter.number(r, feeType, 2);
        DTAWriter.number(r, paymentType, 2);
        DTAWriter.text(r, reference, 27);
        DTAWriter.text(r, contact, 35);
        DTAWriter.text(r, reportKey, 1);
        DTAWriter.text(r, "", 51);
        DTAWriter.number(r, messages.size(), 2);
        writer.writeRecord(r, LENGTH);
        for (DTAZVMessage message : messages)
            message.writeTo(writer);
    }

    public long getBlz() {
        return blz;
    }

    public String getAccountCurrency() {
        return accountCurrency;
    }

    public long getAccount() {
        return account;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public long getFeeBlz() {
        return feeBlz;
    }

    public String getFeeCurrency() {
        return feeCurrency;
    }

    public long getFeeAccount() {
        return feeAccount;
    }

    public String getBic() {
        return bic;
    }

    public String getBankCountry() {
        return bankCountry;
    }

    public String getBank() {
        return bank;
    }

    public String getBank2() {
        return bank2;
    }

    public String getBank3() {
        return bank3;
    }

    public String getBank4() {
        return bank4;
    }

    public String getRecipientCountry() {
        return recipientCountry;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getRecipient2() {
        return recipient2;
    }

    public String getRecipient3() {
        return recipient3;
    }

    public String getRecipient4() {
        return recipient4;
    }

    public String getOrderComment() {
        return orderComment;
    }

    public String getOrderComment2() {
        return orderComment2;
    }

    /** The recipient's IBAN or account number, in the file often with a leading '/'. */
    public String getIban() {
        return iban;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getPurpose2() {
        return purpose2;
    }

    public void setPurpose2(String purpose2) {
        this.purpose2 = purpose2;
    }

    public String getPurpose3() {
        return purpose3;
    }

    public void setPurpose3(String purpose3) {
        this.purpose3 = purpose3;
    }

    public String getPurpose4() {
        return purpose4;
    }

    public void setPurpose4(String purpose4) {
        this.purpose4 = purpose4;
    }

    public byte getInstructionCode() {
        return instructionCode;
    }

    public byte getInstructionCode2() {
        return instructionCode2;
    }

    public byte getInstructionCode3() {
        return instructionCode3;
    }

    public byte getInstructionCode4() {
        return instructionCode4;
    }

    public String getInstructions() {
        return instructions;
    }

    public byte getFeeType() {
        return feeType;
    }

    public byte getPaymentType() {
        return paymentType;
    }

    public String getReference() {
        return reference;
    }

    public String getContact() {
        return contact;
    }

    public List<DTAZVMessage> getMessages() {
        return messages;
    }

    public void setBlz(long blz) {
        this.blz = blz;
    }

    public void setAccountCurrency(String accountCurrency) {
        this.accountCurrency = accountCurrency;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    public void setFeeBlz(long feeBlz) {
        this.feeBlz = feeBlz;
    }

    public void setFeeCurrency(String feeCurrency) {
        this.feeCurrency = feeCurrency;
    }

    public void setFeeAccount(long feeAccount) {
        this.feeAccount = feeAccount;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public void setBankCountry(String bankCountry) {
        this.bankCountry = bankCountry;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBank2(String bank2) {
        this.bank2 = bank2;
    }

    public void setBank3(String bank3) {
        this.bank3 = bank3;
    }

    public void setBank4(String bank4) {
        this.bank4 = bank4;
    }

    public void setRecipientCountry(String recipientCountry) {
        this.recipientCountry = recipientCountry;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setRecipient2(String recipient2) {
        this.recipient2 = recipient2;
    }

    public void setRecipient3(String recipient3) {
        this.recipient3 = recipient3;
    }

    public void setRecipient4(String recipient4) {
        this.recipient4 = recipient4;
    }

    public void setOrderComment(String orderComment) {
        this.orderComment = orderComment;
    }

    public void setOrderComment2(String orderComment2) {
        this.orderComment2 = orderComment2;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setInstructionCode(byte instructionCode) {
        this.instructionCode = instructionCode;
    }

    public void setInstructionCode2(byte instructionCode2) {
        this.instructionCode2 = instructionCode2;
    }

    public void setInstructionCode3(byte instructionCode3) {
        this.instructionCode3 = instructionCode3;
    }

    public void setInstructionCode4(byte instructionCode4) {
        this.instructionCode4 = instructionCode4;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setFeeType(byte feeType) {
        this.feeType = feeType;
    }

    public void setPaymentType(byte paymentType) {
        this.paymentType = paymentType;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setReportKey(String reportKey) {
        this.reportKey = reportKey;
    }

    /** The report key (field T24): whether reports to the Bundesbank follow; blank if none. */
    public String getReportKey() {
        return reportKey;
    }
}
