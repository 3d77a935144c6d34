/** Stand-in for the maker's banking library: prints the customer protocol entries (HAC, PTK) of an order as PDF. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.PtkEntry;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Locale;

public class ProtocolPrinter {

    private final String protocolName;
    private final String title;
    private Locale locale;
    private OutputStream out;
    private BLDocument document;
    private BLTable<String> hacTable;

    public ProtocolPrinter(String protocolName, String title) {
        this.protocolName = protocolName;
        this.title = title;
    }

    /** Starts the PDF; entries are added until {@link #close()}. */
    public File createDocument(Locale locale, boolean landscape, boolean printLogo) throws IOException, PDFException {
        this.locale = locale;
        File file = Util.createTempFile(protocolName, ".pdf", true);
        out = new FileOutputStream(file);
        document = new BLDocument(out, landscape ? BLDocument.PageLayout.A4_LANDSCAPE : BLDocument.PageLayout.A4);
        document.addHeadline(title);
        return file;
    }

    public void addHac(HacEntry hac) throws PDFException {
        if (hacTable == null) {
            hacTable = PDFCreator.getInstance().createTable(4);
            hacTable.addCell(BankingApiMessages.getString(locale, "GeneralMessages.date"), BLFont.FONT_BOLD);
            hacTable.addCell(BankingApiMessages.getString(locale, "GeneralMessages.action"), BLFont.FONT_BOLD);
            hacTable.addCell(BankingApiMessages.getString(locale, "GeneralMessages.user"), BLFont.FONT_BOLD);
            hacTable.addCell(BankingApiMessages.getString(locale, "GeneralMessages.message"), BLFont.FONT_BOLD);
        }
        hacTable.addCell(hac.getHacTime() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(hac.getHacTime()), BLFont.FONT_NORMAL);
        hacTable.addCell(hac.getAction() == null ? "" : BankingApiMessages.getString(locale, "HacAction." + hac.getAction()), BLFont.FONT_NORMAL);
        hacTable.addCell(hac.getUserRepresentation() != null ? hac.getUserRepresentation() : nullToEmpty(hac.getUserId()), BLFont.FONT_NORMAL);
        String reason = nullToEmpty(hac.getReason());
        if (hac.getAdditionalInformation() != null) {
            reason = (reason + " " + hac.getAdditionalInformation()).trim();
        }
        hacTable.addCell(reason, BLFont.FONT_NORMAL);
    }

    public void addPtk(PtkEntry ptk) throws PDFException {
        flushHacs();
        for (String line : nullToEmpty(ptk.getData()).split("\\R")) {
            document.addTextln(line, BLFont.COURIER_SMALL, 0f);
        }
    }

    /** Finishes the PDF. */
    public void close() throws IOException {
        if (document == null) {
            return;
        }
        try {
            flushHacs();
            document.close();
        } catch (PDFException e) {
            throw new IOException(e);
        } finally {
            document = null;
            out.close();
        }
    }

    private void flushHacs() throws PDFException {
        if (hacTable != null) {
            document.addTable(hacTable);
            hacTable = null;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
