/** Stand-in for the maker's banking library: prints the details of a DTAZV foreign payment into a PDF document. */
package de.businesslogics.banking.dta.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.CountriesLoader;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Locale;

public class DtazvPaymentPrinter {

    private final Locale locale;
    private final CountriesLoader countries;
    private final String orderType;
    private final Send send;

    public DtazvPaymentPrinter(Locale locale, CountriesLoader countries, String orderType, Send send) {
        this.locale = locale;
        this.countries = countries;
        this.orderType = orderType;
        this.send = send;
    }

    /** Adds a table of the originator and, for each transaction, recipient, bank, amount and purpose. */
    public void printPayment(BLDocument document, DTAZVPayment payment, String title) throws PDFException {
        if (title != null) {
            document.addHeadline(title);
        }
        BLTable<String> table = PDFCreator.getInstance().createTable(2);
        table.setWidths(new int[] {30, 70});
        row(table, "PaymentPrinter.originator", join(payment.getOriginator(), payment.getOriginator2(), payment.getOriginator3(), payment.getOriginator4()));
        if (payment.getExecutionDate() != null) {
            row(table, "PaymentPrinter.executionDate", DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(payment.getExecutionDate()));
        }
        row(table, "PaymentPrinter.orderType", orderType);
        if (send != null) {
            row(table, "PaymentPrinter.orderNumber", send.getOrderNumber());
        }
        for (DTAZVTransaction transaction : payment.getTransactions()) {
            row(table, "PaymentPrinter.recipient", join(transaction.getRecipient(), transaction.getRecipient2(), transaction.getRecipient3(),
                transaction.getRecipient4()));
            row(table, "PaymentPrinter.country", country(transaction.getRecipientCountry()));
            row(table, "PaymentPrinter.accountNumber", transaction.getIban());
            row(table, "PaymentPrinter.bic", transaction.getBic());
            row(table, "PaymentPrinter.bank", join(transaction.getBank(), transaction.getBank2(), transaction.getBank3(), transaction.getBank4()));
            row(table, "PaymentPrinter.bankCountry", country(transaction.getBankCountry()));
            if (transaction.getAmount() != null) {
                row(table, "PaymentPrinter.amount", transaction.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString() + " "
                    + (transaction.getCurrency() == null ? "" : transaction.getCurrency()));
            }
            row(table, "PaymentPrinter.purpose", join(transaction.getPurpose(), transaction.getPurpose2(), transaction.getPurpose3(),
                transaction.getPurpose4()));
        }
        document.addTable(table);
    }

    private String country(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        String name = countries == null ? null : countries.getCountryName(code);
        return name == null ? code : name + " (" + code + ")";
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
