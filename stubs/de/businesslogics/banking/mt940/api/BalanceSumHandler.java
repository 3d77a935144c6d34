/** Stand-in for the maker's banking library: sums of booking and value balances of accounts, per currency and converted to euro. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.PaymentExchangeRate;
import de.businesslogics.util.Currency;
import io.ebean.DB;
import io.ebean.plugin.Property;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class BalanceSumHandler {

    private static final String EUR = "EUR";

    private final Map<String, BigDecimal> bookingBalances = new TreeMap<>();
    private final Map<String, BigDecimal> valueBalances = new TreeMap<>();
    private final Map<String, PaymentExchangeRate> rates = new TreeMap<>();
    private final boolean convertToEur;
    private final Locale locale;

    /**
     * @param withAdvices value balances include the advices of the day
     * @param convertToEur other currencies count in the euro sums, converted at the stored exchange rates
     */
    public BalanceSumHandler(List<CMAccount> accounts, boolean withAdvices, boolean convertToEur, Locale locale) {
        this.convertToEur = convertToEur;
        this.locale = locale;
        for (CMAccount account : accounts) {
            CmStatement statement = account.getNewestStatement();
            String currency = statement != null ? EclipseFreeHelper.currency(statement) : account.getAccount().getCurrency();
            if (currency == null) {
                continue;
            }
            add(bookingBalances, currency, EclipseFreeHelper.getBalance(account));
            add(valueBalances, currency, EclipseFreeHelper.getBalance(account.getVbToday(), withAdvices));
            if (!EUR.equals(currency) && !rates.containsKey(currency)) {
                rates.put(currency, DB.find(PaymentExchangeRate.class).where().eq("currencyCode", currency).setMaxRows(1).findOne());
            }
        }
    }

    private static void add(Map<String, BigDecimal> sums, String currency, BigDecimal amount) {
        sums.merge(currency, amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
    }

    /** The currencies of the accounts, by code. */
    public List<Currency> getCurrencies() {
        List<Currency> result = new ArrayList<>();
        for (String code : bookingBalances.keySet()) {
            result.add(Currency.getInstance(code));
        }
        return result;
    }

    public BigDecimal getBookingBalanceAmount(Currency currency) {
        return bookingBalances.getOrDefault(currency.getCurrencyCode(), BigDecimal.ZERO);
    }

    public BigDecimal getVbBalanceAmount(Currency currency) {
        return valueBalances.getOrDefault(currency.getCurrencyCode(), BigDecimal.ZERO);
    }

    public String getBookingBalanceString(Currency currency) {
        return Amounts.format(getBookingBalanceAmount(currency), currency.getCurrencyCode(), locale);
    }

    public String getVbBalanceString(Currency currency) {
        return Amounts.format(getVbBalanceAmount(currency), currency.getCurrencyCode(), locale);
    }

    public String getBookingBalanceStringConvertedToEUR(Currency currency) {
        return Amounts.format(toEur(currency.getCurrencyCode(), getBookingBalanceAmount(currency)), EUR, locale);
    }

    public String getVbBalanceStringConvertedToEUR(Currency currency) {
        return Amounts.format(toEur(currency.getCurrencyCode(), getVbBalanceAmount(currency)), EUR, locale);
    }

    public BigDecimal getBookingBalanceSumEUR() {
        return sumInEur(bookingBalances);
    }

    public BigDecimal getVbBalanceSumEUR() {
        return sumInEur(valueBalances);
    }

    public String getBookingBalanceSumStringEUR() {
        return Amounts.format(getBookingBalanceSumEUR(), EUR, locale);
    }

    public String getVbBalanceSumStringEUR() {
        return Amounts.format(getVbBalanceSumEUR(), EUR, locale);
    }

    /** When the exchange rate of a currency was stored; null where there is no rate. The time of euro is now. */
    public Date getExchangeTime(Currency currency) {
        if (EUR.equals(currency.getCurrencyCode())) {
            return new Date();
        }
        PaymentExchangeRate rate = rates.get(currency.getCurrencyCode());
        if (rate == null) {
            return null;
        }
        Property modified = Beans.type(PaymentExchangeRate.class).whenModifiedProperty();
        Object time = modified == null ? null : modified.value(rate);
        if (time instanceof Date d) {
            return d;
        } else if (time instanceof java.time.Instant i) {
            return Date.from(i);
        }
        return new Date();
    }

    private BigDecimal sumInEur(Map<String, BigDecimal> sums) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> e : sums.entrySet()) {
            if (EUR.equals(e.getKey()) || convertToEur) {
                BigDecimal converted = toEur(e.getKey(), e.getValue());
                if (converted != null) {
                    total = total.add(converted);
                }
            }
        }
        return total;
    }

    /** An amount in euro at the stored rate (units of the currency per euro); null without a rate. */
    private BigDecimal toEur(String currency, BigDecimal amount) {
        if (EUR.equals(currency)) {
            return amount;
        }
        PaymentExchangeRate rate = rates.get(currency);
        if (rate == null || rate.getExchangeRate() == null || rate.getExchangeRate().signum() == 0 || amount == null) {
            return null;
        }
        return amount.divide(rate.getExchangeRate(), 2, RoundingMode.HALF_DOWN);
    }
}
