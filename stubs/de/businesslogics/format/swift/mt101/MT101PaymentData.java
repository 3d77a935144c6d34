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

    private MT101PaymentData() {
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
            current.put(f[0], f[1]);
        }
        List<MT101PaymentData> result = new ArrayList<>();
        for (Map<String, String> b : transactions)
            result.add(of(sequenceA, b));
        return result;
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
        String remittance = b.get("70");
        p.purpose = remittance == null ? null : remittance.replace("\n", " ");
        return p;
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

    /** Account ("/..." first line) and name (next line) of a party field. */
    private static String[] party(String value) {
        if (value == null)
            return new String[2];
        String[] lines = value.split("\n");
        if (lines[0].startsWith("/"))
            return new String[] { lines[0].substring(1).strip(), lines.length > 1 ? lines[1].strip() : null };
        return new String[] { null, lines[0].strip() };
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

    public String getPurpose() {
        return purpose;
    }
}
