/** Stand-in for the maker's banking library: the execution dates of a standing order. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.database.vo.PeriodicPayment;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The interval is read from the name of the standing order's interval: DAILY, WEEKLY, BIWEEKLY,
 * MONTHLY, BIMONTHLY, QUARTERLY, HALF_YEARLY, YEARLY and the like. Executions fall on working days
 * (Monday to Friday); a date on a weekend moves to the Monday after.
 */
public class ScheduleHandler {

    private final PeriodicPayment payment;

    public ScheduleHandler(PeriodicPayment payment) {
        this.payment = payment;
    }

    /**
     * Sets the first execution: the date given, but not before today. It stays the scheduled day
     * the later executions are counted from; each execution is moved to a working day.
     */
    public void calculateFirstExecutionDate(Integer executionCount) {
        Calendar today = startOfDay(new Date());
        Date first = payment.getFirstExecutionDate();
        Calendar day = first == null || first.before(today.getTime()) ? today : startOfDay(first);
        payment.setFirstExecutionDate(day.getTime());
    }

    /** Sets the next execution after the given day, or none once past the last execution. */
    public void calculateNextExecutionDate(Date after) {
        Date first = payment.getFirstExecutionDate();
        if (first == null) {
            return;
        }
        Date next = null;
        for (int n = 0; n < 100_000; n++) {
            // The scheduled day decides, not the working day it moves to: an execution on the
            // scheduled Saturday is followed by the next month's, not by the Monday after.
            Calendar scheduled = scheduled(first, n);
            if (scheduled.getTime().after(after)) {
                next = workingDay(scheduled).getTime();
                break;
            }
        }
        Date last = payment.getLastExecutionDate();
        payment.setNextExecutionDate(next != null && last != null && next.after(last) ? null : next);
    }

    /** Sets the last execution: the given number of executions from the first. */
    public void calculateLastExecutionDate(Integer executionCount) {
        Date first = payment.getFirstExecutionDate();
        if (first == null || executionCount == null || executionCount <= 0) {
            return;
        }
        payment.setLastExecutionDate(execution(first, executionCount - 1));
    }

    /** The n-th execution (0 is the first), counted on the calendar, moved to a working day. */
    private Date execution(Date first, int n) {
        return workingDay(scheduled(first, n)).getTime();
    }

    /** The n-th execution (0 is the first) as scheduled on the calendar. */
    private Calendar scheduled(Date first, int n) {
        Calendar day = startOfDay(first);
        String interval = payment.getExecutionInterval() == null ? "MONTHLY" : payment.getExecutionInterval().name().toUpperCase(Locale.ROOT);
        boolean twice = interval.startsWith("BI") || interval.contains("TWO") || interval.contains("2");
        if (interval.contains("DAY") || interval.contains("DAILY")) {
            day.add(Calendar.DAY_OF_MONTH, n);
        } else if (interval.contains("WEEK")) {
            day.add(Calendar.DAY_OF_MONTH, n * (twice ? 14 : 7));
        } else if (interval.contains("QUART")) {
            day.add(Calendar.MONTH, n * 3);
        } else if (interval.contains("HALF")) {
            day.add(Calendar.MONTH, n * 6);
        } else if (interval.contains("YEAR") || interval.contains("ANNUAL")) {
            day.add(Calendar.YEAR, n);
        } else {
            day.add(Calendar.MONTH, n * (twice ? 2 : 1));
        }
        return day;
    }

    private static Calendar workingDay(Calendar day) {
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return day;
    }

    private static Calendar startOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
