/** Stand-in for the maker's banking library: the balance list of a group of accounts, one balance per account and day. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.PaymentExchangeRate;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.util.IProgressMonitorWrapper;
import io.ebean.DB;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * For each account of the group and of its folders (all the user's accounts without a group) the list holds the
 * balance of each of {@code dateCount} days from the start day: the value balance (with advices
 * where the preferences say so) or the booking balance. Two sum rows in euro close the list: the
 * balances, and the free liquidity (balances plus credit limits); other currencies count at the
 * stored exchange rates.
 */
public class ValueBalancesDataProvider {

    /** A row of the list: an account's balances, or a sum. */
    public class Data {
        /** The account, or null in a sum row. */
        public Account account;
        /** The balance of each day, from the start day on; null where there is none. */
        public CmBalance[] balances;
        /** The currency of the balances. */
        public String currency;
        /** A sum over all currencies (converted to euro). */
        public boolean onlyOneSum;
        /** The sum of the credit limits. */
        public boolean creditLimit;
        /** The sum of the free liquidity. */
        public boolean freeLiquidity;
    }

    private final CmValueGroup group;
    private final Date startDay;
    private final int dateCount;
    private final boolean valueBalances;
    private final boolean withAdvices;
    private final boolean checkPermission;

    public ValueBalancesDataProvider(CmValueGroup group, Calendar start, int dateCount, boolean valueBalances,
            DatabasePreferenceStore preferences, IProgressMonitorWrapper monitor) {
        this.group = group;
        Calendar day = (Calendar) start.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        this.startDay = day.getTime();
        this.dateCount = Math.max(dateCount, 0);
        this.valueBalances = valueBalances;
        this.withAdvices = preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
        this.checkPermission = preferences.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
    }

    /** The rows of the accounts followed by the two sum rows. */
    public Data[] getData(User user) {
        List<Account> accounts = group != null ? new ArrayList<>(group.getAccounts()) : Account.findAccounts(user, null, null, checkPermission);
        if (group != null) {
            // A group holds its accounts and those of its folders, each once.
            for (de.businesslogics.banking.database.vo.CmFolder folder : group.getFolders()) {
                for (Account account : Account.findAccounts(user, null, folder, checkPermission)) {
                    if (!accounts.contains(account)) {
                        accounts.add(account);
                    }
                }
            }
        }
        List<Data> rows = new ArrayList<>();
        BigDecimal[] sums = new BigDecimal[dateCount];
        BigDecimal[] liquidity = new BigDecimal[dateCount];
        Arrays.fill(sums, BigDecimal.ZERO);
        Arrays.fill(liquidity, BigDecimal.ZERO);
        for (Account account : accounts) {
            Data row = new Data();
            row.account = account;
            row.currency = account.getCurrency();
            row.balances = new CmBalance[dateCount];
            BigDecimal rate = rateToEur(account.getCurrency());
            for (int i = 0; i < dateCount; i++) {
                row.balances[i] = balanceOn(account, day(i + 1));
                BigDecimal amount = EclipseFreeHelper.getBalance(row.balances[i], valueBalances, withAdvices);
                if (amount != null && rate != null) {
                    BigDecimal eur = amount.divide(rate, 2, RoundingMode.HALF_DOWN);
                    sums[i] = sums[i].add(eur);
                    BigDecimal limit = account.getCreditLimit() == null ? BigDecimal.ZERO : account.getCreditLimit().divide(rate, 2, RoundingMode.HALF_DOWN);
                    liquidity[i] = liquidity[i].add(eur).add(limit);
                }
            }
            rows.add(row);
        }
        rows.add(sumRow(sums, false));
        rows.add(sumRow(liquidity, true));
        return rows.toArray(new Data[0]);
    }

    /** Sorts the account rows by a column (0, 1 name, 2 description, 3 owner, 4 on the days' balances); the two sum rows stay last. */
    public static Data[] sort(Data[] data, int column, boolean ascending) {
        if (data.length <= 2) {
            return data;
        }
        Data[] rows = Arrays.copyOfRange(data, 0, data.length - 2);
        Comparator<Data> order;
        if (column >= 4) {
            int day = column - 4;
            order = Comparator.comparing((Data d) -> day < d.balances.length ? EclipseFreeHelper.getBalance(d.balances[day], false) : null,
                Comparator.nullsFirst(Comparator.naturalOrder()));
        } else {
            order = Comparator.comparing((Data d) -> text(d, column), String.CASE_INSENSITIVE_ORDER);
        }
        Arrays.sort(rows, ascending ? order : order.reversed());
        Data[] result = Arrays.copyOf(rows, data.length);
        result[data.length - 2] = data[data.length - 2];
        result[data.length - 1] = data[data.length - 1];
        return result;
    }

    private static String text(Data row, int column) {
        String value = switch (column) {
            case 2 -> row.account.getDescription();
            case 3 -> row.account.getAccountHolder();
            default -> row.account.getName() != null ? row.account.getName() : row.account.getIban();
        };
        return value == null ? "" : value;
    }

    private Data sumRow(BigDecimal[] sums, boolean freeLiquidity) {
        Data row = new Data();
        row.currency = "EUR";
        row.onlyOneSum = true;
        row.freeLiquidity = freeLiquidity;
        row.balances = new CmBalance[dateCount];
        for (int i = 0; i < dateCount; i++) {
            row.balances[i] = transientBalance(null, day(i), sums[i]);
        }
        return row;
    }

    /** The balance at the end of a day: the latest value balance, or for booking balances the closing balance of the latest statement. */
    private CmBalance balanceOn(Account account, Date dayAfter) {
        if (valueBalances) {
            return DB.find(CmBalance.class).where().eq("account", account).lt("valueDate", dayAfter)
                .orderBy("valueDate desc").setMaxRows(1).findOne();
        }
        for (CmStatement statement : DB.find(CmStatement.class).where().eq("account", account).lt("closingDate", dayAfter)
                .orderBy("closingDate desc, id desc").setMaxRows(50).findList()) {
            if (statement.isStatement() && !statement.isDtiFile()) {
                return transientBalance(account, statement.getClosingDate(), statement.getClosingBalance());
            }
        }
        return null;
    }

    /** A balance not stored, holding the amount as its value balance. */
    private static CmBalance transientBalance(Account account, Date day, BigDecimal amount) {
        CmBalance balance = new CmBalance();
        Beans.set(balance, "account", account);
        Beans.set(balance, "valueDate", day);
        Beans.set(balance, "valueBalance", amount);
        Beans.set(balance, "valueBalanceWithAdvice", amount);
        return balance;
    }

    private Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDay);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTime();
    }

    /** Units of the currency per euro; one for euro, null without a stored rate. */
    private static BigDecimal rateToEur(String currency) {
        if (currency == null || "EUR".equals(currency)) {
            return BigDecimal.ONE;
        }
        PaymentExchangeRate rate = DB.find(PaymentExchangeRate.class).where().eq("currencyCode", currency).setMaxRows(1).findOne();
        return rate == null || rate.getExchangeRate() == null || rate.getExchangeRate().signum() == 0 ? null : rate.getExchangeRate();
    }
}
