/** Stand-in for the maker's banking library: computes the value balances (balances by value date) of accounts from their bookings. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import io.ebean.DB;
import io.ebean.Transaction;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The value balance of a day is the booking balance of the newest account statement less the
 * booked amounts whose value date is later than that day. With advices, the amounts of advices
 * newer than the statement and valued on or before the day are added. A balance is kept for each
 * value date of the bookings and for today and the two days after.
 */
public final class ValueBalanceCalculator {

    private ValueBalanceCalculator() {
    }

    /** Computes the value balances of an account anew. */
    public static void recalculate(Account account) {
        CmStatement newest = new CMAccount(account, null).getNewestStatement();
        try (Transaction transaction = DB.beginTransaction()) {
            DB.find(CmBalance.class).where().eq("account", account).delete();
            if (newest != null && newest.getClosingBalance() != null) {
                store(account, newest);
            }
            transaction.commit();
        }
        CmLogger logger = CmLogger.getCmLogger();
        if (logger != null) {
            logger.logValueBalance("recalculated value balances of account " + account.getId());
        }
    }

    private static void store(Account account, CmStatement newest) {
        Date closing = newest.getClosingDate();
        List<CmBooking> booked = new ArrayList<>();
        List<CmBooking> advised = new ArrayList<>();
        for (CmBooking booking : DB.find(CmBooking.class).where().eq("account", account).isNull("parentBooking").findList()) {
            Object statement = Beans.get(booking, "statement");
            if (!(statement instanceof CmStatement s) || s.isDtiFile()) {
                continue;
            }
            if (s.isStatement()) {
                booked.add(booking);
            } else if (closing == null || s.getClosingDate() == null || s.getClosingDate().after(closing)) {
                advised.add(booking);
            }
        }
        TreeSet<LocalDate> days = new TreeSet<>();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 3; i++) {
            days.add(today.plusDays(i));
        }
        for (CmBooking booking : booked) {
            LocalDate valueDate = valueDate(booking);
            if (valueDate != null) {
                days.add(valueDate);
            }
        }
        for (LocalDate day : days) {
            BigDecimal balance = newest.getClosingBalance();
            for (CmBooking booking : booked) {
                LocalDate valueDate = valueDate(booking);
                if (valueDate != null && valueDate.isAfter(day) && booking.getAmount() != null) {
                    balance = balance.subtract(booking.getAmount());
                }
            }
            BigDecimal withAdvices = balance;
            for (CmBooking booking : advised) {
                LocalDate valueDate = valueDate(booking);
                if (valueDate != null && !valueDate.isAfter(day) && booking.getAmount() != null) {
                    withAdvices = withAdvices.add(booking.getAmount());
                }
            }
            CmBalance row = new CmBalance();
            Beans.set(row, "account", account);
            Beans.set(row, "valueDate", Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            Beans.set(row, "valueBalance", balance);
            Beans.set(row, "valueBalanceWithAdvice", withAdvices);
            DB.save(row);
        }
    }

    private static LocalDate valueDate(CmBooking booking) {
        Date date = Beans.date(booking, "valueDate");
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Computes anew the value balances of the accounts whose statements or pages were deleted. */
    public static void delete(Set<CmStatement> statements, Set<CmPage> pages) {
        Set<Account> accounts = new LinkedHashSet<>();
        for (CmStatement statement : statements) {
            if (statement.getAccount() != null) {
                accounts.add(statement.getAccount());
            }
        }
        for (CmPage page : pages) {
            // The page's statement as stored: gone where it was deleted with its last page (then it is among the statements).
            if (Beans.get(page, "statement") instanceof CmStatement ref && DB.find(CmStatement.class, ref.getId()) instanceof CmStatement statement
                    && statement.getAccount() != null) {
                accounts.add(statement.getAccount());
            }
        }
        for (Account account : accounts) {
            recalculate(account);
        }
    }

    /** The ids of the advices of an account that the given (newest) statement covers. */
    public static List<Integer> getObsoleteAdviceIds(Account account, CmStatement newestStatement) {
        List<Integer> result = new ArrayList<>();
        if (newestStatement == null || newestStatement.getClosingDate() == null) {
            return result;
        }
        for (CmStatement statement : DB.find(CmStatement.class).where().eq("account", account)
                .le("closingDate", newestStatement.getClosingDate()).findList()) {
            if (!statement.isStatement() && !statement.isDtiFile()) {
                result.add(statement.getId());
            }
        }
        return result;
    }

    /** Computes anew the value balances of all accounts of a bank, after its advice settings changed. */
    public static void updateVBwithAdvicesForBank(BankSettings bank) {
        for (Account account : Account.findAccountsForBank(bank)) {
            recalculate(account);
        }
    }
}
