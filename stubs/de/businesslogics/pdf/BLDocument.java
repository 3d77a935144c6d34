/**
 * Stand-in for the maker's banking library: a PDF document built from headlines, text lines and
 * tables, laid out top to bottom over pages of A4 by OpenPDF with the standard fonts Helvetica and
 * Courier, and finished when it is closed.
 */
package de.businesslogics.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import java.io.OutputStream;

public class BLDocument {

    public enum PageLayout {
        A4(PageSize.A4), A4_LANDSCAPE(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));

        final Rectangle size;

        PageLayout(Rectangle size) {
            this.size = size;
        }
    }

    private static final float MARGIN = 36f;

    private final Document document;
    private final PdfWriter writer;
    /** Text of the current line, added by {@link #addText} and not yet ended. */
    private Paragraph line;
    private boolean hasContent;

    public BLDocument(OutputStream out, PageLayout layout) {
        document = new Document(layout.size, MARGIN, MARGIN, MARGIN, MARGIN);
        try {
            writer = PdfWriter.getInstance(document, out);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
        document.open();
    }

    /** The size of the next page; a page still empty takes it at once. */
    public void setPageSize(PageLayout layout) {
        endLine();
        document.setPageSize(layout.size);
        if (writer.isPageEmpty())
            document.newPage();
    }

    /** Starts a new page unless the current one is still empty. */
    public void newPage() {
        endLine();
        document.newPage();
    }

    public void addHeadline(String text) throws PDFException {
        addHeadline(text, BLFont.FONT_BIG_BOLD, null, 6);
    }

    public void addHeadline(String text, BLFont font, Alignment alignment, int spacingAfter) throws PDFException {
        Paragraph p = new Paragraph(text == null ? "" : text, font.font);
        if (alignment != null)
            p.setAlignment(alignment.element);
        p.setSpacingAfter(spacingAfter);
        add(p);
    }

    /** Adds text to the current line, wrapping at the right margin. */
    public void addText(String text) throws PDFException {
        if (line == null)
            line = new Paragraph("", BLFont.FONT_NORMAL.font);
        line.add(new Chunk(text == null ? "" : text, BLFont.FONT_NORMAL.font));
    }

    /** Ends the current line, or adds an empty line if none is begun. */
    public void addNewLine() throws PDFException {
        if (line == null)
            add(new Paragraph(" ", BLFont.FONT_NORMAL.font));
        else
            endLine();
    }

    /** Adds text as lines of its own; each line of the text starts a new line in the document. */
    public void addTextln(String text, BLFont font, float indent) throws PDFException {
        Paragraph p = new Paragraph(text == null ? "" : text, font.font);
        p.setIndentationLeft(indent);
        add(p);
    }

    public void addVSpace(int points) {
        Paragraph p = new Paragraph(points);
        p.add(Chunk.NEWLINE);
        put(p);
    }

    public void addTable(BLTable<?> table) throws PDFException {
        try {
            add(table.toPdfPTable());
        } catch (DocumentException e) {
            throw new PDFException("Failed to lay out the table", e);
        }
    }

    /** Finishes the document (an empty one gets a blank page) and closes its stream. */
    public void close() throws PDFException {
        if (!document.isOpen())
            return;
        try {
            endLine();
            if (!hasContent)
                writer.setPageEmpty(false);
            document.close();
        } catch (RuntimeException e) {
            throw new PDFException("Failed to write the PDF document", e);
        }
    }

    private void endLine() {
        if (line != null) {
            Paragraph p = line;
            line = null;
            put(p);
        }
    }

    private void add(Element element) throws PDFException {
        try {
            put(element);
        } catch (ExceptionConverter e) {
            throw new PDFException("Failed to add to the PDF document", e.getException());
        }
    }

    /** Adds the element after the line begun, if any; failures of OpenPDF come back unchecked. */
    private void put(Element element) {
        endLine();
        try {
            document.add(element);
            hasContent = true;
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }
}
