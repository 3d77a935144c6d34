/** Stand-in for the maker's banking library: CSV export of the account overview of the account statements. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.PaymentExchangeRate;
import io.ebean.DB;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The columns are those of the overview table: 0 account, 1 standard name, 2 name in bank profile
 * (description), 3 owner, 4 date of the newest statement, 5 booking balance, 6 credit limit, 7 free
 * liquidity, 8 to 10 value balances of today and the next two days, 11 opening balance, 12 debits,
 * 13 credits, 14 group, 15 tenant, 16 booking balance and 17 value balance of today in euro (at the stored
 * exchange rate of their currency, empty without one).
 */
public class CmOverviewCsvExport {

    private static final List<Integer> ALL_COLUMNS = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
    private static final String[] HEADINGS = {"GeneralMessages.account", "GeneralMessages.standardName", "GeneralMessages.nameInBankProfile", "GeneralMessages.accountOwner",
        "GeneralMessages.date", "GeneralMessages.bookingBalance", "GeneralMessages.creditLimit", "GeneralMessages.freeLiquidity",
        "GeneralMessages.valueBalanceToday", "GeneralMessages.valueBalanceTomorrow", "GeneralMessages.valueBalanceDayAfterTomorrow",
        "GeneralMessages.openingBalance", "GeneralMessages.debit", "GeneralMessages.credit", "GeneralMessages.group", "GeneralMessages.tenant",
        "GeneralMessages.bookingBalance.convertedEUR", "GeneralMessages.valueBalance.today.convertedEUR"};

    private final List<Integer> columns;
    private final Locale locale;
    private final Locale numberLocale;
    private final boolean withAdvices;
    private String columnSeparator = ";";
    private String charset;
    private boolean useDecimalGrouping;

    public CmOverviewCsvExport(Locale locale) {
        this(ALL_COLUMNS, locale, locale, false);
    }

    public CmOverviewCsvExport(List<Integer> columns, Locale locale, Locale numberLocale, boolean withAdvices) {
        this.columns = columns == null || columns.isEmpty() ? ALL_COLUMNS : columns;
        this.locale = locale;
        this.numberLocale = numberLocale;
        this.withAdvices = withAdvices;
    }

    public void setColumnSeparator(String columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setUseDecimalGrouping(boolean useDecimalGrouping) {
        this.useDecimalGrouping = useDecimalGrouping;
    }

    public void write(OutputStream out, Collection<CMAccount> accounts) throws IOException {
        Csv csv = new Csv(out, columnSeparator, charset);
        List<String> heading = new ArrayList<>();
        for (int column : columns) {
            heading.add(column >= 0 && column < HEADINGS.length ? BankingApiMessages.getString(locale, HEADINGS[column]) : "");
        }
        csv.row(heading);
        for (CMAccount account : accounts) {
            List<String> cells = new ArrayList<>();
            for (int column : columns) {
                cells.add(cell(account, column));
            }
            csv.row(cells);
        }
        csv.flush();
    }

    private String cell(CMAccount cmAccount, int column) {
        Account account = cmAccount.getAccount();
        CmStatement statement = cmAccount.getNewestStatement();
        String currency = statement != null ? EclipseFreeHelper.currency(statement) : account.getCurrency();
        return switch (column) {
            case 0 -> cmAccount.getDisplayName();
            case 1 -> Account.getCmDisplayName(account);
            case 2 -> text(account.getDescription());
            case 3 -> text(account.getAccountHolder());
            case 4 -> statement == null || statement.getClosingDate() == null ? ""
                : DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(statement.getClosingDate());
            case 5 -> number(EclipseFreeHelper.getBalance(cmAccount), currency);
            case 6 -> number(account.getCreditLimit(), currency);
            case 7 -> number(cmAccount.getFreeLiquidity(), currency);
            case 8 -> number(EclipseFreeHelper.getBalance(cmAccount.getVbToday(), withAdvices), currency);
            case 9 -> number(EclipseFreeHelper.getBalance(cmAccount.getVbTomorrow(), withAdvices), currency);
            case 10 -> number(EclipseFreeHelper.getBalance(cmAccount.getVbAfterTomorrow(), withAdvices), currency);
            case 11 -> statement == null ? "" : number(EclipseFreeHelper.getOpeningBalance(statement), currency);
            case 12 -> statement == null ? "" : number(EclipseFreeHelper.getSumDebit(statement), currency);
            case 13 -> statement == null ? "" : number(EclipseFreeHelper.getSumCredit(statement), currency);
            case 14 -> account.getFolder() == null ? "" : text(account.getFolder().getName());
            case 15 -> account.getBank() == null || account.getBank().getTenant() == null ? "" : text(account.getBank().getTenant().getName());
            case 16 -> number(euro(EclipseFreeHelper.getBalance(cmAccount), currency), "EUR");
            case 17 -> number(euro(EclipseFreeHelper.getBalance(cmAccount.getVbToday(), withAdvices), currency), "EUR");
            default -> "";
        };
    }

    private String number(BigDecimal amount, String currency) {
        return Amounts.number(amount, currency, numberLocale, useDecimalGrouping);
    }

    private static BigDecimal euro(BigDecimal amount, String currency) {
        if (amount == null || "EUR".equals(currency)) {
            return amount;
        }
        PaymentExchangeRate rate = DB.find(PaymentExchangeRate.class).where().eq("currencyCode", currency).setMaxRows(1).findOne();
        return rate == null ? null : amount.divide(rate.getExchangeRate(), 2, RoundingMode.HALF_DOWN);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
