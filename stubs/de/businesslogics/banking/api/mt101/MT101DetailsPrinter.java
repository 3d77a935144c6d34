/** Stand-in for the maker's banking library: prints the transactions of an MT101 file (beneficiary, account, amount, remittance) into a report. */
package de.businesslogics.banking.api.mt101;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class MT101DetailsPrinter {

    private MT101DetailsPrinter() {
    }

    public static void addToDocument(File file, BLDocument document, boolean pageBreak, Locale locale) throws IOException, PDFException, de.businesslogics.zkasecurity.InvalidPasswordException {
        String content;
        try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
            content = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (pageBreak) {
            document.newPage();
        }
        BLTable<String> table = PDFCreator.getInstance().createTable(4);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.recipient"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountNumberIban"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.amount"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.purpose"), BLFont.FONT_BOLD);
        // Each transaction (sequence B) starts with field 21; its fields run up to the next one.
        String[] transactions = content.split("(?=\\r?\\n:21:)");
        for (int i = 1; i < transactions.length; i++) {
            String tx = transactions[i];
            String beneficiary = field(tx, "59[AF]?");
            String account = beneficiary.startsWith("/") ? beneficiary.split("\\R", 2)[0].substring(1) : "";
            String name = beneficiary.startsWith("/") && beneficiary.contains("\n") ? beneficiary.split("\\R", 2)[1] : beneficiary;
            String amount = field(tx, "32B");
            if (amount.length() > 3) {
                amount = amount.substring(3) + " " + amount.substring(0, 3);
            }
            table.addCell(name.replaceAll("\\R", " "), BLFont.FONT_NORMAL);
            table.addCell(account, BLFont.FONT_NORMAL);
            table.addCell(amount, BLFont.FONT_NORMAL);
            table.addCell(field(tx, "70").replaceAll("\\R", " "), BLFont.FONT_NORMAL);
        }
        document.addTable(table);
    }

    /** The value of a SWIFT field in a block, lines joined, or "". */
    private static String field(String block, String tag) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?m)^:" + tag + ":(.*(?:\\R(?!:|-}).*)*)")
                .matcher(block);
        return m.find() ? m.group(1).trim() : "";
    }
}
