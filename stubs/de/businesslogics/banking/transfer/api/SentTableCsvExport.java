/** Stand-in for the maker's banking library: writes the table of sent orders as CSV (semicolon-separated, UTF-8). */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.database.vo.Send;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SentTableCsvExport {
    private static final char SEPARATOR = ';';

    private final Locale locale;
    private final boolean useSentStateLabel;

    /**
     * @param useSentStateLabel head the state column with the general state label rather than the sent-state one
     */
    public SentTableCsvExport(Locale locale, boolean useSentStateLabel) {
        this.locale = locale;
        this.useSentStateLabel = useSentStateLabel;
    }

    /** Writes a header line and a line per order; the stream stays open. */
    public void write(OutputStream out, List<Send> sends) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        row(w, msg("GeneralMessages.date"), msg("GeneralMessages.bank"), msg("GeneralMessages.orderType"),
                msg("GeneralMessages.orderNumber"), msg("GeneralMessages.fileName"), msg("GeneralMessages.amount"),
                msg("GeneralMessages.currency"), msg("GeneralMessages.size"), msg("GeneralMessages.sender"),
                msg(useSentStateLabel ? "GeneralMessages.state" : "GeneralMessages.sentState"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        for (Send s : sends) {
            row(w, s.getSent() == null ? "" : dateFormat.format(s.getSent()),
                    s.getBank() == null ? "" : s.getBank().getDisplayName(),
                    s.getFileTypeOrBTF() != null ? s.getFileTypeOrBTF() : text(s.getOrderType()),
                    text(s.getOrderNumber()), text(s.getOrigFileName()),
                    text(s.getAmount()), text(s.getCurrency()),
                    text(s.getSize()), text(s.getSender()), SendUtil.getExtendedState(s, locale));
        }
        w.flush();
    }

    private String msg(String key) {
        return TransferApiMessages.getString(locale, key);
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal amount) {
            return amount.toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    private static void row(Writer w, String... cells) throws IOException {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                w.write(SEPARATOR);
            }
            String cell = cells[i] == null ? "" : cells[i];
            if (cell.indexOf(SEPARATOR) >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0) {
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            }
            w.write(cell);
        }
        w.write("\r\n");
    }
}
