/** Stand-in for the maker's banking library: CSV export of a balance list, one column per day. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.BankingApiMessages;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BalanceListsCsvExport {

    private final Date startDate;
    private final int dateCount;
    private final boolean valueBalances;
    private final boolean withAdvices;
    private final Locale locale;

    public BalanceListsCsvExport(Date startDate, int dateCount, boolean valueBalances, boolean withAdvices, Locale locale) {
        this.startDate = startDate;
        this.dateCount = dateCount;
        this.valueBalances = valueBalances;
        this.withAdvices = withAdvices;
        this.locale = locale;
    }

    /** Writes a heading row with the days, then a row per account and the sum rows. */
    public void write(OutputStream out, List<ValueBalancesDataProvider.Data> rows) throws IOException {
        Csv csv = new Csv(out, ";", null);
        List<String> heading = new ArrayList<>();
        heading.add(BankingApiMessages.getString(locale, "GeneralMessages.account"));
        heading.add(BankingApiMessages.getString(locale, "GeneralMessages.currency"));
        DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        Calendar day = Calendar.getInstance();
        day.setTime(startDate);
        for (int i = 0; i < dateCount; i++) {
            heading.add(dates.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        csv.row(heading);
        for (ValueBalancesDataProvider.Data row : rows) {
            List<String> cells = new ArrayList<>();
            String currency = row.currency != null ? row.currency : row.account == null ? "" : row.account.getCurrency();
            cells.add(label(row));
            cells.add(currency);
            for (int i = 0; i < dateCount; i++) {
                cells.add(i < row.balances.length
                    ? Amounts.number(EclipseFreeHelper.getBalance(row.balances[i], valueBalances, withAdvices), currency, locale, false) : "");
            }
            csv.row(cells);
        }
        csv.flush();
    }

    private String label(ValueBalancesDataProvider.Data row) {
        if (row.account != null) {
            return row.account.getName() != null ? row.account.getName() : row.account.getIban();
        }
        return BankingApiMessages.getString(locale, row.freeLiquidity ? "GeneralMessages.freeLiquiditySum" : "GeneralMessages.sumTotal");
    }
}
