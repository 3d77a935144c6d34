/*
 * Computes and holds, per account, the balance figures for the cash management statement table,
 * both as numbers and as locale formatted text. Construction looks up an exchange rate for a
 * non-EUR account currency, and calculateBalances must run before any getter returns a value,
 * since the getters only read fields it fills. It reads the user's column setup and advice
 * preference, takes the currency from the newest statement when there is one, and fills only the
 * fields whose columns are displayed. The load helpers cache the booking balance and today's value
 * balance, so the EUR blocks reuse figures already fetched.
 */
package views.cm;

import controllers.util.SortingHandler;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.PaymentExchangeRate;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.CMAccount;
import de.businesslogics.banking.mt940.api.EclipseFreeHelper;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.util.Currency;
import de.businesslogics.util.PaymentUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.Locale;

import views.Utils;

/**
 * CMAccount with balance infos. <br>
 * This can be more then one balance (e.g. close of booking day, close of value
 * day, then state after implication of advices...)
 */
public class CMAccountWithBalances extends CMAccount {
    /**
     * Each amount is held as a BigDecimal and as its formatted String; the booking and today
     * fields also serve as the caches of the load helpers below.
     */
    private BigDecimal bookingBalance;
    private String bookingBalanceString;
    private BigDecimal bookingBalanceEUR;
    private String bookingBalanceEURString;
    private String creditLimitString;
    private String freeLiquidityString;
    private BigDecimal valueBalanceToday;
    private String valueBalanceTodayString;
    private BigDecimal valueBalanceTodayEUR;
    private String valueBalanceTodayEURString;
    private BigDecimal valueBalanceTomorrow;
    private String valueBalanceTomorrowString;
    private BigDecimal valueBalanceDayAfterTomorrow;
    private String valueBalanceDayAfterTomorrowString;
    /**
     * These three exist only as formatted text, taken from the newest statement in its own
     * currency.
     */
    private String sumCredit;
    private String sumDebit;
    private String openingBalance;

    /**
     * Divisor for convertToEUR; set at construction and possibly replaced in calculateBalances
     * when the newest statement uses another currency.
     */
    private PaymentExchangeRate exchangeRate;

    /**
     * Both constructors defer to the superclass first, because setupExchangeRate reads the account
     * through getAccount.
     */
    public CMAccountWithBalances(Account account, User forUser) {
        super(account, forUser);
        setupExchangeRate();
    }

    public CMAccountWithBalances(Account account, Date periodStartDate, Date periodEndDate, User forUser) {
        super(account, periodStartDate, periodEndDate, forUser);
        setupExchangeRate();
    }

    private void setupExchangeRate() {
        String currencyCode = getAccount().getCurrency();
        // The rate is keyed on the account currency here; calculateBalances looks it up again when
        // the newest statement uses another currency. It stays null for EUR, for a missing
        // currency, or when no row matches.
        if (currencyCode != null && !"EUR".equals(currencyCode)) {
            exchangeRate = DB.find(PaymentExchangeRate.class).where().eq("currencyCode", currencyCode).findOne();
        }
    }

    /**
     * Calling this again keeps the booking and today values already cached, because the load
     * helpers only fetch while their field is null, even if the locale or advice preference
     * changed.
     */
    public void calculateBalances(User forUser, Locale localeForFormatting) {
        SortingHandler sorting = new SortingHandler(forUser, Sorting.Table.CM_STATEMENT);
        DatabasePreferenceStore cmPreferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, forUser);
        boolean balancesWithAdvices = cmPreferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
        String currencyCode = getAccount().getCurrency();

        // The currency of the newest statement takes precedence over the
        // account currency
        CmStatement newestStmt;
        // If the statement currency is neither EUR nor the account currency, the rate is fetched
        // again and becomes null when no row matches. If the statement is in the account currency,
        // the rate from construction stays.
        if ((newestStmt = getNewestStatement()) != null) {
            currencyCode = getNewestStatement().getCurrency().getCurrencyCode();
            if (!"EUR".equals(currencyCode) && !currencyCode.equals(getAccount().getCurrency())) {
                exchangeRate = DB.find(PaymentExchangeRate.class).where().eq("currencyCode", currencyCode).findOne();
            }
        }

        // Only the columns displayed in the CM statement table are calculated
        if (sorting.isColumnDisplayed(5)) {
            // Assigning bookingBalance fills the cache, so the EUR block below gets this value
            // without a second lookup.
            bookingBalance = loadBookingBalance();

            bookingBalanceString = loadBookingBalanceString(localeForFormatting);
        }
        if (sorting.isColumnDisplayed(16)) {
            // EUR needs no conversion. Otherwise the balance is converted with the rate, and
            // without a rate the fields become null and an empty string. When the block above was
            // skipped, loadBookingBalance still sets bookingBalance here, so getBookingBalance
            // returns a value.
            if ("EUR".equals(currencyCode)) {
                bookingBalanceEUR = loadBookingBalance();

                bookingBalanceEURString = loadBookingBalanceString(localeForFormatting);
            } else if (exchangeRate != null) {
                bookingBalanceEUR = convertToEUR(loadBookingBalance());
                // Formatted from the converted amount, not from the cached string, which is in the
                // original currency.
                bookingBalanceEURString = PaymentUtils.formatAmount(bookingBalanceEUR, Currency.getInstance("EUR"),
                        localeForFormatting);
            } else {
                bookingBalanceEUR = null;
                bookingBalanceEURString = "";
            }
        }
        if (sorting.isColumnDisplayed(6)) {
            creditLimitString = EclipseFreeHelper.getCreditLimit(this, localeForFormatting);
        }
        if (sorting.isColumnDisplayed(7)) {
            freeLiquidityString = EclipseFreeHelper.getFreeLiquidity(this, localeForFormatting);
        }
        if (sorting.isColumnDisplayed(8)) {
            // The same advice flag goes to the today, tomorrow and day after tomorrow lookups, so
            // all value balances follow one setting.
            valueBalanceToday = loadVbToday(balancesWithAdvices);
            valueBalanceTodayString = loadVbTodayString(balancesWithAdvices, localeForFormatting);
        }
        if (sorting.isColumnDisplayed(17)) {
            // Same three-way choice as the EUR booking balance, reusing the today value cached
            // above.
            if ("EUR".equals(currencyCode)) {
                valueBalanceTodayEUR = loadVbToday(balancesWithAdvices);
                valueBalanceTodayEURString = loadVbTodayString(balancesWithAdvices, localeForFormatting);
            } else if (exchangeRate != null) {
                valueBalanceTodayEUR = convertToEUR(loadVbToday(balancesWithAdvices));
                valueBalanceTodayEURString = PaymentUtils.formatAmount(valueBalanceTodayEUR,
                        Currency.getInstance("EUR"), localeForFormatting);
            } else {
                valueBalanceTodayEUR = null;
                valueBalanceTodayEURString = "";
            }
        }
        if (sorting.isColumnDisplayed(9)) {
            // Tomorrow's balance is not cached: both getBalance overloads are called with the same
            // CmBalance, one for the number and one for the text.
            CmBalance vbTomorrow = getVbTomorrow();
            valueBalanceTomorrow = EclipseFreeHelper.getBalance(vbTomorrow, balancesWithAdvices);
            valueBalanceTomorrowString = EclipseFreeHelper.getBalance(vbTomorrow, balancesWithAdvices,
                    localeForFormatting);
        }
        if (sorting.isColumnDisplayed(10)) {
            CmBalance vbDayAfterTomorrow = getVbAfterTomorrow();
            valueBalanceDayAfterTomorrow = EclipseFreeHelper.getBalance(vbDayAfterTomorrow, balancesWithAdvices);
            valueBalanceDayAfterTomorrowString = EclipseFreeHelper.getBalance(vbDayAfterTomorrow, balancesWithAdvices,
                    localeForFormatting);
        }
        // With no statement these three fields keep whatever they held before. They are formatted
        // in the statement's currency code, not converted.
        if (newestStmt != null) {
            currencyCode = getNewestStatement().getCurrency().getCurrencyCode();
            if (sorting.isColumnDisplayed(11)) {
                openingBalance = Utils.formatAmount(EclipseFreeHelper.getOpeningBalance(newestStmt), currencyCode,
                        localeForFormatting);
            }
            if (sorting.isColumnDisplayed(12)) {
                sumDebit = Utils.formatAmount(EclipseFreeHelper.getSumDebit(newestStmt), currencyCode,
                        localeForFormatting);
            }
            if (sorting.isColumnDisplayed(13)) {
                sumCredit = Utils.formatAmount(EclipseFreeHelper.getSumCredit(newestStmt), currencyCode,
                        localeForFormatting);
            }
        }
    }

    /**
     * A division, so the rate counts foreign units per euro. Scale 2 with HALF_DOWN: 2.01 / 2 =
     * 1.005 becomes 1.00, and 110.00 / 1.10 = 100.00. Callers check exchangeRate for null first,
     * and a zero rate would make divide throw ArithmeticException.
     */
    private BigDecimal convertToEUR(BigDecimal amount) {
        return amount.divide(exchangeRate.getExchangeRate(), 2, RoundingMode.HALF_DOWN);
    }

    /**
     * Fetches only while the field is null, so a null result from the helper is requested again on
     * the next call.
     */
    private BigDecimal loadBookingBalance() {
        if (bookingBalance == null) {
            bookingBalance = EclipseFreeHelper.getBalance(this);
        }
        return bookingBalance;
    }

    private String loadBookingBalanceString(Locale locale) {
        if (bookingBalanceString == null) {
            bookingBalanceString = EclipseFreeHelper.getBalance(this, locale);
        }
        return bookingBalanceString;
    }

    /**
     * The cache ignores balancesWithAdvices once it is filled, so the first flag used decides the
     * stored value.
     */
    private BigDecimal loadVbToday(boolean balancesWithAdvices) {
        if (valueBalanceToday == null) {
            valueBalanceToday = EclipseFreeHelper.getBalance(getVbToday(), balancesWithAdvices);
        }
        return valueBalanceToday;
    }

    /**
     * As in loadVbToday, the first locale and flag used decide the cached text.
     */
    private String loadVbTodayString(boolean balancesWithAdvices, Locale locale) {
        if (valueBalanceTodayString == null) {
            valueBalanceTodayString = EclipseFreeHelper.getBalance(getVbToday(), balancesWithAdvices, locale);
        }
        return valueBalanceTodayString;
    }

    /**
     * These getters return what calculateBalances last stored. They give null before it runs or
     * for a skipped column, and the EUR strings may be empty when no rate was found.
     */
    public BigDecimal getBookingBalance() {
        return bookingBalance;
    }

    public String getBookingBalanceFormatted() {
        return bookingBalanceString;
    }

    public BigDecimal getBookingBalanceEUR() {
        return bookingBalanceEUR;
    }

    public String getBookingBalanceEURFormatted() {
        return bookingBalanceEURString;
    }

    public String getCreditLimitFormatted() {
        return creditLimitString;
    }

    public String getFreeLiquidityFormatted() {
        return freeLiquidityString;
    }

    public BigDecimal getValueBalanceToday() {
        return valueBalanceToday;
    }

    public String getValueBalanceTodayFormatted() {
        return valueBalanceTodayString;
    }

    public BigDecimal getValueBalanceTodayEUR() {
        return valueBalanceTodayEUR;
    }

    public String getValueBalanceTodayEURFormatted() {
        return valueBalanceTodayEURString;
    }

    public BigDecimal getValueBalanceTomorrow() {
        return valueBalanceTomorrow;
    }

    public String getValueBalanceTomorrowFormatted() {
        return valueBalanceTomorrowString;
    }

    public BigDecimal getValueBalanceDayAfterTomorrow() {
        return valueBalanceDayAfterTomorrow;
    }

    public String getValueBalanceDayAfterTomorrowFormatted() {
        return valueBalanceDayAfterTomorrowString;
    }

    public String getOpeningBalanceFormatted() {
        return openingBalance;
    }

    public String getSumDebitFormatted() {
        return sumDebit;
    }

    public String getSumCreditFormatted() {
        return sumCredit;
    }

}
