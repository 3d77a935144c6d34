package controllers.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import play.data.format.Formatters;

/**
 * Form binding of amounts and other decimal numbers in the number format of the user's language
 * (e.g. 1.234,50 in German), with at least two decimals when written. Grouping separators are
 * accepted only between groups of three digits, so that a decimal point typed in the wrong language
 * is refused rather than read as a much larger amount. An empty text is no number.
 */
public class BigDecimalFormatter extends Formatters.SimpleFormatter<BigDecimal> {

    @Override
    public BigDecimal parse(String text, Locale locale) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        DecimalFormat format = getFormat(locale);
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        checkGrouping(value, symbols.getGroupingSeparator(), symbols.getDecimalSeparator());

        format.setParseBigDecimal(true);
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(value, position);
        if (number == null || position.getIndex() != value.length()) {
            throw new ParseException("Invalid number: " + value, position.getErrorIndex() < 0 ? position.getIndex() : position.getErrorIndex());
        }
        return (BigDecimal) number;
    }

    @Override
    public String print(BigDecimal number, Locale locale) {
        if (number == null) {
            return "";
        }
        DecimalFormat format = getFormat(locale);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(Math.max(2, number.scale()));
        return format.format(number);
    }

    private static DecimalFormat getFormat(Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        if (format instanceof DecimalFormat decimalFormat) {
            return decimalFormat;
        }
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale));
    }

    /** Refuses grouping separators that do not stand between groups of three digits of the integer part. */
    private static void checkGrouping(String value, char groupingSeparator, char decimalSeparator) throws ParseException {
        int decimal = value.indexOf(decimalSeparator);
        String integerPart = decimal < 0 ? value : value.substring(0, decimal);
        if (decimal >= 0 && value.indexOf(groupingSeparator, decimal) >= 0) {
            throw new ParseException("Invalid number: " + value, value.indexOf(groupingSeparator, decimal));
        }
        int separator = integerPart.indexOf(groupingSeparator);
        while (separator >= 0) {
            int next = integerPart.indexOf(groupingSeparator, separator + 1);
            int end = next < 0 ? integerPart.length() : next;
            if (end - separator - 1 != 3) {
                throw new ParseException("Invalid number: " + value, separator);
            }
            separator = next;
        }
    }
}
