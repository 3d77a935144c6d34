/** Stand-in for the maker's banking library: prints an order's ticket (display message) and, as preferred, its payments to a PDF file. */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.transfer.gui.PreferenceConstants;
import de.businesslogics.pdf.Alignment;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.PDFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

public abstract class DisplayMessagePrinter {
    private final User user;
    private final Locale locale;
    private final Tenant tenant;

    public DisplayMessagePrinter(User user, Locale locale, Tenant tenant) {
        this.user = user;
        this.locale = locale;
        this.tenant = tenant;
    }

    /** Prints the payments of the order file. */
    protected abstract void printPayments(BLDocument document, File file, boolean pageBreak) throws PDFException;

    /** Prints the display message, then the payments of the order file if the user's send report shows details. */
    public File print(File orderFile, String displayMessage) throws IOException, PDFException {
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user, tenant);
        File file = Util.createTempFile("ticket", ".pdf", true);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            BLDocument doc = new BLDocument(out, BLDocument.PageLayout.A4);
            doc.addHeadline(TransferApiMessages.getString(locale, "displaymessage.print.title"), BLFont.FONT_BIG_BOLD,
                    Alignment.ALIGN_CENTER, 10);
            if (displayMessage != null) {
                for (String line : displayMessage.split("\\R")) {
                    doc.addTextln(line, BLFont.COURIER_SMALL, 0f);
                }
            }
            if (orderFile != null && store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_DETAILS)) {
                boolean pageBreak = store.getBoolean(PreferenceConstants.SEND_REPORT_DETAILS_WITH_PAGE_BREAK);
                if (pageBreak) {
                    doc.newPage();
                } else {
                    doc.addVSpace(10);
                }
                printPayments(doc, orderFile, pageBreak);
            }
            doc.close();
        }
        return file;
    }
}
