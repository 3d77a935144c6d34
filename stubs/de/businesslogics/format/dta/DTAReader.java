/**
 * Stand-in for the maker's banking library: reads the records of a DTA file (DTAUS/DTAZV). Each
 * record starts with its length in four digits; line breaks between records are skipped.
 */
package de.businesslogics.format.dta;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DTAReader {

    private final InputStream in;

    public DTAReader(InputStream in) {
        this.in = in.markSupported() ? in : new BufferedInputStream(in);
    }

    /** The next record, length field included; null at the end of the file. */
    String readRecord() throws IOException {
        int c;
        do {
            c = in.read();
        } while (c == '\r' || c == '\n' || c == 0x1a);
        if (c < 0)
            return null;
        byte[] head = new byte[4];
        head[0] = (byte) c;
        readFully(head, 1, 3);
        String lengthField = new String(head, StandardCharsets.ISO_8859_1);
        int length;
        try {
            length = Integer.parseInt(lengthField);
        } catch (NumberFormatException e) {
            throw new InvalidFileException("Invalid record length '" + lengthField + "'");
        }
        if (length < 5)
            throw new InvalidFileException("Invalid record length " + length);
        byte[] record = new byte[length];
        System.arraycopy(head, 0, record, 0, 4);
        readFully(record, 4, length - 4);
        return new String(record, StandardCharsets.ISO_8859_1);
    }

    private void readFully(byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = in.read(buffer, offset + done, length - done);
            if (n < 0)
                throw new InvalidFileException("File ends within a record");
            done += n;
        }
    }

    /** Trimmed text of a field; null if the field is blank. */
    static String text(String record, int from, int to) {
        String v = record.substring(from, to).trim();
        return v.isEmpty() ? null : v;
    }

    /** A numeric field; blank counts as zero. */
    static long number(String record, int from, int to) throws InvalidFileException {
        String v = record.substring(from, to).trim();
        if (v.isEmpty())
            return 0L;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new InvalidFileException("Invalid number '" + v + "' at position " + (from + 1));
        }
    }

    /** A date field as YYMMDD; blank or zeros give null. */
    static Date date(String record, int from, int to) throws InvalidFileException {
        String v = record.substring(from, to).trim();
        if (v.isEmpty() || v.chars().allMatch(ch -> ch == '0'))
            return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
            format.setLenient(false);
            return format.parse(v);
        } catch (ParseException e) {
            throw new InvalidFileException("Invalid date '" + v + "' at position " + (from + 1));
        }
    }

    /** An amount of whole units followed by three decimals. */
    static BigDecimal amount(String record, int from, int decimalsFrom, int to) throws InvalidFileException {
        return BigDecimal.valueOf(number(record, from, decimalsFrom)).add(BigDecimal.valueOf(number(record, decimalsFrom, to), 3));
    }
}
