/** Stand-in for the maker's banking library: balances and totals of accounts, statements and value balances, as numbers and as text. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.CmStatement;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class EclipseFreeHelper {

    private EclipseFreeHelper() {
    }

    /** The booking balance of an account: the closing balance of its newest statement, or null. */
    public static BigDecimal getBalance(CMAccount account) {
        CmStatement statement = account.getNewestStatement();
        return statement == null ? null : statement.getClosingBalance();
    }

    public static String getBalance(CMAccount account, Locale locale) {
        CmStatement statement = account.getNewestStatement();
        return statement == null ? "" : Amounts.format(statement.getClosingBalance(), currency(statement), locale);
    }

    /** A value balance, with or without the advices of its day; the plain balance where no advice value is held. */
    public static BigDecimal getBalance(CmBalance balance, boolean withAdvices) {
        if (balance == null) {
            return null;
        }
        BigDecimal withAdvice = withAdvices ? Beans.decimal(balance, "valueBalanceWithAdvice") : null;
        return withAdvice != null ? withAdvice : Beans.decimal(balance, "valueBalance");
    }

    public static String getBalance(CmBalance balance, boolean withAdvices, Locale locale) {
        return Amounts.format(getBalance(balance, withAdvices), currency(balance), locale);
    }

    /** A day's balance of a balance list: the value balance (with advices if asked) or, for booking balance lists, the booking balance it holds. */
    public static BigDecimal getBalance(CmBalance balance, boolean valueBalances, boolean withAdvices) {
        return getBalance(balance, valueBalances && withAdvices);
    }

    public static BigDecimal getOpeningBalance(CmStatement statement) {
        BigDecimal value = statement.getOpeningBalance();
        return value == null ? BigDecimal.ZERO : value;
    }

    public static BigDecimal getClosingBalance(CmStatement statement) {
        return statement == null ? null : statement.getClosingBalance();
    }

    /** The sum of the debits of a statement, as a positive amount; zero where it holds none. */
    public static BigDecimal getSumDebit(CmStatement statement) {
        BigDecimal value = Beans.decimal(statement, "sumDebit");
        return value == null ? BigDecimal.ZERO : value.abs();
    }

    public static BigDecimal getSumCredit(CmStatement statement) {
        BigDecimal value = Beans.decimal(statement, "sumCredit");
        return value == null ? BigDecimal.ZERO : value;
    }

    public static String getCreditLimit(CMAccount account, Locale locale) {
        return Amounts.format(account.getAccount().getCreditLimit(), account.getAccount().getCurrency(), locale);
    }

    public static String getFreeLiquidity(CMAccount account, Locale locale) {
        CmStatement statement = account.getNewestStatement();
        String currency = statement == null ? account.getAccount().getCurrency() : currency(statement);
        return Amounts.format(account.getFreeLiquidity(), currency, locale);
    }

    /** How a statement is named in lists: its closing date and closing balance. */
    public static String getDisplayText(CmStatement statement, Locale locale) {
        Date closingDate = statement.getClosingDate();
        String date = closingDate == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(closingDate);
        String balance = Amounts.format(statement.getClosingBalance(), currency(statement), locale);
        return balance.isEmpty() ? date : date + " (" + balance + ")";
    }

    static String currency(CmStatement statement) {
        String code = Amounts.code(Beans.get(statement, "currency"));
        return code != null ? code : statement.getAccount() == null ? null : statement.getAccount().getCurrency();
    }

    static String currency(CmBalance balance) {
        Object account = Beans.get(balance, "account");
        return account instanceof Account a ? a.getCurrency() : Amounts.code(Beans.get(balance, "currency"));
    }
}
