/**
 * Stand-in for the maker's banking library: the purpose text of Austrian tax office payments.
 * The purpose lists the tax periods separated by "; ", each as its period followed by pairs of fee
 * code and amount, a credit with a minus sign, e.g. "03/2024 U 1200.00 L -50.00; 2023 E 300.00".
 * Periods are written as: a date "YYMMDD", a year "YYYY", the whole year "01-12/YYYY", a month
 * "MM/YYYY", an interval of months "MM-MM/YYYY" and a quarter "Qn/YYYY".
 */
package de.businesslogics.format.sepa.at;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AustrianFeeMessageHandler {

    /** The tax period of a fee message. */
    public static class FeeMessageDate {

        private static final Pattern DATE = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})");
        private static final Pattern YEAR = Pattern.compile("(\\d{4})");
        private static final Pattern MONTHS = Pattern.compile("(\\d{2})(?:-(\\d{2}))?/(\\d{4})");
        private static final Pattern QUARTER = Pattern.compile("Q([1-4])/(\\d{4})");

        private final AustrianFeeTypeProvider.DateType dateType;
        private final int year;
        private final String month1;
        private final String month2;
        private final Calendar date;

        /** Reads a period as {@link #getDateInfo} writes it; IllegalArgumentException for any other text. */
        public FeeMessageDate(String dateInfo) {
            String s = dateInfo == null ? "" : dateInfo.strip();
            Matcher m;
            Calendar c = Calendar.getInstance();
            c.clear();
            if ((m = DATE.matcher(s)).matches()) {
                dateType = AustrianFeeTypeProvider.DateType.DATE;
                year = 2000 + Integer.parseInt(m.group(1));
                month1 = m.group(2);
                month2 = m.group(2);
                c.set(year, Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
            } else if ((m = YEAR.matcher(s)).matches()) {
                dateType = AustrianFeeTypeProvider.DateType.YEAR;
                year = Integer.parseInt(m.group(1));
                month1 = "01";
                month2 = "12";
                c.set(year, Calendar.JANUARY, 1);
            } else if ((m = QUARTER.matcher(s)).matches()) {
                dateType = AustrianFeeTypeProvider.DateType.QUARTER;
                int q = Integer.parseInt(m.group(1));
                year = Integer.parseInt(m.group(2));
                month1 = String.format("%02d", 3 * q - 2);
                month2 = String.format("%02d", 3 * q);
                c.set(year, 3 * q - 3, 1);
            } else if ((m = MONTHS.matcher(s)).matches()) {
                year = Integer.parseInt(m.group(3));
                month1 = m.group(1);
                month2 = m.group(2) == null ? m.group(1) : m.group(2);
                if (m.group(2) == null)
                    dateType = AustrianFeeTypeProvider.DateType.MONTH;
                else if (month1.equals("01") && month2.equals("12"))
                    dateType = AustrianFeeTypeProvider.DateType.YEAR_01_12;
                else
                    dateType = AustrianFeeTypeProvider.DateType.INTERVAL;
                c.set(year, Integer.parseInt(month1) - 1, 1);
            } else {
                throw new IllegalArgumentException("Not a tax period: '" + dateInfo + "'");
            }
            date = c;
        }

        /** Writes a period; which arguments count depends on the date type (quarter as "01/03" to "10/12"). */
        public static String getDateInfo(AustrianFeeTypeProvider.DateType dateType, Integer year, String month1, String month2,
                String quarter, Date date) {
            int y = year == null ? Calendar.getInstance().get(Calendar.YEAR) : year;
            return switch (dateType) {
                case DATE -> new SimpleDateFormat("yyMMdd").format(date == null ? new Date() : date);
                case YEAR -> String.format("%04d", y);
                case YEAR_01_12 -> String.format("01-12/%04d", y);
                case MONTH -> String.format("%s/%04d", month(month1), y);
                case INTERVAL -> String.format("%s-%s/%04d", month(month1), month(month2), y);
                case QUARTER -> String.format("Q%d/%04d", quarter(quarter), y);
            };
        }

        private static String month(String month) {
            int m = month == null || month.isBlank() ? 1 : Integer.parseInt(month.strip());
            if (m < 1 || m > 12)
                throw new IllegalArgumentException("Not a month: " + month);
            return String.format("%02d", m);
        }

        private static int quarter(String quarter) {
            if (quarter == null || quarter.isBlank())
                return 1;
            int firstMonth = Integer.parseInt(quarter.strip().split("/")[0]);
            return (firstMonth - 1) / 3 + 1;
        }

        public AustrianFeeTypeProvider.DateType getDateType() {
            return dateType;
        }

        public int getYear() {
            return year;
        }

        public String getMonth1() {
            return month1;
        }

        public String getMonth2() {
            return month2;
        }

        /** The quarter as its first and last month, e.g. "04/06"; empty unless the period is a quarter. */
        public String getQuarterString() {
            return dateType == AustrianFeeTypeProvider.DateType.QUARTER ? month1 + "/" + month2 : "";
        }

        /** The day of a date period, else the first day of the period. */
        public Calendar getDate() {
            return (Calendar) date.clone();
        }
    }

    private AustrianFeeMessageHandler() {
    }

    /** Joins messages of the same period, adding up the amounts of the same fee type within it (credits count negative). */
    public static List<AustrianFeeMessage> getUniqueFeeMessages(List<AustrianFeeMessage> messages) {
        Map<String, Map<String, BigDecimal>> sums = new LinkedHashMap<>();
        Map<String, AustrianFeeType> types = new LinkedHashMap<>();
        for (AustrianFeeMessage message : messages) {
            Map<String, BigDecimal> periodSums = sums.computeIfAbsent(message.getDateInfo(), k -> new LinkedHashMap<>());
            for (AustrianFeeItem item : message.getFeeItems()) {
                if (item.getFeeType() == null || item.getAmount() == null)
                    continue;
                types.put(item.getFeeType().getCode(), item.getFeeType());
                BigDecimal signed = item.isCredit() ? item.getAmount().negate() : item.getAmount();
                periodSums.merge(item.getFeeType().getCode(), signed, BigDecimal::add);
            }
        }
        List<AustrianFeeMessage> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, BigDecimal>> period : sums.entrySet()) {
            List<AustrianFeeItem> items = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> fee : period.getValue().entrySet())
                items.add(new AustrianFeeItem(types.get(fee.getKey()), fee.getValue().abs(), fee.getValue().signum() < 0));
            if (!items.isEmpty())
                result.add(new AustrianFeeMessage(period.getKey(), items));
        }
        return result;
    }

    /** The purpose text of the messages, see the class description. */
    public static String getPurpose(List<AustrianFeeMessage> messages) {
        StringBuilder sb = new StringBuilder();
        for (AustrianFeeMessage message : messages) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(message.getDateInfo());
            for (AustrianFeeItem item : message.getFeeItems()) {
                if (item.getFeeType() == null || item.getAmount() == null)
                    continue;
                sb.append(' ').append(item.getFeeType().getCode()).append(' ')
                        .append(item.isCredit() && item.getAmount().signum() != 0 ? "-" : "")
                        .append(item.getAmount().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
            }
        }
        return sb.toString();
    }

    /** The sum of all fees, credits subtracted. */
    public static BigDecimal getAmountSum(List<AustrianFeeMessage> messages) {
        BigDecimal sum = BigDecimal.ZERO;
        for (AustrianFeeMessage message : messages) {
            for (AustrianFeeItem item : message.getFeeItems()) {
                if (item.getAmount() != null)
                    sum = item.isCredit() ? sum.subtract(item.getAmount()) : sum.add(item.getAmount());
            }
        }
        return sum;
    }

    /** Reads the messages back from a purpose text; null if the text does not follow the format or names an unknown fee type. */
    public static List<AustrianFeeMessage> getFeeMessagesAsList(String purpose, AustrianFeeTypeProvider provider) {
        if (purpose == null || purpose.isBlank() || provider == null)
            return null;
        List<AustrianFeeMessage> result = new ArrayList<>();
        try {
            for (String part : purpose.strip().split(";\\s*")) {
                String[] tokens = part.strip().split("\\s+");
                if (tokens.length < 3 || tokens.length % 2 == 0)
                    return null;
                FeeMessageDate period = new FeeMessageDate(tokens[0]);
                List<AustrianFeeItem> items = new ArrayList<>();
                for (int i = 1; i < tokens.length; i += 2) {
                    AustrianFeeType type = provider.getFeeType(tokens[i], period.getDateType());
                    if (type == null)
                        return null;
                    BigDecimal amount = new BigDecimal(tokens[i + 1]);
                    items.add(new AustrianFeeItem(type, amount.abs(), amount.signum() < 0));
                }
                result.add(new AustrianFeeMessage(tokens[0], items));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return result;
    }
}
