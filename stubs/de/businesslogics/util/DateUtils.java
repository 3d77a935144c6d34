/** Stand-in for the maker's banking library: dates without time, and banking days of the TARGET2 calendar. */
package de.businesslogics.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** Today at midnight. */
    public static Date getCurrentDateWithoutTimeStamp() {
        return getCurrentCalendarWithoutTimeStamp().getTime();
    }

    /** Today at midnight. */
    public static Calendar getCurrentCalendarWithoutTimeStamp() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** The first banking day after the day of the calendar, at midnight. */
    public static Calendar getNextWorkingDay(Calendar cal) {
        LocalDate day = toLocalDate(cal).plusDays(1);
        while (!isWorkingDay(day)) {
            day = day.plusDays(1);
        }
        return toCalendar(day);
    }

    /** The day of the calendar if it is a banking day, else the last banking day before it, at midnight. */
    public static Calendar getPreviousWorkingDay(Calendar cal) {
        LocalDate day = toLocalDate(cal);
        while (!isWorkingDay(day)) {
            day = day.minusDays(1);
        }
        return toCalendar(day);
    }

    /** Monday to Friday except New Year, Good Friday, Easter Monday, 1 May and 25 and 26 December. */
    private static boolean isWorkingDay(LocalDate day) {
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return false;
        }
        int m = day.getMonthValue();
        int d = day.getDayOfMonth();
        if ((m == 1 && d == 1) || (m == 5 && d == 1) || (m == 12 && (d == 25 || d == 26))) {
            return false;
        }
        LocalDate easter = easterSunday(day.getYear());
        return !day.equals(easter.minusDays(2)) && !day.equals(easter.plusDays(1));
    }

    /** Easter Sunday of the Gregorian calendar (anonymous Gregorian algorithm). */
    private static LocalDate easterSunday(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(year, month, day);
    }

    private static LocalDate toLocalDate(Calendar cal) {
        return cal.getTime().toInstant().atZone(cal.getTimeZone().toZoneId()).toLocalDate();
    }

    private static Calendar toCalendar(LocalDate day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        return cal;
    }
}
