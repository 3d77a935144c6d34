/** Stand-in for the maker's banking library: writing of CSV rows. */
package de.businesslogics.banking.mt940.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Csv {

    private final Writer out;
    private final String separator;

    Csv(OutputStream out, String separator, String charset) {
        Charset cs = charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
        this.out = new OutputStreamWriter(out, cs);
        this.separator = separator == null || separator.isEmpty() ? ";" : separator;
    }

    /** Writes a row; cells holding the separator, quotes or line breaks are quoted. */
    void row(List<String> cells) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                line.append(separator);
            }
            String cell = cells.get(i) == null ? "" : cells.get(i);
            if (cell.contains(separator) || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            }
            line.append(cell);
        }
        out.write(line.append("\r\n").toString());
    }

    /** Flushes the rows; the stream stays open for its owner. */
    void flush() throws IOException {
        out.flush();
    }
}
