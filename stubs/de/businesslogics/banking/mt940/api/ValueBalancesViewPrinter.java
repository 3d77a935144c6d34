/** Stand-in for the maker's banking library: prints a balance list (balances of accounts by day) as a PDF file. */
package de.businesslogics.banking.mt940.api;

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
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes a landscape PDF to a temporary file with a value or booking balances headline. The
 * table's first column gives the account's name or IBAN, or a bold sum or free-liquidity label for
 * rows without an account. The next dateCount columns, dated from startDate onward, hold formatted
 * balances, left empty past a row's array.
 */
public class ValueBalancesViewPrinter {

    private final User user;
    private final Locale locale;
    private final BLLogger logger;

    public ValueBalancesViewPrinter(User user, Locale locale, BLLogger logger) {
        this.user = user;
        this.locale = locale;
        this.logger = logger;
    }

    /** @return the PDF file (not encrypted), in the workspace's temporary files */
    public File print(List<ValueBalancesDataProvider.Data> rows, Date startDate, int dateCount, boolean valueBalances, boolean withAdvices)
            throws PDFException, IOException, GeneralSecurityException {
        File file = Util.createTempFile("balancelist", ".pdf", true);
        try (OutputStream out = new FileOutputStream(file)) {
            BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4_LANDSCAPE);
            document.addHeadline(BankingApiMessages.getString(locale, valueBalances ? "GeneralMessages.valueBalances" : "GeneralMessages.bookingBalances"));
            BLTable<String> table = PDFCreator.getInstance().createTable(dateCount + 1);
            table.setWidth(100f);
            table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.account"), BLFont.FONT_BOLD);
            DateFormat dates = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            Calendar day = Calendar.getInstance();
            day.setTime(startDate);
            for (int i = 0; i < dateCount; i++) {
                table.addCell(dates.format(day.getTime()), BLFont.FONT_BOLD);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            for (ValueBalancesDataProvider.Data row : rows) {
                String currency = row.currency != null ? row.currency : row.account == null ? null : row.account.getCurrency();
                table.addCell(row.account != null ? (row.account.getName() != null ? row.account.getName() : row.account.getIban())
                    : BankingApiMessages.getString(locale, row.freeLiquidity ? "GeneralMessages.freeLiquiditySum" : "GeneralMessages.sumTotal"),
                    row.account == null ? BLFont.FONT_BOLD : BLFont.FONT_NORMAL);
                for (int i = 0; i < dateCount; i++) {
                    table.addCell(i < row.balances.length
                        ? Amounts.format(EclipseFreeHelper.getBalance(row.balances[i], valueBalances, withAdvices), currency, locale) : "");
                }
            }
            document.addTable(table);
            document.close();
        }
        if (logger != null) {
            logger.info("Printed balance list of " + rows.size() + " rows for " + user.getName());
        }
        return file;
    }
}
