/** Stand-in for the maker's banking library: prints single payments (open, signed or standing) as a PDF file, one block per payment. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BankingPaymentPrinter {

    private BankingPaymentPrinter() {
    }

    /**
     * Prints each payment (the keys: open, signed or periodic payment entities) with its execution
     * date, account, recipient, amount, purpose, type and order type.
     *
     * @return the PDF file (not encrypted) in the workspace's temporary files
     */
    public static File printPayments(User user, BLLogger logger, Locale locale, Map<Object, ?> payments, boolean printLogo)
            throws IOException, PDFException, GeneralSecurityException {
        PaymentTable<Object> rows = new PaymentTable<>(locale, Util.displaySalaries(user), true) {
        };
        List<String> headings = rows.headings();
        File file = Util.createTempFile("payments", ".pdf", true);
        try (OutputStream out = new FileOutputStream(file)) {
            BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4);
            document.addHeadline(BankingApiMessages.getString(locale, "GeneralMessages.payments"));
            for (Object payment : payments.keySet()) {
                List<String> cells = rows.cells(payment);
                BLTable<String> table = PDFCreator.getInstance().createTable(2);
                table.setWidths(new int[] {30, 70});
                table.setSpacingBefore(12f);
                for (int i = 0; i < headings.size(); i++) {
                    if (!cells.get(i).isEmpty()) {
                        table.addCell(headings.get(i), BLFont.FONT_BOLD);
                        table.addCell(cells.get(i), BLFont.FONT_NORMAL);
                    }
                }
                document.addTable(table);
            }
            document.close();
        }
        if (logger != null) {
            logger.info("Printed " + payments.size() + " payments for " + user.getName() + (printLogo ? " with logo" : ""));
        }
        return file;
    }
}
