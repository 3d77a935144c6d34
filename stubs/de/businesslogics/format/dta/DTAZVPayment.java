/**
 * Stand-in for the maker's banking library: a DTAZV payment file (the German format for foreign
 * payments): header (Q record), payment orders (T records with their V/W report records) and
 * trailer (Z record with the count of orders and the sum of their whole amounts).
 */
package de.businesslogics.format.dta;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DTAZVPayment {

    private static final int HEADER_LENGTH = 256;

    private long blz;
    private long customerNumber;
    private String originator;
    private String originator2;
    private String originator3;
    private String originator4;
    private Date creationDate;
    private byte sequentialNumber;
    private Date executionDate;
    private boolean reportToBundesbank;
    private byte countryCode;
    private int companyCode;
    private final List<DTAZVTransaction> transactions = new ArrayList<>();

    /** Reads the next payment from the reader; null if the file holds no further payment. */
    public static DTAZVPayment readFrom(DTAReader reader) throws IOException {
        String q = reader.readRecord();
        if (q == null)
            return null;
        if (q.length() != HEADER_LENGTH || q.charAt(4) != 'Q')
            throw new InvalidFileException("Expected a Q record of length " + HEADER_LENGTH);
        DTAZVPayment p = new DTAZVPayment();
        p.blz = DTAReader.number(q, 5, 13);
        p.customerNumber = DTAReader.number(q, 13, 23);
        p.originator = DTAReader.text(q, 23, 58);
        p.originator2 = DTAReader.text(q, 58, 93);
        p.originator3 = DTAReader.text(q, 93, 128);
        p.originator4 = DTAReader.text(q, 128, 163);
        p.creationDate = DTAReader.date(q, 163, 169);
        p.sequentialNumber = (byte) DTAReader.number(q, 169, 171);
        p.executionDate = DTAReader.date(q, 171, 177);
        p.reportToBundesbank = q.charAt(177) == 'J';
        p.countryCode = (byte) DTAReader.number(q, 178, 180);
        p.companyCode = (int) DTAReader.number(q, 180, 188);

        while (true) {
            String r = reader.readRecord();
            if (r == null)
                throw new InvalidFileException("DTAZV file ends without Z record");
            char type = r.charAt(4);
            if (type == 'T') {
                DTAZVTransaction t = DTAZVTransaction.parse(r);
                int reports = DTAZVTransaction.extensionCount(r);
                for (int i = 0; i < reports; i++) {
                    String m = reader.readRecord();
                    if (m == null)
                        throw new InvalidFileException("DTAZV file ends within the reports of a T record");
                    t.getMessages().add(DTAZVMessage.parse(m));
                }
                p.transactions.add(t);
            } else if (type == 'Z') {
                long count = DTAReader.number(r, 20, 35);
                if (count != p.transactions.size())
                    throw new InvalidFileException("Z record counts " + count + " orders, the file holds " + p.transactions.size());
                long sum = DTAReader.number(r, 5, 20);
                if (sum != p.sumOfWholeAmounts())
                    throw new InvalidFileException("Z record sum " + sum + " differs from the sum of the orders " + p.sumOfWholeAmounts());
                return p;
            } else {
                throw new InvalidFileException("Unexpected record '" + type + "' in DTAZV file");
            }
        }
    }

    public void writeTo(DTAWriter writer) throws IOException {
        StringBuilder q = new StringBuilder(HEADER_LENGTH);
        DTAWriter.number(q, HEADER_LENGTH, 4);
        q.append('Q');
        DTAWriter.number(q, blz, 8);
        DTAWriter.number(q, customerNumber, 10);
        for (String s : new String[] { originator, originator2, originator3, originator4 })
            DTAWriter.text(q, s, 35);
        DTAWriter.date(q, creationDate == null ? new Date() : creationDate);
        DTAWriter.number(q, sequentialNumber, 2);
        DTAWriter.date(q, executionDate);
        q.append(reportToBundesbank ? 'J' : 'N');
        DTAWriter.number(q, countryCode, 2);
        DTAWriter.number(q, companyCode, 8);
        DTAWriter.text(q, "", 68);
        writer.writeRecord(q, HEADER_LENGTH);

        for (DTAZVTransaction t : transactions)
            t.writeTo(writer);

        StringBuilder z = new StringBuilder(HEADER_LENGTH);
        DTAWriter.number(z, HEADER_LENGTH, 4);
        z.append('Z');
        DTAWriter.number(z, sumOfWholeAmounts(), 15);
        DTAWriter.number(z, transactions.size(), 15);
        DTAWriter.text(z, "", 221);
        writer.writeRecord(z, HEADER_LENGTH);
        writer.flush();
    }

    private long sumOfWholeAmounts() {
        long sum = 0L;
        for (DTAZVTransaction t : transactions) {
            BigDecimal amount = t.getAmount() == null ? BigDecimal.ZERO : t.getAmount().abs();
            sum += amount.setScale(3, java.math.RoundingMode.HALF_UP).longValue();
        }
        return sum;
    }

    public List<DTAZVTransaction> getTransactions() {
        return transactions;
    }

    public long getBlz() {
        return blz;
    }

    public void setBlz(long blz) {
        this.blz = blz;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public String getOriginator2() {
        return originator2;
    }

    public void setOriginator2(String originator2) {
        this.originator2 = originator2;
    }

    public String getOriginator3() {
        return originator3;
    }

    public void setOriginator3(String originator3) {
        this.originator3 = originator3;
    }

    public String getOriginator4() {
        return originator4;
    }

    public void setOriginator4(String originator4) {
        this.originator4 = originator4;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public byte getSequentialNumber() {
        return sequentialNumber;
    }

    public void setSequentialNumber(byte sequentialNumber) {
        this.sequentialNumber = sequentialNumber;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    /** The federal state key for reports to the Bundesbank (Q10). */
    public byte getCountryCode() {
        return countryCode;
    }

    /** The company number at the Bundesbank (Q11). */
    public int getCompanyCode() {
        return companyCode;
    }
}
