/** Stand-in for the maker's banking library: prints the rejections of a SEPA status report into a PDF document. */
package de.businesslogics.format.sepa.pdf;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.businesslogics.format.sepa.RejectedSEPAOrder;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;

/**
 * Builds a PDF section listing rejected SEPA orders. getReportType maps the download order types
 * CRZ and Z01 to credit transfers and CDZ to direct debits, ignoring case, and maps anything else
 * to the general report type. addToDocument titles the section in German only when the locale's
 * language is "de". With no orders it writes a notice and returns; otherwise it writes a
 * seven-column table with one row per order. The reference is the first non-empty of the
 * end-to-end, payment info and message IDs. The reason joins the code, its text from the fixed
 * table and any additional info.
 */
public class StatusReportGenerator {

    /** What the status report answers: credit transfers, direct debits or orders of any kind. */
    public enum ReportType {
        CREDIT_TRANSFER("Status report on credit transfers", "Statusbericht zu Überweisungen"),
        DIRECT_DEBIT("Status report on direct debits", "Statusbericht zu Lastschriften"),
        GENERAL("Status report", "Statusbericht");

        private final String english;
        private final String german;

        ReportType(String english, String german) {
            this.english = english;
            this.german = german;
        }
    }

    /** Texts of the common ISO 20022 status reason codes. */
    private static final Map<String, String> REASONS = Map.ofEntries(
        Map.entry("AC01", "Account identifier incorrect"),
        Map.entry("AC04", "Account closed"),
        Map.entry("AC06", "Account blocked"),
        Map.entry("AC13", "Debtor account is a consumer account"),
        Map.entry("AG01", "Transaction forbidden on this account"),
        Map.entry("AG02", "Invalid bank operation code"),
        Map.entry("AM04", "Insufficient funds"),
        Map.entry("AM05", "Duplicate payment"),
        Map.entry("BE05", "Unknown initiating party"),
        Map.entry("CNOR", "Creditor bank is not registered"),
        Map.entry("DNOR", "Debtor bank is not registered"),
        Map.entry("DT01", "Invalid date"),
        Map.entry("ED05", "Settlement failed"),
        Map.entry("FF01", "Invalid file format"),
        Map.entry("FOCR", "Return following a cancellation request"),
        Map.entry("MD01", "No mandate"),
        Map.entry("MD02", "Mandate data missing or incorrect"),
        Map.entry("MD07", "Debtor deceased"),
        Map.entry("MS02", "Reason not specified, customer generated"),
        Map.entry("MS03", "Reason not specified, agent generated"),
        Map.entry("RC01", "Bank identifier incorrect"),
        Map.entry("RR01", "Debtor account or identification missing"),
        Map.entry("RR02", "Debtor name or address missing"),
        Map.entry("RR03", "Creditor name or address missing"),
        Map.entry("RR04", "Regulatory reason"),
        Map.entry("SL01", "Specific service offered by the debtor bank"),
        Map.entry("TM01", "Received after the cut-off time"));

    private final List<RejectedSEPAOrder> orders;
    private final Locale locale;

    public StatusReportGenerator(List<RejectedSEPAOrder> orders, Locale locale) {
        this.orders = orders;
        this.locale = locale;
    }

    /** The report type of a download order type: CRZ and Z01 answer credit transfers, CDZ direct debits. */
    public static ReportType getReportType(String orderType) {
        if (orderType == null)
            return ReportType.GENERAL;
        return switch (orderType.toUpperCase(Locale.ROOT)) {
            case "CRZ", "Z01" -> ReportType.CREDIT_TRANSFER;
            case "CDZ" -> ReportType.DIRECT_DEBIT;
            default -> ReportType.GENERAL;
        };
    }

    public void addToDocument(ReportType type, String bankName, BLDocument doc) throws PDFException {
        boolean german = locale != null && "de".equals(locale.getLanguage());
        doc.addHeadline((german ? type.german : type.english) + (bankName == null ? "" : " - " + bankName));
        if (orders.isEmpty()) {
            doc.addText(german ? "Der Statusbericht enthält keine Ablehnungen." : "The status report holds no rejections.");
            doc.addNewLine();
            return;
        }
        BLTable<String> table = PDFCreator.getInstance().createTable(7);
        table.setWidth(100f);
        table.setWidths(new int[] { 8, 10, 16, 16, 18, 10, 22 });
        String[] head = german
                ? new String[] { "Auftragsart", "Auftragsnr.", "Referenz", "Name", "Konto", "Betrag", "Grund" }
                : new String[] { "Order type", "Order no.", "Reference", "Name", "Account", "Amount", "Reason" };
        for (String h : head)
            table.addCell(h, BLFont.FONT_BOLD);
        NumberFormat amountFormat = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);
        for (RejectedSEPAOrder order : orders) {
            table.addCell(order.getOrderType());
            table.addCell(order.getOrderNumber());
            table.addCell(firstOf(order.getEndToEndId(), order.getPaymentInfoId(), order.getMessageId()));
            table.addCell(order.getCounterpartyName());
            table.addCell(order.getCounterpartyAccount());
            table.addCell(order.getAmount() == null ? ""
                    : amountFormat.format(order.getAmount()) + (order.getCurrency() == null ? "" : " " + order.getCurrency()));
            table.addCell(reason(order));
        }
        doc.addTable(table);
        doc.addNewLine();
    }

    private static String reason(RejectedSEPAOrder order) {
        String code = order.getReasonCode();
        StringBuilder sb = new StringBuilder();
        if (code != null) {
            sb.append(code);
            String text = REASONS.get(code);
            if (text != null)
                sb.append(": ").append(text);
        }
        if (order.getAdditionalInfo() != null) {
            if (sb.length() > 0)
                sb.append(" - ");
            sb.append(order.getAdditionalInfo());
        }
        return sb.toString();
    }

    private static String firstOf(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty())
                return v;
        }
        return "";
    }
}
