/**
 * Stand-in for the maker's banking library: runs the fetches of schedules one after another in a queue. A fetch
 * downloads the files of the schedule's order types through the bank user's {@link EbicsWorker} (from the
 * {@link de.businesslogics.banking.core.StandInBank}), stores each as a workspace file with its {@link Fetch} record,
 * takes an HVU answer into the open orders of distributed signature and hands the files to the registered
 * {@link FetchPostProcessing} steps.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.ebics.schema.response.EbicsException;
import io.ebean.DB;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FetchScheduler {

    /** How many fetches wait in the queue and how many run. */
    public static final class QueueStatistics {
        private final int queued;
        private final int running;

        QueueStatistics(int queued, int running) {
            this.queued = queued;
            this.running = running;
        }

        public int getQueued() {
            return queued;
        }

        public int getRunning() {
            return running;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(FetchScheduler.class);
    private static final Set<Class<?>> POST_PROCESSING = new CopyOnWriteArraySet<>();
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static ThreadPoolExecutor queue = newQueue();

    private FetchScheduler() {
    }

    /** Registers a class that processes what fetches bring. */
    public static void addPostProcessing(Class<?> postProcessing) {
        POST_PROCESSING.add(postProcessing);
    }

    /** Queues a fetch of the schedule's order types by its bank user; the worker comes from the given function (null: none). */
    public static synchronized Future<List<Fetch>> fetch(Scheduler scheduler, Function<BankUser, EbicsWorker> workers) {
        return queue.submit(() -> {
            RUNNING.incrementAndGet();
            try {
                return run(scheduler, workers);
            } finally {
                RUNNING.decrementAndGet();
            }
        });
    }

    /** The queue's state now. */
    public static synchronized QueueStatistics getQueueStatistics() {
        return new QueueStatistics(queue.getQueue().size(), RUNNING.get());
    }

    /** Drops the queued fetches, waits for running ones to stop and starts with an empty queue. */
    public static void reset() throws InterruptedException {
        ExecutorService old;
        synchronized (FetchScheduler.class) {
            old = queue;
            queue = newQueue();
        }
        old.shutdownNow();
        if (!old.awaitTermination(1, TimeUnit.MINUTES)) {
            LOG.warn("Fetches still running after reset");
        }
    }

    /**
     * The order or file types of a schedule: those of its kind of fetch if it names a {@link PreScheduler} class,
     * else its comma-separated order or file types.
     */
    public static List<String> getOrderTypes(Scheduler scheduler) {
        String type = scheduler.getOrderOrFileType();
        if (type == null || type.isBlank()) {
            return List.of();
        }
        try {
            Class<?> c = Class.forName(type.trim());
            if (PreScheduler.class.isAssignableFrom(c)) {
                return ((PreScheduler) c.getDeclaredConstructor().newInstance()).getOrderTypes(scheduler);
            }
        } catch (ClassNotFoundException e) {
            // a plain order or file type
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create fetch kind " + type, e);
        }
        return Arrays.stream(type.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /**
     * The bank user that fetches for the schedule: its own if still ready, else the first ready bank user of its bank
     * that may fetch all its types (else one that may fetch some of them), which is then stored with the schedule; null if
     * there is none.
     */
    public static BankUser assignActiveBankUser(Scheduler scheduler) {
        BankUser current = scheduler.getBankUser();
        if (current != null && isReady(current)) {
            return current;
        }
        if (scheduler.getBank() == null) {
            return null;
        }
        List<String> types = getOrderTypes(scheduler);
        BankUser chosen = null;
        for (BankUser candidate : BankUser.findActiveBankUsersForBank(scheduler.getBank())) {
            if (!isReady(candidate)) {
                continue;
            }
            if (types.stream().allMatch(t -> Util.hasFetchPermission(candidate, t))) {
                chosen = candidate;
                break;
            }
            if (chosen == null && types.stream().anyMatch(t -> Util.hasFetchPermission(candidate, t))) {
                chosen = candidate;
            }
        }
        if (chosen != null) {
            scheduler.setBankUser(chosen);
            scheduler.setLoginUser(chosen.getUser());
            scheduler.save();
        }
        return chosen;
    }

    private static boolean isReady(BankUser bankUser) {
        return !bankUser.isDeactivated() && bankUser.getState() == BankUser.UserState.READY;
    }

    private static List<Fetch> run(Scheduler scheduler, Function<BankUser, EbicsWorker> workers) {
        BankUser bankUser = assignActiveBankUser(scheduler);
        if (bankUser == null) {
            LOG.warn("Schedule {}: no ready bank user to fetch with", scheduler.getId());
            return List.of();
        }
        EbicsWorker worker = workers.apply(bankUser);
        if (worker == null) {
            LOG.warn("Schedule {}: no EBICS access for bank user {}", scheduler.getId(), bankUser.getId());
            return List.of();
        }
        List<Fetch> fetched = new ArrayList<>();
        try {
            File dir = Files.createTempDirectory("fetch").toFile();
            for (String type : getOrderTypes(scheduler)) {
                List<File> files;
                try {
                    files = worker.download(type, dir);
                } catch (EbicsException e) {
                    LOG.warn("Schedule {}: the bank refused {}: {}", scheduler.getId(), type, e.getMessage());
                    Fetch.refused(bankUser, scheduler, type, e.getReturnCode().getCode());
                    if (scheduler.getId() == null) { // a fetch of its own (the signature overview's) fails with the refusal
                        Files.deleteIfExists(dir.toPath());
                        throw new IllegalStateException(type + " " + e.getReturnCode().getCode(), e);
                    }
                    continue;
                }
                for (File file : files) {
                    if ("HVU".equals(type)) {
                        HvuAnswer.store(bankUser, file, worker, dir);
                    }
                    WorkspaceFile data = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.FETCHED_FILE, file, file.length(),
                            bankUser.getUser(), scheduler.getBank().getTenant());
                    fetched.add(Fetch.create(bankUser, scheduler, type, file.getName(), data));
                }
            }
            Files.deleteIfExists(dir.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (scheduler.getId() != null) {
            scheduler.setLastFetch(new Date());
            scheduler.save();
        }
        LOG.info("Schedule {}: {} file(s) fetched", scheduler.getId(), fetched.size());
        postProcess(scheduler, bankUser, worker, fetched);
        return fetched;
    }

    /**
     * Hands the fetched files of the schedule's fetch by the bank user to the registered post-processing steps, as a
     * fetch does (again, for files fetched before). A step that fails is noted on each file as its post-processing
     * error; a run without failure clears it.
     */
    public static void postProcess(Scheduler scheduler, BankUser bankUser, EbicsWorker worker, List<Fetch> fetched) {
        String error = null;
        for (Class<?> step : POST_PROCESSING) {
            if (FetchPostProcessing.class.isAssignableFrom(step)) {
                try {
                    ((FetchPostProcessing) step.getDeclaredConstructor().newInstance()).process(scheduler, bankUser, worker, fetched);
                } catch (Exception e) {
                    LOG.error("Schedule {}: post-processing {} failed", scheduler.getId(), step.getName(), e);
                    error = step.getSimpleName() + ": " + e;
                }
            }
        }
        for (Fetch fetch : fetched) {
            if (!Objects.equals(error, fetch.getPostProcessingError())) {
                fetch.setPostProcessingError(error);
                DB.save(fetch);
            }
        }
    }

    private static ThreadPoolExecutor newQueue() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "fetch-scheduler");
            t.setDaemon(true);
            return t;
        });
    }
}
