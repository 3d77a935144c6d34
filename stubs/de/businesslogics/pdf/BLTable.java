/**
 * Stand-in for the maker's banking library: a table of a PDF document. Cells fill the rows from
 * left to right; each cell takes the defaults (colspan, padding, background) set when it is added.
 * The document lays it out as an OpenPDF table.
 *
 * @param <T> the type of the cell contents
 */
package de.businesslogics.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class BLTable<T> {

    private static final float PADDING = 2f;

    private final int columns;
    private final List<PdfPCell> cells = new ArrayList<>();
    private int[] widths;
    private float widthPercent = 80f;
    private float spacingBefore;
    private BLBorder border = BLBorder.BOX;

    private int colspan;
    private float paddingTop;
    private float paddingBottom;
    private Color background;

    BLTable(int columns) {
        if (columns < 1)
            throw new IllegalArgumentException("A table needs at least one column");
        this.columns = columns;
        resetDefaults();
    }

    public int getColumnCount() {
        return columns;
    }

    public void addCell(String text) {
        addCell(text, BLFont.FONT_NORMAL);
    }

    public void addCell(String text, BLFont font) {
        PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, font.font));
        cell.setColspan(Math.min(colspan, columns));
        cell.setPaddingTop(paddingTop);
        cell.setPaddingBottom(paddingBottom);
        cell.setBackgroundColor(background);
        cells.add(cell);
    }

    public void addEmptyCell(int count) {
        for (int i = 0; i < count; i++)
            addCell("");
    }

    public void resetDefaults() {
        colspan = 1;
        paddingTop = PADDING;
        paddingBottom = PADDING;
        background = null;
    }

    public void setDefaultColspan(int colspan) {
        this.colspan = Math.max(1, colspan);
    }

    public void setDefaultPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setDefaultPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setBackgroundColor(Color color) {
        this.background = color;
    }

    /** Borders of all cells of the table. */
    public void setBorder(BLBorder border) {
        this.border = border;
    }

    public void setSpacingBefore(float spacing) {
        this.spacingBefore = spacing;
    }

    /** Width of the table in percent of the text width of the page. */
    public void setWidth(float percent) {
        this.widthPercent = percent;
    }

    /** Relative widths of the columns. */
    public void setWidths(int[] widths) {
        if (widths.length != columns)
            throw new IllegalArgumentException("Expected " + columns + " column widths, got " + widths.length);
        this.widths = widths.clone();
    }

    /** The table as OpenPDF lays it out; a last row that is not full is filled with empty cells. */
    PdfPTable toPdfPTable() throws DocumentException {
        PdfPTable table = new PdfPTable(columns);
        if (widths != null)
            table.setWidths(widths);
        table.setWidthPercentage(widthPercent);
        table.setSpacingBefore(spacingBefore);
        table.getDefaultCell().setBorder(border.sides);
        for (PdfPCell cell : cells) {
            cell.setBorder(border.sides);
            table.addCell(cell);
        }
        table.completeRow();
        return table;
    }
}
