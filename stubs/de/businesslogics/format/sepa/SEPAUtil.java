/** Stand-in for the maker's banking library: SEPA rules: creditor identifiers, salary payments, amount limits and execution dates on TARGET business days. */
package de.businesslogics.format.sepa;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public final class SEPAUtil {

    /** Largest amount of a SEPA payment (EPC rulebooks). */
    public static final BigDecimal SEPA_PAYMENT_MAX_AMOUNT = new BigDecimal("999999999.99");
    /** Largest amount of a foreign payment (ISO 20022 amounts hold 18 digits). */
    public static final BigDecimal FORGEIN_MAX_AMOUNT = new BigDecimal("9999999999999999.99");

    private static final Set<String> SALARY_CODES = Set.of("SALA", "BONU", "PAYR", "PENS");

    private SEPAUtil() {
    }

    static boolean isGerman(Locale locale) {
        return locale != null && "de".equals(locale.getLanguage());
    }

    static boolean isSalaryCode(String code) {
        return code != null && SALARY_CODES.contains(code);
    }

    /** True if category purpose or purpose code mark a salary, bonus, payroll or pension payment. */
    public static boolean isSalaryPayment(String paymentCategory, String purposeCode) {
        return isSalaryCode(paymentCategory) || isSalaryCode(purposeCode);
    }

    /**
     * Checks a SEPA creditor identifier: country code, two check digits, three characters of
     * business code (not part of the check) and the national identifier; the check digits are
     * ISO 7064 MOD 97-10 over national identifier, country code and "00".
     */
    public static boolean checkCreditorId(String creditorId) {
        if (creditorId == null)
            return false;
        String id = creditorId.replace(" ", "").toUpperCase(Locale.ROOT);
        if (!id.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{3}[A-Z0-9]{1,28}"))
            return false;
        String check = id.substring(7) + id.substring(0, 2) + "00";
        StringBuilder digits = new StringBuilder();
        for (char c : check.toCharArray())
            digits.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
        int expected = 98 - new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
        return expected == Integer.parseInt(id.substring(2, 4));
    }

    /**
     * The earliest valid execution date on or after the given date: for credit transfers the
     * next TARGET business day from today, for direct debits the date the lead time in TARGET
     * business days after today. The scheme version, debit and sequence type don't change the lead
     * time since the schemes were harmonised to one day.
     */
    public static Date getValidExecutionDate(GeneralSEPAWriter.Version version, boolean isCredit, String debitType,
            String sequenceType, Date executionDate, int leadTime) {
        LocalDate earliest = earliestDate(isCredit, leadTime);
        LocalDate wanted = executionDate == null ? earliest : toLocalDate(executionDate);
        LocalDate result = wanted.isBefore(earliest) ? earliest : nextBusinessDay(wanted);
        return Date.from(result.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** True if the execution date lies before the earliest valid one, see {@link #getValidExecutionDate}. */
    public static boolean isExecutionDateTooOld(GeneralSEPAWriter.Version version, boolean isCredit, String debitType,
            String sequenceType, Date executionDate, int leadTime) {
        return executionDate != null && toLocalDate(executionDate).isBefore(earliestDate(isCredit, leadTime));
    }

    private static LocalDate earliestDate(boolean isCredit, int leadTime) {
        LocalDate day = nextBusinessDay(LocalDate.now());
        if (!isCredit) {
            for (int i = 0; i < Math.max(1, leadTime); i++)
                day = nextBusinessDay(day.plusDays(1));
        }
        return day;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate nextBusinessDay(LocalDate day) {
        LocalDate d = day;
        while (!isTargetBusinessDay(d))
            d = d.plusDays(1);
        return d;
    }

    /** TARGET closing days: weekends, New Year, Good Friday, Easter Monday, 1 May, 25 and 26 December. */
    private static boolean isTargetBusinessDay(LocalDate d) {
        if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY)
            return false;
        MonthDay md = MonthDay.from(d);
        if (md.equals(MonthDay.of(1, 1)) || md.equals(MonthDay.of(5, 1)) || md.equals(MonthDay.of(12, 25))
                || md.equals(MonthDay.of(12, 26)))
            return false;
        LocalDate easter = easterSunday(d.getYear());
        return !d.equals(easter.minusDays(2)) && !d.equals(easter.plusDays(1));
    }

    /** Easter Sunday of the Gregorian calendar (anonymous Gregorian algorithm). */
    private static LocalDate easterSunday(int year) {
        int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
        int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31, day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(year, month, day);
    }
}
