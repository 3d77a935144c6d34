/** Stand-in for the maker's banking library: prints the transactions of a DTAZV file (recipient, account, amount, purpose) into a report. */
package de.businesslogics.banking.api.dta;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.format.dta.DTAReader;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class DtazvDetailsPrinter {

    private DtazvDetailsPrinter() {
    }

    public static void printPaymentInformation(File file, BLDocument document, Locale locale, boolean pageBreak)
            throws IOException, PDFException, de.businesslogics.zkasecurity.InvalidPasswordException {
        DTAZVPayment payment;
        try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
            payment = DTAZVPayment.readFrom(new DTAReader(in));
        }
        if (pageBreak) {
            document.newPage();
        }
        BLTable<String> table = PDFCreator.getInstance().createTable(4);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.recipient"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountNumberIban"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.amount"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.purpose"), BLFont.FONT_BOLD);
        for (DTAZVTransaction tx : payment.getTransactions()) {
            table.addCell(join(tx.getRecipient(), tx.getRecipient2()), BLFont.FONT_NORMAL);
            table.addCell(tx.getIban() != null ? tx.getIban() : String.valueOf(tx.getAccount()), BLFont.FONT_NORMAL);
            table.addCell((tx.getAmount() == null ? "" : tx.getAmount().toPlainString()) + " " + nullToEmpty(tx.getCurrency()), BLFont.FONT_NORMAL);
            table.addCell(join(tx.getPurpose(), tx.getPurpose2()), BLFont.FONT_NORMAL);
        }
        document.addTable(table);
    }

    private static String join(String a, String b) {
        return (nullToEmpty(a) + " " + nullToEmpty(b)).trim();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
