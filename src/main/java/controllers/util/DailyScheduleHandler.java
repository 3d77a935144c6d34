package controllers.util;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runs the application's daily tasks, one after another on a background thread, each once a day
 * at its time of day (local time; by default shortly after midnight). A task that fails is logged
 * and runs again the next day.
 */
public final class DailyScheduleHandler {

    private static final int DEFAULT_HOUR = 0;
    private static final int DEFAULT_MINUTE = 5;

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "daily-schedule");
        t.setDaemon(true);
        return t;
    });

    private static final Consumer<Throwable> CATCHER = t -> BLLoggerPlay.error("Daily task failed", t);

    private DailyScheduleHandler() {
    }

    /** Receives the errors of daily tasks that report them instead of throwing: they are logged. */
    public static Consumer<Throwable> getCatcher() {
        return CATCHER;
    }

    /** Runs the task every day at the default time; with {@code runAtStart} also once now. */
    public static void schedule(Runnable task, boolean runAtStart) {
        schedule(task, runAtStart, DEFAULT_HOUR, DEFAULT_MINUTE);
    }

    /**
     * Runs the task every day at the given time of day; with {@code runAtStart} also once now.
     * Hours and minutes out of range wrap around the day (e.g. hour 24 is midnight, -1 is 23 o'clock).
     */
    public static void schedule(Runnable task, boolean runAtStart, int hour, int minute) {
        long minuteOfDay = Math.floorMod(hour * 60L + minute, 24L * 60L);
        LocalTime time = LocalTime.of((int) (minuteOfDay / 60), (int) (minuteOfDay % 60));
        if (runAtStart) {
            EXECUTOR.execute(() -> runSafely(task));
        }
        scheduleNext(task, time);
    }

    private static void scheduleNext(Runnable task, LocalTime time) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.toLocalDate().atTime(time);
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        long delay = Duration.between(now, next).toMillis();
        EXECUTOR.schedule(() -> {
            try {
                runSafely(task);
            } finally {
                scheduleNext(task, time);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) { // NOSONAR a failing task must not stop the daily schedule
            CATCHER.accept(t);
        }
    }
}
