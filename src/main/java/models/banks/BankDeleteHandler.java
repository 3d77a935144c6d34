package models.banks;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Send;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What deleting banks takes with them, for the question asked before the delete: for each bank
 * one line per kind of data it still holds (accounts, statements, bank accesses of users, fetch
 * schedules, sent orders, notifications and send directories).
 */
public final class BankDeleteHandler {

    private BankDeleteHandler() {
    }

    /**
     * The lines describing the data of the banks that would be deleted with them, bank by bank;
     * kinds of data a bank has none of are left out. The list is modifiable, so callers can add
     * lines of their own.
     *
     * @param banks the banks to be deleted
     * @param locale the language of the lines
     * @return the lines, empty if the banks hold no data
     */
    public static List<String> prepareDeleteQuestion(List<BankSettings> banks, Locale locale) {
        List<String> result = new ArrayList<>();
        if (banks == null) {
            return result;
        }
        for (BankSettings bank : banks) {
            String name = bank.getDisplayName();
            List<Account> accounts = Account.findAccountsForBank(bank);
            int statements = accounts.isEmpty() ? 0 : DB.find(CmStatement.class).where().in("account", accounts).findCount();
            addCount(result, locale, "GeneralMessages.bankDelete.accounts", name, accounts.size());
            addCount(result, locale, "GeneralMessages.bankDelete.statements", name, statements);
            addCount(result, locale, "GeneralMessages.bankDelete.bankUsers", name, BankUser.findAllBankUsersForBank(bank).size());
            addCount(result, locale, "GeneralMessages.bankDelete.schedulers", name, count(Scheduler.class, bank));
            addCount(result, locale, "GeneralMessages.bankDelete.sentOrders", name, count(Send.class, bank));
            addCount(result, locale, "GeneralMessages.bankDelete.notifications", name, count(Notification.class, bank));
            addCount(result, locale, "GeneralMessages.bankDelete.directories", name, count(DirectoryScanner.class, bank));
        }
        return result;
    }

    private static int count(Class<?> type, BankSettings bank) {
        return DB.find(type).where().eq("bank", bank).findCount();
    }

    private static void addCount(List<String> result, Locale locale, String key, String bankName, int count) {
        if (count > 0) {
            result.add(BankingApiMessages.getString(locale, key, bankName, count));
        }
    }
}
