/**
 * Stand-in for the maker's banking library: one transaction of a SWIFT MT101 request for
 * transfer, with the data of the message's sequence A (ordering customer, account servicing
 * institution, requested execution date).
 */
package de.businesslogics.format.swift.mt101;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.businesslogics.util.Currency;

/**
 * Holds one MT101 transaction and converts between it and message text. parse cuts the text at
 * each ":tag:" field start and puts the fields before the first field 21 into sequence A. Each
 * field 21 opens a new transaction, and repeated 23E codes are joined with newlines. The method of
 * builds one object per transaction and looks up each party or bank field first in the
 * transaction, then in sequence A. Sender and receiver BICs come from the {1:} and {2:} headers,
 * and a branch of "XXX" is dropped. toMessage writes the reverse. It adds a header only for a
 * known BIC. Field 20 falls back to the transaction reference, then "NONREF", and 28D is fixed at
 * "1/1". Blank address lines keep their places. The amount gets a decimal comma, with "EUR" when
 * no currency is set. The execution date is held as field 30's YYMMDD text and is parsed strictly
 * on read.
 */
public class MT101PaymentData {

    private static final Pattern FIELD = Pattern.compile("^:(\\d{2}[A-Z]?):", Pattern.MULTILINE);
    private static final Pattern AMOUNT = Pattern.compile("([A-Z]{3})(\\d+(?:,\\d*)?)");

    private String originatorName;
    private String originatorAccount;
    private String originatorBic;
    private String recipientName;
    private String recipientAccount;
    private String recipientBankCode;
    private String intermediaryBankCode;
    private BigDecimal amount;
    private Currency currency;
    private String executionDate;
    private String transactionReference;
    private String purpose;
    private String purpose2;
    private String purpose3;
    private String purpose4;
    private String originatorName2;
    private String originatorStreet;
    private String originatorTown;
    private String recipientName2;
    private String recipientStreet;
    private String recipientTown;
    private String senderBic;
    private String receiverBic;
    private String senderReference;
    private String feeType;
    private String[] instructionCodes = new String[0];

    private static final Pattern SENDER = Pattern.compile("\\{1:F\\d{2}([A-Z0-9]{8})[A-Z0-9]([A-Z0-9]{3})");
    private static final Pattern RECEIVER = Pattern.compile("\\{2:I\\d{3}([A-Z0-9]{8})[A-Z0-9]?([A-Z0-9]{3})");

    /** An empty transaction, to be filled with the setters. */
    public MT101PaymentData() {
    }

    /**
     * Reads the transactions of an MT101 message (the text block, fields starting with ":tag:").
     * Each field 21 starts a transaction of sequence B; the fields before it form sequence A.
     */
    public static List<MT101PaymentData> parse(String message) {
        List<String[]> fields = new ArrayList<>();
        Matcher m = FIELD.matcher(message.replace("\r\n", "\n"));
        String tag = null;
        int start = 0;
        String text = message.replace("\r\n", "\n");
        while (m.find()) {
            if (tag != null)
                fields.add(new String[] { tag, clean(text.substring(start, m.start())) });
            tag = m.group(1);
            start = m.end();
        }
        if (tag != null)
            fields.add(new String[] { tag, clean(text.substring(start)) });

        Map<String, String> sequenceA = new LinkedHashMap<>();
        List<Map<String, String>> transactions = new ArrayList<>();
        Map<String, String> current = sequenceA;
        for (String[] f : fields) {
            if (f[0].equals("21")) {
                current = new LinkedHashMap<>();
                transactions.add(current);
            }
            // Field 23E may repeat; its codes are kept one per line.
            if (f[0].equals("23E") && current.containsKey("23E"))
                current.put("23E", current.get("23E") + "\n" + f[1]);
            else
                current.put(f[0], f[1]);
        }
        List<MT101PaymentData> result = new ArrayList<>();
        Matcher sender = SENDER.matcher(text);
        Matcher receiver = RECEIVER.matcher(text);
        String senderBic = sender.find() ? bic(sender.group(1), sender.group(2)) : null;
        String receiverBic = receiver.find() ? bic(receiver.group(1), receiver.group(2)) : null;
        for (Map<String, String> b : transactions) {
            MT101PaymentData p = of(sequenceA, b);
            p.senderBic = senderBic;
            p.receiverBic = receiverBic;
            result.add(p);
        }
        return result;
    }

    /** The BIC of a header address: the 8 characters and the branch, "XXX" being the main office. */
    private static String bic(String bic8, String branch) {
        return "XXX".equals(branch) ? bic8 : bic8 + branch;
    }

    private static String clean(String value) {
        String v = value.strip();
        if (v.endsWith("-}"))
            v = v.substring(0, v.length() - 2).strip();
        return v;
    }

    private static MT101PaymentData of(Map<String, String> a, Map<String, String> b) {
        MT101PaymentData p = new MT101PaymentData();
        String[] ordering = party(firstOf(b, a, "50H", "50G", "50F", "50K"));
        p.originatorAccount = ordering[0];
        p.originatorName = ordering[1];
        p.originatorName2 = ordering[2];
        p.originatorStreet = ordering[3];
        p.originatorTown = ordering[4];
        p.senderReference = a.get("20");
        String codes = b.get("23E");
        p.instructionCodes = codes == null ? new String[0] : codes.split("\n");
        p.feeType = b.get("71A");
        p.originatorBic = firstOf(b, a, "52A", "52C");
        p.executionDate = a.get("30");
        p.transactionReference = b.get("21");
        String amount = b.get("32B");
        if (amount != null) {
            Matcher m = AMOUNT.matcher(amount);
            if (m.matches()) {
                p.currency = Currency.getInstance(m.group(1));
                String value = m.group(2).replace(',', '.');
                p.amount = new BigDecimal(value.endsWith(".") ? value + "0" : value);
            }
        }
        p.intermediaryBankCode = firstOf(b, a, "56A", "56C", "56D");
        p.recipientBankCode = firstOf(b, a, "57A", "57C", "57D");
        String[] beneficiary = party(firstOf(b, a, "59", "59A", "59F"));
        p.recipientAccount = beneficiary[0];
        p.recipientName = beneficiary[1];
        p.recipientName2 = beneficiary[2];
        p.recipientStreet = beneficiary[3];
        p.recipientTown = beneficiary[4];
        String remittance = b.get("70");
        if (remittance != null) {
            String[] lines = remittance.split("\n");
            p.purpose = line(lines, 0);
            p.purpose2 = line(lines, 1);
            p.purpose3 = line(lines, 2);
            p.purpose4 = line(lines, 3);
        }
        return p;
    }

    /** A line of a field, stripped; null where it is missing or blank. */
    private static String line(String[] lines, int index) {
        return index < lines.length && !lines[index].isBlank() ? lines[index].strip() : null;
    }

    private static String firstOf(Map<String, String> b, Map<String, String> a, String... tags) {
        for (String t : tags) {
            if (b.containsKey(t))
                return b.get(t);
        }
        for (String t : tags) {
            if (a.containsKey(t))
                return a.get(t);
        }
        return null;
    }

    /** Account ("/..." first line), name and up to three further lines (name, street, town) of a party field. */
    private static String[] party(String value) {
        String[] result = new String[5];
        if (value == null)
            return result;
        String[] lines = value.split("\n");
        int first = 0;
        if (lines[0].startsWith("/")) {
            result[0] = lines[0].substring(1).strip();
            first = 1;
        }
        for (int i = first, j = 1; i < lines.length && j < result.length; i++, j++)
            result[j] = lines[i].isBlank() ? null : lines[i].strip();
        return result;
    }

    public String getOriginatorName() {
        return originatorName;
    }

    public String getOriginatorAccount() {
        return originatorAccount;
    }

    public String getOriginatorBic() {
        return originatorBic;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    public String getRecipientBankCode() {
        return recipientBankCode;
    }

    public String getIntermediaryBankCode() {
        return intermediaryBankCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    /** The requested execution date (field 30, YYMMDD); null if missing. */
    public Date getExecutionDateAsDate() throws ParseException {
        if (executionDate == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
        format.setLenient(false);
        return format.parse(executionDate);
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    /** The first line of the remittance information (field 70). */
    public String getPurpose() {
        return purpose;
    }

    public String getPurpose2() {
        return purpose2;
    }

    public String getPurpose3() {
        return purpose3;
    }

    public String getPurpose4() {
        return purpose4;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setPurpose2(String purpose2) {
        this.purpose2 = purpose2;
    }

    public void setPurpose3(String purpose3) {
        this.purpose3 = purpose3;
    }

    public void setPurpose4(String purpose4) {
        this.purpose4 = purpose4;
    }

    public void setOriginatorName(String originatorName) {
        this.originatorName = originatorName;
    }

    public String getOriginatorName2() {
        return originatorName2;
    }

    public void setOriginatorName2(String originatorName2) {
        this.originatorName2 = originatorName2;
    }

    public String getOriginatorStreet() {
        return originatorStreet;
    }

    public void setOriginatorStreet(String originatorStreet) {
        this.originatorStreet = originatorStreet;
    }

    public String getOriginatorTown() {
        return originatorTown;
    }

    public void setOriginatorTown(String originatorTown) {
        this.originatorTown = originatorTown;
    }

    public void setOriginatorAccount(String originatorAccount) {
        this.originatorAccount = originatorAccount;
    }

    public void setOriginatorBic(String originatorBic) {
        this.originatorBic = originatorBic;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientName2() {
        return recipientName2;
    }

    public void setRecipientName2(String recipientName2) {
        this.recipientName2 = recipientName2;
    }

    public String getRecipientStreet() {
        return recipientStreet;
    }

    public void setRecipientStreet(String recipientStreet) {
        this.recipientStreet = recipientStreet;
    }

    public String getRecipientTown() {
        return recipientTown;
    }

    public void setRecipientTown(String recipientTown) {
        this.recipientTown = recipientTown;
    }

    public void setRecipientAccount(String recipientAccount) {
        this.recipientAccount = recipientAccount;
    }

    public void setRecipientBankCode(String recipientBankCode) {
        this.recipientBankCode = recipientBankCode;
    }

    public void setIntermediaryBankCode(String intermediaryBankCode) {
        this.intermediaryBankCode = intermediaryBankCode;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /** Sets the requested execution date (field 30); null removes it. */
    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate == null ? null : new SimpleDateFormat("yyMMdd").format(executionDate);
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    /** The sender's reference of the message (field 20). */
    public String getSenderReference() {
        return senderReference;
    }

    public void setSenderReference(String senderReference) {
        this.senderReference = senderReference;
    }

    /** The BIC of the institution sending the message (basic header), or null. */
    public String getSenderBic() {
        return senderBic;
    }

    public void setSenderBic(String senderBic) {
        this.senderBic = senderBic;
    }

    /** The BIC of the institution the message is addressed to (application header), or null. */
    public String getReceiverBic() {
        return receiverBic;
    }

    public void setReceiverBic(String receiverBic) {
        this.receiverBic = receiverBic;
    }

    /** Who bears the charges (field 71A: OUR, SHA or BEN), or null. */
    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    /** The instruction codes of field 23E, e.g. "URGP" or "PHON/0049301234"; never null. */
    public String[] getInstructionCodeArray() {
        return instructionCodes.clone();
    }

    public void setInstructionCodeArray(String[] instructionCodes) {
        this.instructionCodes = instructionCodes == null ? new String[0] : instructionCodes.clone();
    }

    /**
     * Writes the transaction as an MT101 message with one transaction: the basic and application
     * headers where sender and receiver BIC are known, sequence A and sequence B. Lines end with
     * CR LF; empty fields are left out.
     */
    public String toMessage() {
        StringBuilder m = new StringBuilder();
        if (senderBic != null && !senderBic.isEmpty())
            m.append("{1:F01").append(address(senderBic)).append("0000000000}");
        if (receiverBic != null && !receiverBic.isEmpty())
            m.append("{2:I101").append(address(receiverBic)).append("N}");
        m.append("{4:\r\n");
        field(m, "20", senderReference != null && !senderReference.isEmpty() ? senderReference
                : (transactionReference != null && !transactionReference.isEmpty() ? transactionReference : "NONREF"));
        field(m, "28D", "1/1");
        field(m, "50H", lines("/" + (originatorAccount == null ? "" : originatorAccount), originatorName, originatorName2,
                originatorStreet, originatorTown));
        field(m, "52A", originatorBic);
        field(m, "30", executionDate);
        field(m, "21", transactionReference != null && !transactionReference.isEmpty() ? transactionReference : "NONREF");
        for (String code : instructionCodes)
            field(m, "23E", code);
        if (amount != null)
            field(m, "32B", (currency == null ? "EUR" : currency.getCurrencyCode()) + swiftAmount(amount));
        field(m, "56A", intermediaryBankCode);
        field(m, "57A", recipientBankCode);
        field(m, "59", lines(recipientAccount == null || recipientAccount.isEmpty() ? null : "/" + recipientAccount, recipientName,
                recipientName2, recipientStreet, recipientTown));
        field(m, "70", lines(purpose, purpose2, purpose3, purpose4));
        field(m, "71A", feeType);
        m.append("-}");
        return m.toString();
    }

    /** An amount with a decimal comma, which SWIFT always requires: 12.5 becomes "12,5", 12 becomes "12,". */
    private static String swiftAmount(BigDecimal amount) {
        String plain = amount.abs().toPlainString();
        return plain.contains(".") ? plain.replace('.', ',') : plain + ",";
    }

    private static void field(StringBuilder m, String tag, String value) {
        if (value != null && !value.isEmpty())
            m.append(':').append(tag).append(':').append(value).append("\r\n");
    }

    /** The lines up to the last given one; a missing line in between is kept as a blank, so lines keep their places. */
    private static String lines(String... lines) {
        int last = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && !lines[i].isBlank())
                last = i;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            text.append(i == 0 ? "" : "\r\n").append(lines[i] == null || lines[i].isBlank() ? " " : lines[i].strip());
        }
        return text.toString();
    }

    /** The 12-character header address of a BIC: the 8 characters, terminal code "X" and the branch. */
    private static String address(String bic) {
        String b = bic.strip();
        return b.substring(0, Math.min(8, b.length())) + "X" + (b.length() >= 11 ? b.substring(8, 11) : "XXX");
    }
}
