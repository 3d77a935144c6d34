/** Stand-in for the maker's banking library: prints the details of a SEPA payment into a PDF document. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Locale;

public class SepaPaymentPrinter {

    private final Locale locale;
    private final String orderOrFileType;

    public SepaPaymentPrinter(Locale locale, String orderOrFileType) {
        this.locale = locale;
        this.orderOrFileType = orderOrFileType;
    }

    /**
     * Adds a table of the payment: originator and recipient with account and bank, amount,
     * execution date, references and purpose; and, where given, the order it was sent with.
     */
    public void printPayment(BLDocument document, SignedPayment signedPayment, SEPAPaymentData payment, Send send) throws PDFException {
        BLTable<String> table = PDFCreator.getInstance().createTable(2);
        table.setWidths(new int[] {30, 70});
        row(table, payment.isCredit() ? "printer.originator" : "printer.creditor", payment.getOriginator());
        row(table, "printer.originatorIban", payment.getOriginatorIban());
        row(table, "printer.originatorBic", payment.getOriginatorBic());
        row(table, payment.isCredit() ? "printer.recipient" : "printer.debtor", payment.getRecipient());
        row(table, "printer.recipientIban", payment.getRecipientIban());
        row(table, "printer.recipientBic", payment.getRecipientBic());
        if (payment.getAmount() != null) {
            String currency = payment.getCurrency() == null ? "EUR" : payment.getCurrency().getCurrencyCode();
            row(table, "printer.amount", payment.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString() + " " + currency);
        }
        if (payment.getExecutionDate() != null) {
            row(table, "printer.executionDate", DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(payment.getExecutionDate()));
        }
        row(table, "printer.endToEndId", payment.getEndToEndId());
        if (!payment.isCredit()) {
            row(table, "printer.creditorid", payment.getCreditorId());
            row(table, "printer.mandateId", payment.getMandateId());
        }
        row(table, "printer.purposeCode", payment.getPurposeCode());
        row(table, "printer.purpose", payment.hasStructuredPurpose() ? payment.getPurposeReference() : payment.getPurpose());
        row(table, "printer.orderType", orderOrFileType);
        if (send != null) {
            row(table, "printer.orderNumber", send.getOrderNumber());
        }
        if (signedPayment != null && signedPayment.isSalaryPayment()) {
            row(table, "printer.salaryPayment", SepaApiMessages.getString(locale, "GeneralMessages.yes"));
        }
        document.addTable(table);
    }

    private void row(BLTable<String> table, String key, String value) {
        if (value != null && !value.isEmpty()) {
            table.addCell(SepaApiMessages.getString(locale, key), BLFont.FONT_BOLD);
            table.addCell(value, BLFont.FONT_NORMAL);
        }
    }
}
