/** Stand-in for the maker's banking library: prints the details of an MT101 request for transfer into a PDF document. */
package de.businesslogics.banking.mt101.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.mt101.MT101FeeType;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class MT101PaymentPrinter {

    private final Locale locale;
    private final String orderType;
    private final Send send;

    public MT101PaymentPrinter(Locale locale, String orderType, Send send) {
        this.locale = locale;
        this.orderType = orderType;
        this.send = send;
    }

    /** Adds a table of originator, recipient, banks, amount, purpose and charges of the transaction. */
    public void printPayment(BLDocument document, MT101PaymentData payment, String title) throws PDFException {
        if (title != null) {
            document.addHeadline(title);
        }
        BLTable<String> table = PDFCreator.getInstance().createTable(2);
        table.setWidths(new int[] {30, 70});
        row(table, "PaymentPrinter.originator", join(payment.getOriginatorName(), payment.getOriginatorName2(),
            payment.getOriginatorStreet(), payment.getOriginatorTown()));
        row(table, "PaymentPrinter.accountNumber", payment.getOriginatorAccount());
        row(table, "PaymentPrinter.bic", payment.getOriginatorBic());
        Date executionDate;
        try {
            executionDate = payment.getExecutionDateAsDate();
        } catch (ParseException e) {
            executionDate = null;
        }
        if (executionDate != null) {
            row(table, "PaymentPrinter.executionDate", DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(executionDate));
        }
        row(table, "PaymentPrinter.orderType", orderType);
        if (send != null) {
            row(table, "PaymentPrinter.orderNumber", send.getOrderNumber());
        }
        row(table, "PaymentPrinter.reference", payment.getTransactionReference());
        row(table, "PaymentPrinter.recipient", join(payment.getRecipientName(), payment.getRecipientName2(),
            payment.getRecipientStreet(), payment.getRecipientTown()));
        row(table, "PaymentPrinter.accountNumber", payment.getRecipientAccount());
        row(table, "PaymentPrinter.bic", payment.getRecipientBankCode());
        row(table, "PaymentPrinter.intermediaryBank", payment.getIntermediaryBankCode());
        if (payment.getAmount() != null) {
            row(table, "PaymentPrinter.amount", payment.getAmount().toPlainString() + " "
                + (payment.getCurrency() == null ? "" : payment.getCurrency().getCurrencyCode()));
        }
        row(table, "PaymentPrinter.purpose", join(payment.getPurpose(), payment.getPurpose2(), payment.getPurpose3(),
            payment.getPurpose4()));
        MT101FeeType feeType = MT101FeeType.getByKey(payment.getFeeType());
        if (feeType != null) {
            row(table, "PaymentPrinter.feeType", feeType.getDescription(locale));
        }
        row(table, "PaymentPrinter.instructionCode", String.join("\n", payment.getInstructionCodeArray()));
        document.addTable(table);
    }

    private void row(BLTable<String> table, String key, String value) {
        if (value != null && !value.isEmpty()) {
            table.addCell(BankingApiMessages.getString(locale, key), BLFont.FONT_BOLD);
            table.addCell(value, BLFont.FONT_NORMAL);
        }
    }

    private static String join(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line != null && !line.isBlank()) {
                text.append(text.isEmpty() ? "" : "\n").append(line.trim());
            }
        }
        return text.toString();
    }
}
