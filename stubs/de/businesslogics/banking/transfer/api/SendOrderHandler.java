/** Stand-in for the maker's banking library: a sent order with its data file, its protocol and its send report (PDF). */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.GeneralMessages;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.PtkEntry;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.transfer.gui.PreferenceConstants;
import de.businesslogics.format.iso20022.pain00200103.HAC30Entry;
import de.businesslogics.pdf.Alignment;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.PDFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import io.ebean.DB;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.nio.file.Files;
import java.util.Locale;

public class SendOrderHandler {

    /** What a send report shows beyond the order's own data; differs by branding. */
    public interface SendReportPrintHelper {
        /** Prints the payments of the order. */
        void printDetails(BLDocument doc, Send send) throws PDFException;

        /** The ticket (display file) of the order, null if there is none. */
        String generateTicket(SendOrderHandler send, Locale locale) throws IOException;

        /** The name of the kind of order for the title, null for the general one. */
        String getOrderName(Send send, Locale locale);
    }

    private final Send send;

    public SendOrderHandler(Send send) {
        this.send = send;
    }

    public Send getSend() {
        return send;
    }

    /** The order's data file as sent, null if the order has none. */
    public File getDataFile() {
        return WorkspaceFileSystem.getFile(send.getFile());
    }

    /**
     * The ticket of the bank's customer protocol for this order: the fetched protocol entries (HAC or PTK) of its
     * order number at its bank, one line each; null if there are none yet.
     */
    public String getTicketFromProtocol(Locale locale) {
        StringBuilder text = new StringBuilder();
        for (HacEntry e : DB.find(HacEntry.class).where().eq("bank", send.getBank()).eq("orderId", send.getOrderNumber())
                .orderBy("hacTime, id").findList()) {
            HAC30Entry.Action action = e.getAction() == null ? null : HAC30Entry.Action.values()[e.getAction()];
            text.append(e.getHacTime() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)
                    .format(e.getHacTime()) + " ").append(e.getUserId() == null ? "" : e.getUserId() + " ")
                    .append(action == null ? "" : HAC30Entry.getActionRepresentation(locale, action) + ": ")
                    .append(java.util.Objects.toString(HAC30Entry.getReasonMessage(locale, e.getReason(), action), "")).append(System.lineSeparator());
        }
        for (PtkEntry e : DB.find(PtkEntry.class).where().eq("bank", send.getBank()).eq("orderId", send.getOrderNumber())
                .orderBy("id").findList()) {
            text.append(e.getData()).append(System.lineSeparator());
        }
        return text.isEmpty() ? null : text.toString();
    }

    /** The order as the bank would list it in its order details: amount, currency and payment type (no protocol ticket is available here). */
    public DsOrderDetails parseProtocol(Locale locale) {
        DsOrderDetails details = new DsOrderDetails();
        details.setAmount(send.getAmount());
        details.setAmountCurrency(send.getCurrency());
        details.setPmtType(send.getPmtType());
        return details;
    }

    /**
     * Prints the send report: title, the order's data, then as the user's preferences say its payments, its ticket
     * and its protocol. Returns the PDF file (temporary).
     */
    public File printSendReport(Locale locale, User user, SendReportPrintHelper helper, boolean printLogo)
            throws IOException, PDFException {
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user,
                send.getBank().getTenant());
        File file = Util.createTempFile("sendreport_" + Util.getOrderRepresentation(send), ".pdf", true);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            BLDocument doc = new BLDocument(out, BLDocument.PageLayout.A4);
            String orderName = helper.getOrderName(send, locale);
            String title = TransferApiMessages.getString(locale, "sendorder.print.titleWithOrderName",
                    orderName != null ? orderName : GeneralMessages.getInstance(locale).ORDER,
                    Util.getOrderRepresentation(send), send.getBank().getDisplayName());
            doc.addHeadline(title, BLFont.FONT_BIG_BOLD, Alignment.ALIGN_CENTER, 10);
            line(doc, locale, "sendorder.print.orderType", send.getFileTypeOrBTF() != null ? send.getFileTypeOrBTF() : send.getOrderType());
            line(doc, locale, "sendorder.print.orderNumber", send.getOrderNumber());
            line(doc, locale, "sendorder.print.state", SendUtil.getExtendedState(send, locale));
            if (send.getAmount() != null) {
                line(doc, locale, "sendorder.print.amount", text(send.getAmount())
                        + (send.getCurrency() == null ? "" : " " + send.getCurrency()));
            }
            line(doc, locale, "sendorder.print.fileName", send.getOrigFileName());
            if (store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_DETAILS)) {
                helper.printDetails(doc, send);
            }
            if (store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_TICKET)) {
                block(doc, locale, "sendorder.print.ticket", helper.generateTicket(this, locale));
            }
            if (store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_PTK)) {
                block(doc, locale, "sendorder.print.protocol", getTicketFromProtocol(locale));
            }
            doc.close();
        }
        return file;
    }

    private static void line(BLDocument doc, Locale locale, String key, Object value) throws PDFException {
        String t = text(value);
        if (!t.isEmpty()) {
            doc.addTextln(TransferApiMessages.getString(locale, key) + ": " + t, BLFont.FONT_NORMAL, 0f);
        }
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal amount) {
            return amount.toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    private static void block(BLDocument doc, Locale locale, String key, String text) throws PDFException {
        if (text == null || text.isEmpty()) {
            return;
        }
        doc.addVSpace(10);
        doc.addTextln(TransferApiMessages.getString(locale, key), BLFont.FONT_BOLD, 0f);
        for (String l : text.split("\\R")) {
            doc.addTextln(l, BLFont.COURIER_SMALL, 0f);
        }
    }
}
