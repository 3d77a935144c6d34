/** Stand-in for the maker's banking library: the account overview table of printed account statement documents. */
package de.businesslogics.banking.mt940;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.mt940.api.CMAccount;
import de.businesslogics.banking.mt940.api.EclipseFreeHelper;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.awt.Color;
import java.util.List;
import java.util.Locale;

public final class PrintBaseAction {

    private PrintBaseAction() {
    }

    /**
     * Adds a table of the accounts with their booking balance, value balance of today, credit
     * limit and free liquidity; the group name, if any, heads it.
     */
    public static void addAccountTable(BLDocument document, List<CMAccount> accounts, String groupName, Locale locale,
            DatabasePreferenceStore preferences) throws PDFException {
        boolean withAdvices = preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
        boolean withOwner = preferences.getBoolean(CmPreferenceConstants.PRINT_ACCOUNT_OWNER);
        boolean alternating = preferences.getBoolean(CmPreferenceConstants.PRINT_ALTERNATING_BACKGROUND);
        if (groupName != null && !groupName.isEmpty()) {
            document.addHeadline(groupName);
        }
        String[] headings = {"GeneralMessages.account", "GeneralMessages.accountOwner", "GeneralMessages.bookingBalance",
            "GeneralMessages.valueBalanceToday", "GeneralMessages.creditLimit", "GeneralMessages.freeLiquidity"};
        BLTable<String> table = PDFCreator.getInstance().createTable(withOwner ? 6 : 5);
        table.setWidth(100f);
        for (int i = 0; i < headings.length; i++) {
            if (i != 1 || withOwner) {
                table.addCell(BankingApiMessages.getString(locale, headings[i]), BLFont.FONT_BOLD);
            }
        }
        int row = 0;
        for (CMAccount cmAccount : accounts) {
            Account account = cmAccount.getAccount();
            table.setBackgroundColor(alternating && row++ % 2 == 1 ? new Color(235, 235, 235) : null);
            table.addCell(cmAccount.getDisplayName() + (account.getIban() != null ? "\n" + account.getIban() : ""));
            if (withOwner) {
                table.addCell(account.getAccountHolder());
            }
            table.addCell(EclipseFreeHelper.getBalance(cmAccount, locale));
            table.addCell(EclipseFreeHelper.getBalance(cmAccount.getVbToday(), withAdvices, locale));
            table.addCell(EclipseFreeHelper.getCreditLimit(cmAccount, locale));
            table.addCell(EclipseFreeHelper.getFreeLiquidity(cmAccount, locale));
        }
        table.setBackgroundColor(null);
        document.addTable(table);
    }
}
