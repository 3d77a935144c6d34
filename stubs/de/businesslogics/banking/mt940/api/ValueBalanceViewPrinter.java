/** Stand-in for the maker's banking library: prints the value balances of an account as a PDF file. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import de.businesslogics.util.Currency;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes a PDF to a temporary file. It holds a headline and the account's name and IBAN (the IBAN
 * alone when there is no name), plus the holder when asked. Below is a table with a row per
 * balance: the formatted value date (empty when missing), the value balance, and the balance with
 * advices when withAdvices is set.
 */
public class ValueBalanceViewPrinter {

    private final User user;
    private final Locale locale;
    private final Account account;
    private final Currency currency;
    private final BLLogger logger;

    public ValueBalanceViewPrinter(User user, Locale locale, Account account, Currency currency, BLLogger logger) {
        this.user = user;
        this.locale = locale;
        this.account = account;
        this.currency = currency;
        this.logger = logger;
    }

    /**
     * Prints a table of the value dates with the value balances, and with the value balances
     * including advices where asked; the account owner is printed under the account where asked.
     *
     * @return the PDF file (not encrypted), in the workspace's temporary files
     */
    public File print(List<CmBalance> balances, boolean withAdvices, boolean printAccountOwner)
            throws PDFException, IOException, GeneralSecurityException {
        File file = Util.createTempFile("valuebalances", ".pdf", true);
        try (OutputStream out = new FileOutputStream(file)) {
            BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4);
            document.addHeadline(BankingApiMessages.getString(locale, "GeneralMessages.valueBalances"));
            document.addText(account.getName() == null ? String.valueOf(account.getIban()) : account.getName() + " " + account.getIban());
            if (printAccountOwner && account.getAccountHolder() != null) {
                document.addText(account.getAccountHolder());
            }
            document.addNewLine();
            BLTable<String> table = PDFCreator.getInstance().createTable(withAdvices ? 3 : 2);
            table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.valueDate"), BLFont.FONT_BOLD);
            table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.valueBalance"), BLFont.FONT_BOLD);
            if (withAdvices) {
                table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.valueBalanceWithAdvices"), BLFont.FONT_BOLD);
            }
            DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            for (CmBalance balance : balances) {
                Date day = Beans.date(balance, "valueDate");
                table.addCell(day == null ? "" : dates.format(day));
                table.addCell(Amounts.format(EclipseFreeHelper.getBalance(balance, false), currency.getCurrencyCode(), locale));
                if (withAdvices) {
                    table.addCell(Amounts.format(EclipseFreeHelper.getBalance(balance, true), currency.getCurrencyCode(), locale));
                }
            }
            document.addTable(table);
            document.close();
        }
        if (logger != null) {
            logger.info("Printed " + balances.size() + " value balances of account " + account.getId() + " for " + user.getName());
        }
        return file;
    }
}
