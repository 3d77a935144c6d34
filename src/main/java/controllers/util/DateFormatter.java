package controllers.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

import play.data.format.Formatters;

/**
 * Form binding of dates, written and read as the medium date of the user's language (e.g. 14.12.2026
 * in German), the way the pages show dates. An empty text is no date.
 */
public class DateFormatter extends Formatters.SimpleFormatter<Date> {

    @Override
    public Date parse(String text, Locale locale) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        DateFormat format = getFormat(locale);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        if (date == null || position.getIndex() != value.length()) {
            throw new ParseException("Invalid date: " + value, position.getErrorIndex() < 0 ? position.getIndex() : position.getErrorIndex());
        }
        return date;
    }

    @Override
    public String print(Date date, Locale locale) {
        return date == null ? "" : getFormat(locale).format(date);
    }

    private static DateFormat getFormat(Locale locale) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale == null ? Locale.getDefault() : locale);
        format.setLenient(false);
        return format;
    }
}
