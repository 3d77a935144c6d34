/** Stand-in for the maker's banking library: reads tables from CSV files and Excel workbooks. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.CsvColumnSeparator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class TableFileReader {

    private final char separator;
    private final Charset charset;
    private final int sheetIndex;
    private final List<String[]> rows = new ArrayList<>();

    /** @param sheetIndex the sheet read from workbooks */
    public TableFileReader(CsvColumnSeparator separator, Charset charset, int sheetIndex) {
        this.separator = separator.getSeparator();
        this.charset = charset;
        this.sheetIndex = sheetIndex;
    }

    /** Reads a workbook (.xls, .xlsx) or else a CSV file. */
    public void readFile(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        try (InputStream in = new FileInputStream(file)) {
            if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
                readWorkbook(in);
            } else {
                readCsvFile(in);
            }
        }
    }

    /** Reads CSV: cells in double quotes may hold the separator, line breaks and doubled quotes. */
    public void readCsvFile(InputStream in) throws IOException {
        rows.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        int c;
        while ((c = reader.read()) != -1) {
            char ch = (char) c;
            if (quoted) {
                if (ch == '"') {
                    reader.mark(1);
                    int after = reader.read();
                    if (after == '"') {
                        cell.append('"');
                    } else {
                        quoted = false;
                        if (after != -1) {
                            reader.reset();
                        }
                    }
                } else {
                    cell.append(ch);
                }
            } else if (ch == '"' && cell.isEmpty()) {
                quoted = true;
            } else if (ch == separator) {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (ch == '\n') {
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row.toArray(new String[0]));
                row.clear();
            } else if (ch != '\r' && ch != '\uFEFF') {
                cell.append(ch);
            }
        }
        if (!cell.isEmpty() || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row.toArray(new String[0]));
        }
    }

    /** The rows read, without the first where it is a headline. */
    public String[][] getTableContent(boolean hasHeadline) {
        List<String[]> content = hasHeadline && !rows.isEmpty() ? rows.subList(1, rows.size()) : rows;
        return content.toArray(new String[0][]);
    }

    private void readWorkbook(InputStream in) throws IOException {
        rows.clear();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(Math.min(sheetIndex, workbook.getNumberOfSheets() - 1));
            // cells shown in German, whatever the server's locale; numbers with decimals plainly (text)
            DataFormatter formatter = new DataFormatter(Locale.GERMAN);
            for (Row row : sheet) {
                String[] cells = new String[Math.max(row.getLastCellNum(), 0)];
                for (int i = 0; i < cells.length; i++) {
                    Cell cell = row.getCell(i);
                    cells[i] = cell == null ? "" : text(cell, formatter);
                }
                rows.add(cells);
            }
        }
    }

    /**
     * A cell as shown, but a number shown with decimals or grouping as its plain value with a
     * decimal point, never with three decimals (which would read as a thousands group), so that it
     * gives its value whatever number format the import reads it with.
     */
    private static String text(Cell cell, DataFormatter formatter) {
        String shown = formatter.formatCellValue(cell);
        if (cell.getCellType() != CellType.NUMERIC || DateUtil.isCellDateFormatted(cell) || !shown.matches(".*[.,].*")) {
            return shown;
        }
        BigDecimal value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
        return (value.scale() == 3 ? value.setScale(4) : value).toPlainString();
    }
}
