package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.transfer.api.FetchScheduler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import play.i18n.Messages;
import play.libs.ws.WSClient;

/**
 * The timetable of the fetch schedules: works out when each schedule fetches next, keeps one timer
 * per schedule and hands due fetches to the fetch queue, which fetches with the schedule's bank user.
 * <p>
 * A schedule's time pattern: without a month its days are weekdays (1 Sunday to 7 Saturday), with
 * months (0 January to 11 December) they are days of the month; year "-" means every year. Once a
 * day ({@link Scheduler.Interval#NONE}) it fetches at hour and minute; otherwise every interval
 * within the hours "from-to", hourly at the given minute, shorter intervals from the full hour.
 */
public class ClusterFetchScheduler {

    /** How far ahead a next fetch is looked for. */
    private static final int MAX_DAYS_AHEAD = 4 * 366 + 1;
    private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)");

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fetch-schedule-timer");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Integer, ScheduledFuture<?>> TIMERS = new ConcurrentHashMap<>();

    /**
     * The fetches run in this node's queue; the client is for talking to the other nodes of a
     * clustered installation.
     */
    public ClusterFetchScheduler(WSClient wsClient) {
    }

    /** Sets the timer of a saved schedule anew from its current time pattern. */
    public void updateScheduler(Scheduler scheduler) {
        if (scheduler == null || scheduler.getId() == null) {
            return;
        }
        schedule(scheduler.getId(), nextFetch(scheduler, new Date()));
    }

    /** The next fetch of each schedule; schedules that never fetch again map to null. */
    public Map<Scheduler, Date> buildNextScheduleMap(List<Scheduler> schedulers) {
        Map<Scheduler, Date> result = new HashMap<>();
        Date now = new Date();
        for (Scheduler scheduler : schedulers) {
            result.put(scheduler, nextFetch(scheduler, now));
        }
        return result;
    }

    /** How many fetches wait in the queue and how many run. */
    public FetchScheduler.QueueStatistics getFetchSchedulerQueueStatistics() {
        return FetchScheduler.getQueueStatistics();
    }

    /** Stops the timers of the schedules and deletes them. */
    public void remove(List<Scheduler> schedulers) {
        for (Scheduler scheduler : schedulers) {
            cancel(scheduler.getId());
            scheduler.delete();
        }
    }

    /**
     * Queues a fetch of each existing schedule now, apart from its timetable, and returns the flash
     * messages: how many were queued, and an error for schedules without a ready bank user.
     */
    public Map<String, String> fetchNow(List<Integer> ids, Messages messages) {
        Map<String, String> flashMap = new HashMap<>();
        int queued = 0;
        int withoutUser = 0;
        for (Integer id : ids) {
            Scheduler scheduler = Scheduler.findById(id);
            if (scheduler == null) {
                continue;
            }
            if (FetchScheduler.assignActiveBankUser(scheduler) == null) {
                withoutUser++;
                continue;
            }
            FetchScheduler.fetch(scheduler, EbicsUtil::silentGetEbicsWorker);
            queued++;
        }
        if (queued > 0) {
            flashMap.put("success", messages.at("fetchschedule.fetch.started", queued));
        }
        if (withoutUser > 0) {
            flashMap.put("error", messages.at("fetchschedule.fetchfailed", messages.at("fetchschedule.warning.notFetched.noUser")));
        }
        return flashMap;
    }

    private static synchronized void schedule(int id, Date next) {
        cancel(id);
        if (next == null) {
            return;
        }
        long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
        TIMERS.put(id, TIMER.schedule(() -> runDue(id), delay, TimeUnit.MILLISECONDS));
    }

    private static void cancel(Integer id) {
        if (id == null) {
            return;
        }
        ScheduledFuture<?> timer = TIMERS.remove(id);
        if (timer != null) {
            timer.cancel(false);
        }
    }

    /** Queues the due fetch of a schedule that still exists and sets its next timer. */
    private static void runDue(int id) {
        boolean scheduled = false;
        try {
            Scheduler scheduler = Scheduler.findById(id);
            if (scheduler == null) {
                TIMERS.remove(id);
                return;
            }
            // One minute on, so a fetch is never queued twice for the same minute.
            schedule(id, nextFetch(scheduler, new Date(System.currentTimeMillis() + 60_000L)));
            scheduled = true;
            FetchScheduler.fetch(scheduler, EbicsUtil::silentGetEbicsWorker);
        } catch (RuntimeException e) {
            BLLoggerPlay.error("Fetch schedule " + id + " could not be run.", e);
            if (!scheduled) {
                schedule(id, new Date(System.currentTimeMillis() + 60_000L));
            }
        }
    }

    /** The first fetch of the schedule after the given time, or null if there is none. */
    static Date nextFetch(Scheduler scheduler, Date after) {
        Set<Integer> years = isBlankOrAny(scheduler.getYear()) ? null : parse(scheduler.getYear());
        boolean monthly = !isBlankOrAny(scheduler.getMonth());
        Set<Integer> months = monthly ? parse(scheduler.getMonth()) : null;
        Set<Integer> days = isBlankOrAny(scheduler.getDays()) ? null : parse(scheduler.getDays());
        List<int[]> times = timesOfDay(scheduler);
        if (times.isEmpty()) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(after);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int n = 0; n < MAX_DAYS_AHEAD; n++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (years != null && !years.contains(day.get(Calendar.YEAR))) {
                continue;
            }
            if (monthly && !months.contains(day.get(Calendar.MONTH))) {
                continue;
            }
            int dayValue = monthly ? day.get(Calendar.DAY_OF_MONTH) : day.get(Calendar.DAY_OF_WEEK);
            if (days != null && !days.contains(dayValue)) {
                continue;
            }
            for (int[] time : times) {
                Calendar candidate = (Calendar) day.clone();
                candidate.set(Calendar.HOUR_OF_DAY, time[0]);
                candidate.set(Calendar.MINUTE, time[1]);
                if (candidate.getTime().after(after)) {
                    return candidate.getTime();
                }
            }
        }
        return null;
    }

    /** The hours and minutes of a fetch day, in order. */
    private static List<int[]> timesOfDay(Scheduler scheduler) {
        List<int[]> times = new ArrayList<>();
        String hour = scheduler.getHour();
        if (hour == null || hour.isBlank()) {
            return times;
        }
        int minute = parseInt(scheduler.getMinute(), 0);
        Scheduler.Interval interval = scheduler.getInterval();
        Matcher range = RANGE.matcher(hour.trim());
        int from;
        int to;
        if (range.matches()) {
            from = Integer.parseInt(range.group(1));
            to = Integer.parseInt(range.group(2));
        } else {
            from = parseInt(hour, -1);
            to = from;
        }
        if (from < 0 || from > 23 || to > 23) {
            return times;
        }
        int step = switch (interval == null ? Scheduler.Interval.NONE : interval) {
            case FIVE_MINUTES -> 5;
            case FIFTEEN_MINUTES -> 15;
            case THIRTY_MINUTES -> 30;
            case HOURLY -> 60;
            case NONE -> 0;
        };
        if (step == 0) {
            times.add(new int[] {from, minute});
        } else if (step == 60) {
            for (int h = from; h <= to; h++) {
                times.add(new int[] {h, minute});
            }
        } else {
            for (int h = from; h <= to; h++) {
                for (int m = 0; m < 60; m += step) {
                    times.add(new int[] {h, m});
                }
            }
        }
        return times;
    }

    private static boolean isBlankOrAny(String value) {
        return value == null || value.isBlank() || value.trim().equals("-") || value.trim().equals("*");
    }

    /** The numbers of a list like "1,3-5". */
    private static Set<Integer> parse(String list) {
        Set<Integer> values = new HashSet<>();
        for (String part : list.split(",")) {
            Matcher m = RANGE.matcher(part.trim());
            if (m.matches()) {
                for (int i = Integer.parseInt(m.group(1)); i <= Integer.parseInt(m.group(2)); i++) {
                    values.add(i);
                }
            } else if (part.trim().matches("\\d+")) {
                values.add(Integer.valueOf(part.trim()));
            }
        }
        return values;
    }

    private static int parseInt(String value, int fallback) {
        if (value == null || !value.trim().matches("\\d+")) {
            return fallback;
        }
        return Integer.parseInt(value.trim());
    }
}
