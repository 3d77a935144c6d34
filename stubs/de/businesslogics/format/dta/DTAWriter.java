/** Stand-in for the maker's banking library: writes the records of a DTA file (DTAUS/DTAZV) in ISO 8859-1. */
package de.businesslogics.format.dta;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DTAWriter {

    private final OutputStream out;

    public DTAWriter(OutputStream out) {
        this.out = out;
    }

    void writeRecord(StringBuilder record, int length) throws IOException {
        if (record.length() != length)
            throw new IllegalStateException("Record has " + record.length() + " characters instead of " + length);
        out.write(record.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    void flush() throws IOException {
        out.flush();
    }

    /** Left-aligned text, cut or padded with blanks to the width. */
    static void text(StringBuilder record, String value, int width) {
        String v = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ');
        if (v.length() > width)
            v = v.substring(0, width);
        record.append(v);
        for (int i = v.length(); i < width; i++)
            record.append(' ');
    }

    /** Right-aligned number padded with zeros. */
    static void number(StringBuilder record, long value, int width) {
        String v = Long.toString(Math.abs(value));
        if (v.length() > width)
            throw new IllegalArgumentException("Number " + value + " does not fit in " + width + " digits");
        for (int i = v.length(); i < width; i++)
            record.append('0');
        record.append(v);
    }

    /** A date as YYMMDD, or blanks without a date. */
    static void date(StringBuilder record, Date date) {
        text(record, date == null ? "" : new SimpleDateFormat("yyMMdd").format(date), 6);
    }

    /** An amount as whole units and three decimals. */
    static void amount(StringBuilder record, BigDecimal amount, int wholeWidth) {
        BigDecimal a = amount == null ? BigDecimal.ZERO : amount.abs().setScale(3, java.math.RoundingMode.HALF_UP);
        number(record, a.longValue(), wholeWidth);
        number(record, a.remainder(BigDecimal.ONE).movePointRight(3).longValue(), 3);
    }
}
