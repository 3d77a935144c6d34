/** Stand-in for the maker's banking library: CSV export of the value balances of an account, with the booking balance of each day (that of the last statement closed up to the day). */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.util.Currency;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BalancesCsvExport {

    private final Map<java.sql.Date, BigDecimal> bookingBalances;
    private final Account account;
    private final Currency currency;
    private final Locale locale;

    /** @param bookingBalances the booking balance of each value date */
    public BalancesCsvExport(Map<java.sql.Date, BigDecimal> bookingBalances, Account account, Currency currency, Locale locale) {
        this.bookingBalances = bookingBalances;
        this.account = account;
        this.currency = currency;
        this.locale = locale;
    }

    /** Writes a row per balance: value date, booking balance, value balance, value balance with advices, currency. */
    public void write(OutputStream out, List<CmBalance> balances) throws IOException {
        Csv csv = new Csv(out, ";", null);
        csv.row(List.of(BankingApiMessages.getString(locale, "GeneralMessages.account"), account.getIban() == null ? "" : account.getIban()));
        csv.row(List.of(BankingApiMessages.getString(locale, "GeneralMessages.valueDate"),
            BankingApiMessages.getString(locale, "GeneralMessages.bookingBalance"),
            BankingApiMessages.getString(locale, "GeneralMessages.valueBalance"),
            BankingApiMessages.getString(locale, "GeneralMessages.valueBalanceWithAdvices"),
            BankingApiMessages.getString(locale, "GeneralMessages.currency")));
        DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        String code = currency.getCurrencyCode();
        for (CmBalance balance : balances) {
            Date day = Beans.date(balance, "valueDate");
            BigDecimal booking = bookingBalanceOn(day);
            csv.row(List.of(day == null ? "" : dates.format(day), Amounts.number(booking, code, locale, false),
                Amounts.number(EclipseFreeHelper.getBalance(balance, false), code, locale, false),
                Amounts.number(EclipseFreeHelper.getBalance(balance, true), code, locale, false), code));
        }
        csv.flush();
    }

    /** The closing balance of the last statement closed on or before the day; null before the first. */
    private BigDecimal bookingBalanceOn(Date day) {
        java.sql.Date latest = null;
        for (java.sql.Date closed : bookingBalances.keySet()) {
            if (day != null && closed != null && !closed.after(day) && (latest == null || closed.after(latest))) {
                latest = closed;
            }
        }
        return latest == null ? null : bookingBalances.get(latest);
    }
}
