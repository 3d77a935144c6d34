package models.payments;

import de.businesslogics.banking.api.CsvColumnSeparator;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.payments.api.TableFileReader;
import de.businesslogics.format.csv.TooManyPaymentsException;
import de.businesslogics.format.csv.XLSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The conversion of an uploaded CSV or Excel file into the rows that become payments. It reads
 * the table (Excel workbooks by their content, CSV files with the given character set and the
 * separator found in the file) and drops empty rows, padding the others to the same number of
 * cells.
 * <p>
 * A handler made with {@link #forOrder(String[][], PmtType)} stands for the payments of
 * one order of a payment type: it knows how many payments such an order may hold and reports
 * more rows than that through {@link #getTooManyPaymentsException()}.
 * </p>
 */
public class PaymentConversionHandler {

    /** A relay transfer order carries exactly one payment. */
    private static final int MAX_RELAY_PAYMENTS = 1;

    private final String[][] content;
    private final CsvColumnSeparator separator;
    private final Charset charset;
    private TooManyPaymentsException tooManyPaymentsException;

    private PaymentConversionHandler(String[][] content, CsvColumnSeparator separator, Charset charset) {
        this.content = content;
        this.separator = separator;
        this.charset = charset;
    }

    /**
     * Reads a CSV or Excel file.
     *
     * @param encoding Name of the character set of a CSV file; null or an unknown name means the
     *            default character set.
     * @throws IOException If the file cannot be read.
     */
    public static PaymentConversionHandler readFile(File file, String encoding) throws IOException {
        Charset charset = getCharset(encoding);
        if (XLSUtil.isXLS(file)) {
            // The table reader tells workbooks by their name, so the upload is read through a
            // copy with a workbook suffix.
            File copy = File.createTempFile("paymentimport", ".xlsx");
            try {
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                TableFileReader reader = new TableFileReader(CsvColumnSeparator.SEMICOLON, charset, 0);
                reader.readFile(copy);
                return new PaymentConversionHandler(clean(reader.getTableContent(false)), null, charset);
            } finally {
                if (!copy.delete()) {
                    copy.deleteOnExit();
                }
            }
        }
        CsvColumnSeparator separator = detectSeparator(file, charset);
        TableFileReader reader = new TableFileReader(separator, charset, 0);
        try (var in = Files.newInputStream(file.toPath())) {
            reader.readCsvFile(in);
        }
        return new PaymentConversionHandler(clean(reader.getTableContent(false)), separator, charset);
    }

    /**
     * The payments of one order of the given type: the rows (without a headline) are checked
     * against the number of payments such an order may hold.
     */
    public static PaymentConversionHandler forOrder(String[][] rows, PmtType pmtType) {
        PaymentConversionHandler handler = new PaymentConversionHandler(clean(rows), null, null);
        int maxCount = getMaxPaymentsPerOrder(pmtType);
        if (handler.content.length > maxCount) {
            handler.tooManyPaymentsException = new TooManyPaymentsException(handler.content.length, maxCount);
        }
        return handler;
    }

    /**
     * How many payments an order of the type may hold: one for relay transfers, no limit for all
     * others.
     */
    public static int getMaxPaymentsPerOrder(PmtType pmtType) {
        return (pmtType == PmtType.RELAY_TRANSFER) ? MAX_RELAY_PAYMENTS : Integer.MAX_VALUE;
    }

    /** The rows read, without empty rows, each padded to the width of the widest. */
    public String[][] getContent() {
        return content;
    }

    /** The separator found in a CSV file; null for workbooks and order checks. */
    public CsvColumnSeparator getSeparator() {
        return separator;
    }

    /** The character set a CSV file was read with; null for order checks. */
    public Charset getCharset() {
        return charset;
    }

    /** Set when the rows are more than one order of the payment type may hold, otherwise null. */
    public TooManyPaymentsException getTooManyPaymentsException() {
        return tooManyPaymentsException;
    }

    private static Charset getCharset(String encoding) {
        if ((encoding != null) && !encoding.isBlank()) {
            try {
                return Charset.forName(encoding.trim());
            } catch (IllegalArgumentException e) {
                // unknown or unsupported => default
            }
        }
        return Charset.defaultCharset();
    }

    /**
     * The separator occurring most often outside quotes in the first non-empty line: semicolon,
     * comma, tabulator or pipe; semicolon when none occurs.
     */
    static CsvColumnSeparator detectSeparator(File file, Charset charset) throws IOException {
        String line = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), charset))) {
            String l;
            while ((l = reader.readLine()) != null) {
                if (!l.isBlank()) {
                    line = l;
                    break;
                }
            }
        }
        if (line == null) {
            return CsvColumnSeparator.SEMICOLON;
        }
        CsvColumnSeparator[] candidates = { CsvColumnSeparator.SEMICOLON, CsvColumnSeparator.COMMA,
                CsvColumnSeparator.TABULATOR, CsvColumnSeparator.PIPE };
        int[] counts = new int[candidates.length];
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted) {
                for (int i = 0; i < candidates.length; i++) {
                    if (c == candidates[i].getSeparator()) {
                        counts[i]++;
                    }
                }
            }
        }
        int best = 0;
        for (int i = 1; i < candidates.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        return candidates[best];
    }

    /**
     * Drops null rows and rows whose cells are all blank, then pads the rest to the widest row
     * with "". Null cells become "".
     */
    static String[][] clean(String[][] rows) {
        if (rows == null) {
            return new String[0][];
        }
        List<String[]> kept = new ArrayList<>(rows.length);
        int width = 0;
        for (String[] row : rows) {
            if (row == null) {
                continue;
            }
            boolean empty = true;
            for (String cell : row) {
                if ((cell != null) && !cell.isBlank()) {
                    empty = false;
                    break;
                }
            }
            if (!empty) {
                kept.add(row);
                width = Math.max(width, row.length);
            }
        }
        String[][] result = new String[kept.size()][];
        for (int i = 0; i < kept.size(); i++) {
            String[] row = kept.get(i);
            result[i] = new String[width];
            for (int j = 0; j < width; j++) {
                result[i][j] = ((j < row.length) && (row[j] != null)) ? row[j] : "";
            }
        }
        return result;
    }
}
