/** Stand-in for the maker's banking library: prints a list of sent orders as a table in a PDF file. */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.pdf.Alignment;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SendOverviewPrinter {
    private final User user;
    private final Locale locale;
    private final BLLogger logger;

    public SendOverviewPrinter(User user, Locale locale, BLLogger logger) {
        this.user = user;
        this.locale = locale;
        this.logger = logger;
    }

    /** Prints the orders, one table row each, to a temporary PDF file (landscape A4). */
    public File print(List<Send> sends) throws PDFException, IOException, GeneralSecurityException {
        File file = Util.createTempFile("sentoverview", ".pdf", true);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", locale);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            BLDocument doc = new BLDocument(out, BLDocument.PageLayout.A4_LANDSCAPE);
            doc.addHeadline(TransferApiMessages.getString(locale, "sendoverview.print.title"), BLFont.FONT_BIG_BOLD,
                    Alignment.ALIGN_CENTER, 10);
            BLTable<String> table = PDFCreator.getInstance().createTable(7);
            table.setWidth(100f);
            table.setWidths(new int[] {14, 18, 14, 10, 22, 12, 10});
            for (String key : new String[] {"GeneralMessages.date", "GeneralMessages.bank", "GeneralMessages.orderType",
                    "GeneralMessages.orderNumber", "GeneralMessages.fileName", "GeneralMessages.amount", "GeneralMessages.state"}) {
                table.addCell(TransferApiMessages.getString(locale, key), BLFont.FONT_BOLD);
            }
            for (Send s : sends) {
                table.addCell(s.getSent() == null ? "" : dateFormat.format(s.getSent()), BLFont.FONT_NORMAL);
                table.addCell(s.getBank() == null ? "" : s.getBank().getDisplayName(), BLFont.FONT_NORMAL);
                table.addCell(s.getFileTypeOrBTF() != null ? s.getFileTypeOrBTF() : text(s.getOrderType()), BLFont.FONT_NORMAL);
                table.addCell(text(s.getOrderNumber()), BLFont.FONT_NORMAL);
                table.addCell(text(s.getOrigFileName()), BLFont.FONT_NORMAL);
                table.addCell(s.getAmount() == null ? "" : text(s.getAmount()) + " " + text(s.getCurrency()), BLFont.FONT_NORMAL);
                table.addCell(SendUtil.getExtendedState(s, locale), BLFont.FONT_NORMAL);
            }
            doc.addTable(table);
            doc.close();
        }
        logger.info("Printed overview of " + sends.size() + " sent orders for user " + user.getName());
        return file;
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal amount) {
            return amount.toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
