/*
 * Serves the fetch-schedule settings pages. It lists schedules with filtering, sorting and paging;
 * creates, edits, deletes, runs and reschedules them; and offers default schedules that banks are
 * still missing. Each action resolves the logged-in User from the request, checks permission per
 * scheduler with canBeEditedBy or isVisibleFor, and persists Scheduler entities. It then hands
 * every change to the shared ClusterFetchScheduler, which also computes next-fetch dates and runs
 * schedules on demand. Missing schedules are computed by getMissingSchedules, which combines
 * getDefaultSchedulers with schedulerOfTypeExists. That same map feeds both the selection page and
 * the creation action, which share form keys of the form bankId_typeId.
 */
package controllers;

import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.FileExportPostProcessing;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUserHtdInfo;
import de.businesslogics.banking.database.vo.FetchScheduleFilter;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.AdvicePreScheduler;
import de.businesslogics.banking.mt940.api.BkaPreScheduler;
import de.businesslogics.banking.mt940.api.BkiPreScheduler;
import de.businesslogics.banking.mt940.api.CMBank;
import de.businesslogics.banking.mt940.api.DtiPreScheduler;
import de.businesslogics.banking.mt940.api.StatementsPreScheduler;
import de.businesslogics.banking.sepa.api.SepaNotificationPreScheduler;
import de.businesslogics.banking.transfer.api.CustomerProtocolPreScheduler;
import de.businesslogics.banking.transfer.api.FetchScheduler;
import de.businesslogics.banking.transfer.api.HVZPreScheduler;
import de.businesslogics.banking.transfer.api.NotificationSettings;
import de.businesslogics.banking.transfer.api.PreScheduler;
import de.businesslogics.persistence.DBType;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.CreateMissingSchedulesForm;
import models.FetchScheduleFilterForm;
import models.SchedulerForm;
import models.SimpleTextForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.libs.ws.WSClient;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.banks.createMissingSchedules;
import views.html.settings.editfetchschedule;
import views.html.settings.fetchschedule;
import views.html.settings.newfetchschedule;

/**
 * Every action reads the user name from the Security.USERNAME request attribute, which this
 * authenticator sets before the action runs.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public final class FetchSchedule extends Controller {
    /**
     * The maximum minute to use for a random minute in a schedule.
     */
    public static int MAX_RANDOM_MINUTE = 16;

    /**
     * The {@link FormFactory} provided via dependency injection.
     */
    private final FormFactory formFactory;

    /**
     * The {@link MessagesApi} provided via dependency injection.
     */
    private final MessagesApi messagesApi;

    /**
     * Built once per controller instance in the constructor. Saves, deletions, immediate runs,
     * next-fetch lookups and queue statistics all go through this object rather than touching the
     * fetch scheduler directly.
     */
    private final ClusterFetchScheduler clusterFetchScheduler;

    /**
     * Passed to supplyAsync in fetchSchedules and createMissingSchedules, so database work in
     * those futures runs on this execution context instead of the common pool.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * The kinds of fetch schedulers offered to the user.
     */
    public enum SchedulerType {
        /**
         * The id is used in form field keys and as the value of the type select. The message key
         * gives the label. The class name is what a schedule stores in orderOrFileType, so
         * getByClassname can map a stored schedule back to its type.
         */
        STATEMENTS("statements", "fetchschedule.statements", StatementsPreScheduler.class),
        ADVICES("advices", "fetchschedule.advice", AdvicePreScheduler.class),
        DTI("dti", "GeneralMessages.batchedTransactionFiles", DtiPreScheduler.class),
        BKA("bka", "GeneralMessages.pdfStatements", BkaPreScheduler.class),
        BKI("bki", "GeneralMessages.otherPdfDocuments", BkiPreScheduler.class),
        PROTOCOL("protocol", "GeneralMessages.customerProtocol", CustomerProtocolPreScheduler.class),
        SEPANOTIFICATIONS("sepanotifications", "fetchschedule.sepanotifications", SepaNotificationPreScheduler.class),
        HVZ("hvz", "fetchschedule.hvz", HVZPreScheduler.class),
        /**
         * FREE has no pre-scheduler class, so getClassName returns "" for it. getByClassname also
         * falls back to FREE for any class name that matches no other constant.
         */
        FREE("free", "fetchschedule.free", null);

        private final String id;
        private final String messageKey;
        private final Class<? extends PreScheduler> schedulerClass;

        SchedulerType(final String id, final String messageKey, final Class<? extends PreScheduler> schedulerClass) {
            this.id = id;
            this.messageKey = messageKey;
            this.schedulerClass = schedulerClass;
        }

        public String getId() {
            return id;
        }

        /**
         * Keys with the GeneralMessages. prefix come from the banking API bundle for the request
         * locale, and all other keys from Play messages. For example, DTI is looked up in
         * BankingApiMessages, while STATEMENTS uses messages.at("fetchschedule.statements").
         */
        public String getLabel(final Messages messages) {
            if (messageKey.startsWith("GeneralMessages.")) {
                return BankingApiMessages.getString(messages.lang().locale(), messageKey);
            } else {
                return messages.at(messageKey);
            }
        }

        public String getClassName() {
            if (schedulerClass != null) {
                return schedulerClass.getName();
            }
            return "";
        }

        /**
         * Linear search over the constants. Returns null for an unknown id, and also for a null id
         * because equals(null) is false. Callers such as createDefaultSchedulerForSchedulerTypeId
         * turn that null into an exception.
         */
        public static SchedulerType getById(String id) {
            for (SchedulerType scheduler : SchedulerType.values()) {
                if (scheduler.id.equals(id)) {
                    return scheduler;
                }
            }

            return null;
        }

        /**
         * Never returns null: a null, empty or unmatched class name yields FREE. Because FREE's
         * class name is "", an empty string matches FREE directly in the loop.
         */
        public static SchedulerType getByClassname(final String className) {
            for (SchedulerType scheduler : SchedulerType.values()) {
                if (scheduler.getClassName().equals(className)) {
                    return scheduler;
                }
            }

            return FREE;
        }
    }

    /**
     * Builds (value, label) pairs for a select box in enum order. With includeEmpty, a "-1"
     * placeholder with an empty label comes first. BKA is dropped when the branding hides PDF
     * statements, and HVZ is dropped unless the HVZ pre-scheduler is usable.
     */
    public static Seq<Tuple2<String, String>> getSchedulers(final Messages messages, boolean includeEmpty) {
        final List<Tuple2<String, String>> result = new ArrayList<>();

        if (includeEmpty) {
            result.add(Scala.Tuple("-1", ""));
        }

        for (SchedulerType scheduler : SchedulerType.values()) {
            if (SchedulerType.BKA.equals(scheduler) && Branding.getBranding().hidePDFStatements()) {
                continue;
            }
            if (SchedulerType.HVZ.equals(scheduler) && !HVZPreScheduler.canUseHVZPreScheduler()) {
                continue;
            }
            // FREE is the last constant, so this divider entry separates it from all the
            // predefined types.
            if (scheduler.getId().equals(SchedulerType.FREE.getId())) {
                result.add(Scala.Tuple("OPTION_DIVIDER", ""));
            }
            result.add(Scala.Tuple(scheduler.getId(), scheduler.getLabel(messages)));
        }

        return Scala.toSeq(result);
    }

    public static Seq<Tuple2<String, String>> getRepeatOptions(final Messages messages) {
        final List<Tuple2<String, String>> result = new ArrayList<>();

        // The values are the strings "true" and "false": "true" stands for once a day and "false"
        // for an interval.
        result.add(Scala.Tuple(String.valueOf(true), messages.at("fetchschedule.onceADay")));
        result.add(Scala.Tuple(String.valueOf(false), messages.at("fetchschedule.interval")));

        return Scala.toSeq(result);
    }

    public static Seq<Tuple2<String, String>> getExecutionTypeOptions(final Messages messages) {
        final List<Tuple2<String, String>> result = new ArrayList<>();

        // The value "0" means weekdays and "1" means calendar days; they are strings because
        // select values are strings.
        result.add(Scala.Tuple(String.valueOf(0), messages.at("fetchschedule.weekdays")));
        result.add(Scala.Tuple(String.valueOf(1), messages.at("fetchschedule.calendardays")));

        return Scala.toSeq(result);
    }

    public static Seq<Tuple2<String, String>> getIntervals(final Messages messages, boolean includeEmpty) {
        final List<Tuple2<String, String>> result = new ArrayList<>();

        if (includeEmpty) {
            result.add(Scala.Tuple("-1", ""));
        }

        // The values are interval lengths in minutes. The 60-minute option uses the hours message
        // with argument 1, so it is labelled as one hour.
        result.add(Scala.Tuple(String.valueOf(5), messages.at("fetchschedule.intervalMinutes", 5)));
        result.add(Scala.Tuple(String.valueOf(15), messages.at("fetchschedule.intervalMinutes", 15)));
        result.add(Scala.Tuple(String.valueOf(30), messages.at("fetchschedule.intervalMinutes", 30)));
        result.add(Scala.Tuple(String.valueOf(60), messages.at("fetchschedule.intervalHours", 1)));

        return Scala.toSeq(result);
    }

    /**
     * Joins the order types FetchScheduler reports for the schedule with plain commas, e.g. ["A",
     * "B"] becomes "A,B".
     */
    public static String getOrderTypesString(Scheduler scheduler) {
        return String.join(",", FetchScheduler.getOrderTypes(scheduler));
    }

    /**
     * Returns the given next fetch date rounded to the nearest full minute.
     *
     * @param nextFetch next fetch date computed at the last scheduler run.
     * @return date for next schedule, or {@code null} if none is set
     */
    public static Date nextFetchForSchedule(final Date nextFetch) {
        // An epoch-zero date is treated as unset, exactly like null.
        if (nextFetch == null || nextFetch.getTime() == 0) {
            return null;
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(nextFetch);
        // Adding 30 seconds before truncating rounds to the nearest minute. For example, 10:04:29
        // becomes 10:04:59 and then 10:04:00, while 10:04:30 becomes 10:05:00 and stays at 10:05.
        c.add(Calendar.SECOND, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Checks if there are missing schedules for the {@code user}, or, for admins and tenant admins,
     * for the banks of the given tenant (or of all manageable tenants if {@code tenant} is {@code null}).
     *
     * @param user   the user to check for
     * @param tenant optional tenant to restrict the check to
     * @return {@code true} if at least one schedule is missing
     */
    public static boolean hasMissingSchedules(final User user, final Tenant tenant) {
        // Admins and tenant admins check the banks of the given tenant, or of every tenant they
        // manage when tenant is null. Other users check only their own bank users.
        if (user.isAdminOrTenantAdmin()) {
            Integer tenantId = null;
            if (tenant != null) {
                tenantId = tenant.getId();
            }
            return !getMissingSchedulesForAdminOrTenantAdmin(user, tenantId).isEmpty();
        } else {
            return !getMissingSchedulesForUser(user).isEmpty();
        }
    }

    /**
     * The admin branch always looks at all manageable tenants, because no tenant is passed.
     */
    public static boolean hasMissingSchedulesOfType(final User user, final Collection<SchedulerType> types) {
        Map<BankSettings, List<MissingSchedulerDetails>> result;
        if (user.isAdminOrTenantAdmin()) {
            result = getMissingSchedulesForAdminOrTenantAdmin(user, null);
        } else {
            result = getMissingSchedulesForUser(user);
        }
        // Counts, per bank, the missing entries whose type is in types. The result is true as soon
        // as one bank has a count above zero; an empty map or an empty types collection gives
        // false.
        return result.values().stream().map(list -> list.stream()
                .map(msd -> msd.schedulerType).filter(types::contains).count()
        ).anyMatch(x -> x > 0);
    }

    /**
     * Returns the missing schedules for the bank users of the given {@link User}.
     *
     * @param user user to get missing schedules for.
     * @return Map of the {@link BankSettings} to the list of their default schedulers that are missing
     * to fetch documents for the bank users.
     */
    public static Map<BankSettings, List<MissingSchedulerDetails>> getMissingSchedulesForUser(final User user) {
        // Passing the user restricts the query to that user's bank users across all banks; there
        // is no bank or tenant restriction.
        return getMissingSchedules(user, null, null);
    }

    public static Map<BankSettings, List<MissingSchedulerDetails>> getMissingSchedulesForAdminOrTenantAdmin(final User adminOrTenantAdmin, final Integer onlyForTenantWithId) {
        final List<Tenant> tenantsToInclude;
        if (onlyForTenantWithId != null) {
            // Only take the given tenant, but check the user has permission for it
            final Tenant tenant = Tenant.findById(onlyForTenantWithId, adminOrTenantAdmin, true);
            // A tenant that does not exist or is not accessible to this user yields an empty map
            // rather than an exception.
            if (tenant == null) {
                return new HashMap<>();
            }
            tenantsToInclude = Collections.singletonList(tenant);
        } else {
            // Get all managed tenants
            tenantsToInclude = adminOrTenantAdmin.getManageableTenants();
        }
        final List<Integer> bankIds = BankSettings.findBanksForTenants(tenantsToInclude).stream()
                .map(BankSettings::getBankId).collect(Collectors.toList());
        // This guard is needed because getMissingSchedules ignores an empty bank id list. Combined
        // with the null user, that would otherwise scan every bank user in every tenant.
        if (bankIds.isEmpty()) {
            return new HashMap<>();
        }
        return getMissingSchedules(null, bankIds, null);
    }

    /**
     * The three parameters are combined with AND. A null user, a null or empty bankIds list, or a
     * null tenant id means no restriction on that field. A bank appears in the result only if it
     * has at least one missing entry. Each scheduler type appears at most once per bank, attached
     * to the first qualifying bank user found for that bank.
     */
    public static Map<BankSettings, List<MissingSchedulerDetails>> getMissingSchedules(final User user, final List<Integer> bankIds,
                                                                                       final Integer onlyForTenantWithId) {
        // Only bank users that are not deactivated and are in state READY are considered.
        ExpressionList<BankUser> bankUsersQuery = DB.find(BankUser.class)
                .where().eq("deactivated", false).eq("state", BankUser.UserState.READY);
        if (user != null) {
            bankUsersQuery = bankUsersQuery.eq("user", user);
        }
        if (bankIds != null && !bankIds.isEmpty()) {
            bankUsersQuery = bankUsersQuery.in("bank_id", bankIds);
        }
        if (onlyForTenantWithId != null) {
            final Tenant tenant = Tenant.findById(onlyForTenantWithId);
            if (tenant == null) {
                // Unlike getMissingSchedulesForAdminOrTenantAdmin, an unknown tenant id here
                // throws instead of returning an empty map.
                throw new RuntimeException("Failed to load missing schedules for tenant with id " + onlyForTenantWithId + ": tenant not found!");
            }
            bankUsersQuery = bankUsersQuery.eq("bank.tenant", tenant);
        }
        List<BankUser> activeReadyBankUsers = bankUsersQuery.findList();

        final Map<BankSettings, List<MissingSchedulerDetails>> missingSchedulerTypesPerBank = new HashMap<>();
        for (final BankUser bankUser : activeReadyBankUsers) {
            // A bank user without HTD info is skipped, so none of its candidate schedules is
            // offered.
            if (BankUserHtdInfo.findForBankUser(bankUser) == null) {
                continue; // do not offer creation of schedulers for not initialized bank users
            }

            final BankSettings bank = bankUser.getBank();
            // These candidates come from the bank's activated fetch settings. The next steps drop
            // types already scheduled for the bank and types for which this bank user lacks fetch
            // permission on every order type.
            List<MissingSchedulerDetails> schedulersToCreate = getDefaultSchedulers(bankUser);
            // Filter out already existing schedules
            schedulersToCreate = schedulersToCreate.stream()
                    .filter(s -> !schedulerOfTypeExists(bankUser.getBank(), s))
                    .collect(Collectors.toList());

            // Only consider those schedulers where at least one order type of the bank user has fetch permission
            schedulersToCreate = schedulersToCreate.stream()
                    .filter(s -> s.getOrderOrFileTypes().stream()
                            .map(o -> Util.hasFetchPermission(bankUser, o))
                            .reduce((p1, p2) -> p1 || p2)
                            .orElse(false))
                    .collect(Collectors.toList());

            // Only consider those schedulers which were not already collected for this bank by another bank user
            if (missingSchedulerTypesPerBank.containsKey(bank)) {
                // Example: bank users U1 and U2 of bank B both lack STATEMENTS. U1 adds the entry
                // first, so U2's STATEMENTS entry is dropped here, and only one schedule is
                // offered, bound to U1.
                schedulersToCreate = schedulersToCreate.stream()
                        .filter(m -> !missingSchedulerTypesPerBank.get(bank).stream()
                                .map(MissingSchedulerDetails::getSchedulerType)
                                .collect(Collectors.toSet()).contains(m.schedulerType))
                        .collect(Collectors.toList());
            }

            // Add the filtered list (if not empty)
            if (!schedulersToCreate.isEmpty()) {
                // The list is created lazily, so banks with nothing missing never appear as keys
                // with empty lists.
                if (!missingSchedulerTypesPerBank.containsKey(bank)) {
                    missingSchedulerTypesPerBank.put(bank, new ArrayList<>());
                }
                missingSchedulerTypesPerBank.get(bank).addAll(schedulersToCreate);
            }
        }
        return missingSchedulerTypesPerBank;
    }

    /**
     * Delegates with the detail's type and order types; existence is checked for the whole bank,
     * not for the detail's bank user.
     */
    public static boolean schedulerOfTypeExists(final BankSettings forBank, final MissingSchedulerDetails missingSchedulerDetails) {
        return schedulerOfTypeExists(forBank, missingSchedulerDetails.getSchedulerType(), missingSchedulerDetails.getOrderOrFileTypes());
    }

    /**
     * A schedule counts as existing when any scheduler of the bank stores either the type's
     * pre-scheduler class name or one of the given order or file types directly. The second case
     * covers a schedule that already fetches one of those types under another entry. Every type
     * that getDefaultSchedulers produces has a pre-scheduler class.
     */
    public static boolean schedulerOfTypeExists(final BankSettings forBank, final SchedulerType schedulerType, final Collection<String> orderOrFileTypes) {
        return DB.find(Scheduler.class)
                .where()
                .eq("bank", forBank)
                .or(
                        Expr.eq("orderOrFileType", schedulerType.schedulerClass.getName()),
                        Expr.in("orderOrFileType", orderOrFileTypes)
                )
                .findCount() > 0;
    }

    /**
     * Returns the default scheduler for the customer and order types supported by the provided bank user.
     *
     * @param bankUser The bank user to get the default schedulers for.
     * @return List of SchedulerTypes and associated FileOrOrderTypes representing the default situation for the given bank user.
     */
    private static List<MissingSchedulerDetails> getDefaultSchedulers(final BankUser bankUser) {
        // Each document type is added only when at least one of its fetch flags is active for the
        // bank. The per-type sets merge identical fetch types; for example, advice and credit
        // advice configured with the same type give a single order type. Entries are added in the
        // order ADVICES, STATEMENTS, DTI, SEPANOTIFICATIONS, BKA, BKI, and PROTOCOL, HVZ and FREE
        // are never offered.
        final BankSettings bank = bankUser.getBank();
        final CMBank cmBank = CMBank.get(bank);
        final NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);
        final List<MissingSchedulerDetails> toReturn = new ArrayList<>();
        final Set<String> advicesOrderTypes = new HashSet<>();
        if (cmBank.isAdviceFetchActivated()) {
            advicesOrderTypes.add(cmBank.getAdviceFetchType());
        }
        if (cmBank.isCreditAdviceFetchActivated()) {
            advicesOrderTypes.add(cmBank.getCreditAdviceFetchType());
        }
        if (!advicesOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.ADVICES, advicesOrderTypes));
        }
        final Set<String> statementsOrderTypes = new HashSet<>();
        if (cmBank.isStatementFetchActivated()) {
            statementsOrderTypes.add(cmBank.getStatementFetchType());
        }
        if (!statementsOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.STATEMENTS, statementsOrderTypes));
        }
        final Set<String> dtiOrderTypes = new HashSet<>();
        if (cmBank.isC54FetchActivated()) {
            dtiOrderTypes.add(cmBank.getC54FetchType());
        }
        if (!dtiOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.DTI, dtiOrderTypes));
        }
        // Up to five notification kinds (credit, instant, debit, callback, foreign) are collected
        // into one SEPANOTIFICATIONS entry, rather than one entry per kind.
        final Set<String> notificationsOrderTypes = new HashSet<>();
        if (notificationsHandler.fetchCreditNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForCreditNotifications());
        }
        if (notificationsHandler.fetchInstantNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForInstantNotifications());
        }
        if (notificationsHandler.fetchDebitNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForDebitNotifications());
        }
        if (notificationsHandler.fetchCallbackNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForCallbackNotifications());
        }
        if (notificationsHandler.fetchForeignNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForForeignNotifications());
        }
        if (!notificationsOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.SEPANOTIFICATIONS, notificationsOrderTypes));
        }
        final Set<String> bkaOrderTypes = new HashSet<>();
        if (cmBank.isBkaFetchActivated()) {
            bkaOrderTypes.add(cmBank.getBkaFetchType());
        }
        if (!bkaOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.BKA, bkaOrderTypes));
        }
        final Set<String> bkiOrderTypes = new HashSet<>();
        if (cmBank.isBkiFetchActivated()) {
            bkiOrderTypes.add(cmBank.getBkiFetchType());
        }
        if (!bkiOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.BKI, bkiOrderTypes));
        }

        return toReturn;
    }

    /**
     * Creates a default scheduler of type {@code schedulerTypeId} with the given frequency.
     *
     * @param operator        The user instructing the scheduler creation
     * @param bankUser        The bank user to use for scheduling.
     * @param schedulerTypeId ID of the scheduler type (e.g. statements, advices, bka, ...)
     * @param frequencyType   The frequency of the schedule.
     */
    private void createDefaultSchedulerForSchedulerTypeId(final User operator, final BankUser bankUser, final String schedulerTypeId, final String frequencyType) {
        // Both the type id and the frequency name come from the submitted form. Either one being
        // unknown aborts with a RuntimeException before anything is saved, and
        // createMissingSchedules catches it per entry.
        SchedulerType type = SchedulerType.getById(schedulerTypeId);
        if (type == null) {
            throw new RuntimeException("Unknown scheduler type id '" + schedulerTypeId + "'!");
        }
        CreateMissingSchedulesForm.Frequency frequency;
        try {
            frequency = CreateMissingSchedulesForm.Frequency.valueOf(frequencyType);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Unknown scheduler frequency type '" + frequencyType + "'!", e);
        }

        final Scheduler scheduler = new Scheduler();
        scheduler.setBank(bankUser.getBank());
        scheduler.setLoginUser(bankUser.getUser());
        // Stores the pre-scheduler class name as orderOrFileType. This is the value
        // schedulerOfTypeExists matches on and getByClassname maps back to the type.
        scheduler.setOrderOrFileType(type.getClassName());
        // Random minute within the hour so that default schedules do not all start at the same time
        final int randomMin = (int) (Math.random() * MAX_RANDOM_MINUTE);
        // Pads to two digits for storage, e.g. 7 becomes "07".
        final String randomMinForDB = String.format("%02d", randomMin);
        // The three frequencies differ in hour range, day selection and interval. The default
        // branch leaves the schedule fields unset and still saves the scheduler.
        switch (frequency) {
            case FREQUENCY_HOURLY:
                scheduler.setYear("-");
                scheduler.setDays("2-6"); // range Mon - Fri only
                scheduler.setHour("6-17"); // range 6 AM - 5 PM
                scheduler.setMinute(randomMinForDB);
                // With an hour range of 6-17 and the HOURLY interval, the schedule runs once in
                // each of those hours at the random minute.
                scheduler.setInterval(Scheduler.Interval.HOURLY);
                break;
            case FREQUENCY_DAILY:
                scheduler.setYear("-");
                scheduler.setDays("2-6"); // range Mon - Fri only
                scheduler.setHour("6"); // 6 AM
                scheduler.setMinute(randomMinForDB);
                scheduler.setInterval(Scheduler.Interval.NONE);
                break;
            case FREQUENCY_MONTHLY:
                scheduler.setYear("-");
                scheduler.setMonth("0-11");
                scheduler.setDays("1"); // Only on first day of the month
                scheduler.setHour("6"); // 6 AM
                scheduler.setMinute(randomMinForDB);
                scheduler.setInterval(Scheduler.Interval.NONE);
                break;

            default:
                break;
        }

        // Saving comes first so the scheduler has its database identity before it is logged and
        // handed to the cluster scheduler.
        scheduler.save();
        BLLoggerPlay.info("Created the default '" + schedulerTypeId + "' fetch schedule for bank user '" + bankUser.getDefaultUser() + "' and bank id " + bankUser.getBank().getBankId() + ".");
        new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerCreated(operator, scheduler);
        // Called directly rather than through checkScheduler, so no EBICS worker check and no
        // permission warnings happen for default schedules.
        clusterFetchScheduler.updateScheduler(scheduler);
    }

    /**
     * Book keeping class for missing schedules.
     * <p>
     * The main attribute represents the concrete scheduler type (e.g.: BkaPreScheduler, ...)
     * to be used for the given bank user to fetch the order or file types contained in orderOrFileTypes.
     */
    public static class MissingSchedulerDetails {
        /**
         * The bank user the schedule would be assigned to; for a bank with several bank users,
         * this is the first one that qualified in getMissingSchedules.
         */
        private final BankUser bankUser;
        private final SchedulerType schedulerType;
        /**
         * Used both in the existence query and in the fetch-permission filter, and shown on the
         * page joined with ", ".
         */
        private final Collection<String> orderOrFileTypes;

        public MissingSchedulerDetails(final BankUser bankUser, final SchedulerType schedulerType, final Collection<String> orderOrFileTypes) {
            this.bankUser = bankUser;
            this.schedulerType = schedulerType;
            this.orderOrFileTypes = orderOrFileTypes;
        }

        public BankUser getBankUser() {
            return bankUser;
        }

        public SchedulerType getSchedulerType() {
            return schedulerType;
        }

        public Collection<String> getOrderOrFileTypes() {
            return orderOrFileTypes;
        }

        public String getOrderOrFileTypesAsString() {
            return String.join(", ", orderOrFileTypes);
        }
    }

    /**
     * Creates a new FetchSchedule using Dependency Injection along with the provided {@link FormFactory} and {@link MessagesApi}.
     *
     * @param formFactory Factory instance to create server-side form bindings.
     * @param messagesApi Service instance to retrieve messages from resources.
     */
    @Inject
    public FetchSchedule(final FormFactory formFactory, final MessagesApi messagesApi, final ClassLoaderExecutionContext executionContext, final WSClient wsClient) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
        // Each controller instance gets its own ClusterFetchScheduler, built over the injected web
        // service client.
        this.clusterFetchScheduler = new ClusterFetchScheduler(wsClient);
    }

    /**
     * Returns a Query for the fetch schedules with the given sorting and filter options.
     */
    private Query<Scheduler> fetchScheduleQuery(final User user, final SortingHandler sort, final FetchScheduleFilter filter) {
        // The tenant restriction comes from the per-user sorting state that index_tenant writes.
        final Tenant tenant = sort.getTenant();
        final Query<Scheduler> query;
        // Visibility differs by role. Admins see every schedule. Tenant admins see schedules of
        // banks where they are a bank user or whose tenant they manage. Everyone else sees
        // schedules of their own banks.
        if (user.isAdmin()) {
            query = Scheduler.queryAll();
        } else if (user.isTenantAdmin()) {
            Expression ex = Expr.in("bank.users.user", new Object[] {user});
            Expression ex2 = Expr.eq("bank.tenant.managingUsers", user);
            query = DB.find(Scheduler.class).where().or(ex, ex2).query();
        } else {
            query = Scheduler.findForBanksOfUser(user);
        }
        if (tenant != null) {
            // Calling where() again adds this condition to the same query with AND, so the tenant
            // restriction narrows whichever role-based query was built above.
            query.where().eq("bank.tenant", tenant);
        }
        // The stored filter is applied only while it is both active and non-empty; index_filter
        // maintains the active flag.
        if (filter.isScheduleActive() && !filter.isEmpty()) {
            query.where(filter.getExpression());
        }

        return query;
    }

    /**
     * Maps a table column index to an order-by clause. Column 2 and any index not listed return
     * null, so no database order is added. Column 5 (next fetch) never reaches this method,
     * because internalIndex sorts it in memory. For example, column 4 ascending on PostgreSQL
     * gives "lastFetch asc NULLS FIRST".
     */
    private String getSortingString(final int sortCol, final boolean asc) {
        String sortString;
        switch (sortCol) {
            case 0:
                if (asc) {
                    sortString = "bank.displayName asc, orderOrFileType asc";
                } else {
                    sortString = "bank.displayName desc, orderOrFileType desc";
                }
                break;
            case 1:
                if (asc) {
                    sortString = "interval asc";
                } else {
                    sortString = "interval desc";
                }
                break;
            case 2:
                sortString = null;
                break;
            case 3:
                if (asc) {
                    sortString = "loginUser.name asc";
                } else {
                    sortString = "loginUser.name desc";
                }
                break;
            case 4:
                if (asc) {
                    sortString = "lastFetch asc";
                } else {
                    sortString = "lastFetch desc";
                }
                // On PostgreSQL, schedules that were never fetched (null lastFetch) come first in
                // ascending order and last in descending order; other databases keep their default
                // null ordering.
                if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                    sortString += (asc ? " NULLS FIRST" : " NULLS LAST");
                }
                break;
            case 6:
                if (asc) {
                    sortString = "bank.customerId asc";
                } else {
                    sortString = "bank.customerId desc";
                }
                break;
            case 7:
                if (asc) {
                    sortString = "bank.tenant.name asc";
                } else {
                    sortString = "bank.tenant.name desc";
                }
                break;
            default:
                sortString = null;
                break;
        }
        return sortString;
    }

    /**
     * Shared by index and by index_filter's error path. The filterForm passed in carries either
     * the saved filter or the invalid submission with its errors.
     */
    private Result internalIndex(final Http.Request request, final User user,
                                 final Form<FetchScheduleFilterForm> filterForm, final FetchScheduleFilter filter) {
        final Messages messages = messagesApi.preferred(request);
        final SortingHandler sort = new SortingHandler(user, Sorting.Table.SCHEDULER);
        final Query<Scheduler> query = fetchScheduleQuery(user, sort, filter);
        // The sorting handler is applied to the query before the branch on the sort column, so
        // both branches work on the same adjusted query.
        sort.computeForQuery(query);
        final Tenant tenant = sort.getTenant();
        final List<Scheduler> list;
        final Map<Scheduler, Date> nextScheduleMap;

        // The next fetch date is not stored in the database. So this branch loads every matching
        // schedule, computes the dates through the cluster scheduler, and sorts and pages in
        // memory.
        if (sort.getSortingColumn() == 5) {
            // Dynamic sort by next fetch date
            final List<Scheduler> tmp = query.findList();
            nextScheduleMap = clusterFetchScheduler.buildNextScheduleMap(tmp);
            list = sortByNextFetch(tmp, nextScheduleMap, sort.isSortingAscending(), sort.getPageNumber(), sort.getPageSize());
        } else {
            final String sortString = getSortingString(sort.getSortingColumn(), sort.isSortingAscending());
            if (sortString != null) {
                query.order(sortString);
            }
            try {
                list = query.findList();
            } catch (PersistenceException e) {
                // A failing database query on the sorted path returns the shared overview-failure
                // result for this table, instead of propagating the exception.
                return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.SCHEDULER, routes.FetchSchedule.index());
            }
            nextScheduleMap = clusterFetchScheduler.buildNextScheduleMap(list);
        }
        FetchScheduler.QueueStatistics queueStatistics = null;
        // Queue statistics are fetched only for admins; for everyone else the view receives null.
        if (user.isAdmin()) {
            queueStatistics = clusterFetchScheduler.getFetchSchedulerQueueStatistics();
        }

        return ok(fetchschedule.render(list, nextScheduleMap, sort, tenant, filterForm, filter, queueStatistics, request, messagesApi.preferred(request)));
    }

    public Result index(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // The filter is loaded per user and shown in the filter form with its saved values.
        final FetchScheduleFilter filter = FetchScheduleFilter.getFilter(user);
        final Form<FetchScheduleFilterForm> filterForm = formFactory.form(FetchScheduleFilterForm.class).fill(new FetchScheduleFilterForm(filter));
        return internalIndex(request, user, filterForm, filter);
    }

    /**
     * Sort the given list by the next fetch time computed for each {@link Scheduler}.
     */
    private List<Scheduler> sortByNextFetch(final List<Scheduler> list, final Map<Scheduler, Date> map, final boolean asc, final int page, final int pageSize) {
        // Schedules without a computed next fetch date are compared as epoch zero. They therefore
        // come first when ascending and last when descending.
        final Comparator<Scheduler> comp = Comparator.comparing(scheduler -> {
            Date d = map.get(scheduler);
            return Objects.requireNonNullElseGet(d, () -> new Date(0));
        });
        if (asc) {
            list.sort(comp);
        } else {
            list.sort(comp.reversed());
        }
        // The next fetch date is not stored in the database, so paging is done in memory.
        if (list.size() > pageSize) {
            // The page number is zero-based. Example: 25 schedules, page 2, page size 10 gives
            // start index 20 and the sublist 20 to 25, so five entries. A list that fits in one
            // page is returned whole, whatever the page number.
            final int startIndex = page * pageSize;
            return list.subList(startIndex, Math.min(startIndex + pageSize, list.size()));
        }
        return list;
    }

    public Result indexSort(final Http.Request request, final int sort, final boolean asc) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the new sort column and direction for this user, then redirects, so index
        // rebuilds the listing from the stored state.
        new SortingHandler(user, Sorting.Table.SCHEDULER).updateSort(sort, asc);
        return redirect(routes.FetchSchedule.index());
    }

    public Result index_tenant(final Http.Request request, final int tenantId) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the tenant restriction for this user; fetchScheduleQuery and internalIndex read
        // it back through the sorting handler.
        SortingHandler.setTenant(user, tenantId);
        return redirect(routes.FetchSchedule.index());
    }

    public Result indexPageSize(final Http.Request request, final int page, final int pageSize) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the page and page size, which sortByNextFetch uses for in-memory paging on the
        // next-fetch column.
        new SortingHandler(user, Sorting.Table.SCHEDULER).updatePage(page, pageSize);
        return redirect(routes.FetchSchedule.index());
    }

    /**
     * Presents the 'New Scheduler' form.
     *
     * @return The new fetch schedule view with a form filled with the user's defaults.
     */
    public Result newSchedulerForm(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SchedulerForm schedulerForm = new SchedulerForm();
        // Pre-fills the new form with values derived from the logged-in user.
        schedulerForm.loadDefaults(user);

        return ok(newfetchschedule.render(formFactory.form(SchedulerForm.class).fill(schedulerForm), request, messagesApi.preferred(request)));
    }

    /**
     * Creates a new scheduler, if there are no errors in the form.
     *
     * @return The fetch schedule.
     */
    public Result newScheduler(final Http.Request request) {
        final Messages messages = messagesApi.preferred(request);
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));

        final Scheduler scheduler = new Scheduler();
        // The form's own validate runs only when binding succeeded. It writes the submitted values
        // into the new scheduler and returns the form, with any additional errors.
        Form<SchedulerForm> form = formFactory.form(SchedulerForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form, scheduler, messages);
        }

        if (form.hasErrors()) {
            return ok(newfetchschedule.render(form, request, messages));
        } else {
            // Saved first, so checkScheduler can push the persisted scheduler to the cluster. The
            // success flash is added only if the check produced no error, but permission warnings
            // from the check are kept alongside it.
            scheduler.save();
            new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerCreated(operator, scheduler);
            Map<String, String> flashMap = new HashMap<>();
            checkScheduler(scheduler, flashMap, messages, operator);
            if (!Utils.hasErrorFlash(flashMap)) {
                flashMap.put("success", messages.at("fetchschedule.created"));
            }
            return redirect(routes.FetchSchedule.index()).flashing(flashMap);
        }
    }

    /**
     * Display the 'Edit Scheduler' form of an existing Scheduler.
     *
     * @param schedulerId Id of the scheduler to edit
     * @return The edit view with a form filled with the scheduler's values.
     */
    public Result edit(final Http.Request request, final int schedulerId) {
        // Opens the edit page in read mode; editMode opens the same page with the edit flag set.
        return editFetchSchedule(request, schedulerId, false);
    }

    public Result editMode(final Http.Request request, final int schedulerId) {
        return editFetchSchedule(request, schedulerId, true);
    }

    /**
     * A missing schedule and a missing permission both redirect to the overview with a warning, so
     * no form is shown for schedules the user cannot edit.
     */
    public Result editFetchSchedule(final Http.Request request, final int schedulerId, final boolean inEditMode) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));

        final Scheduler scheduler = Scheduler.findById(schedulerId);

        if (scheduler == null) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.notfound"));
        }
        if (!scheduler.canBeEditedBy(user)) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.nopermission"));
        }

        return ok(editfetchschedule.render(
                formFactory.form(SchedulerForm.class).fill(new SchedulerForm(user, scheduler)),
                schedulerId,
                inEditMode,
                request,
                messages
        ));
    }

    /**
     * Updates the scheduler with id value in the given post request.
     *
     * @param id The id of the scheduler to edit
     * @return The fetch schedule.
     */
    public Result update(final Http.Request request, final int id) {
        final Messages messages = messagesApi.preferred(request);
        new AdminLogger(BLLoggerAdmin.getLogger());
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));

        // A missing schedule here produces an error flash, whereas the edit page shows a warning
        // for the same case.
        final Scheduler scheduler = DB.find(Scheduler.class, id);

        if (scheduler == null) {
            return redirect(routes.FetchSchedule.index()).flashing("error", messages.at("fetchschedule.notfound"));
        }
        if (!scheduler.canBeEditedBy(operator)) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.nopermission"));
        }

        // Captured before validate copies the form values into the scheduler, so a change of bank
        // user can be detected after saving.
        final BankUser oldBankUser = scheduler.getBankUser();

        Form<SchedulerForm> form = formFactory.form(SchedulerForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form, scheduler, messages);
        }

        if (form.hasErrors()) {
            return ok(editfetchschedule.render(form, id, true, request, messages));
        } else {
            // As in newScheduler, the save happens before checkScheduler pushes the change to the
            // cluster; form errors leave the stored scheduler unchanged.
            scheduler.save();
            Map<String, String> flashMap = new HashMap<>();
            checkScheduler(scheduler, flashMap, messages, operator);
            if (!Utils.hasErrorFlash(flashMap)) {
                Utils.addToFlash(flashMap, "success", messages.at("fetchschedule.updated"));

                // Log change of bank user if necessary
                final BankUser newBankUser = scheduler.getBankUser();
                // Objects.equals handles a missing bank user on either side, so assigning or
                // unassigning a bank user is also logged.
                final boolean bankUserChanged = !Objects.equals(oldBankUser, newBankUser);
                if (bankUserChanged) {
                    new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerChangedBankUser(operator, scheduler,
                            oldBankUser == null ? null : oldBankUser.getUser(),
                            newBankUser == null ? null : newBankUser.getUser());
                }
            }
            // After a successful update, the user returns to the same schedule's edit page rather
            // than the overview.
            return redirect(routes.FetchSchedule.edit(id)).flashing(flashMap);
        }
    }

    /**
     * Deletes the selected scheduler(s) for the current user from the list.
     *
     * @return The fetch schedule view.
     */
    public Result delete(final Http.Request request) {
        return deleteSchedules(request, null);
    }

    /**
     * Deletes the selected scheduler for the current user.
     *
     * @return The fetch schedule view.
     */
    public Result deleteSchedule(final Http.Request request, final Integer id) {
        return deleteSchedules(request, id);
    }

    /**
     * Takes a single id from the route, or otherwise a selection string from a text form field,
     * parsed by GeneralUtils.getSelectionIds. Ids with no scheduler are silently skipped and count
     * as neither success nor failure. Each permitted schedule is logged as deleted before the
     * batch removal.
     */
    public Result deleteSchedules(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final String idsString;
        if (id != null) {
            idsString = id.toString();
        } else {
            Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            idsString = form.get().text;
        }
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        int countSuccess = 0;
        int countFailed = 0;
        final List<Scheduler> idsToRemove = new ArrayList<>();
        final AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
        for (final int i : GeneralUtils.getSelectionIds(idsString)) {
            final Scheduler scheduler = Scheduler.findById(i);
            if (scheduler != null) {
                if (scheduler.canBeEditedBy(user)) {
                    idsToRemove.add(scheduler);
                    logger.logSchedulerDeleted(user, scheduler);
                    countSuccess++;
                } else {
                    // The user has no permission to delete the given scheduler
                    countFailed++;
                }
            }
        }
        if (!idsToRemove.isEmpty()) {
            // Removal of all permitted schedules goes through the cluster scheduler in one call,
            // and only when at least one was permitted.
            clusterFetchScheduler.remove(idsToRemove);
        }
        final Map<String, String> flashMap = new HashMap<>();
        if (countSuccess > 0) {
            flashMap.put("success", messages.at("fetchschedule.success.deleted", countSuccess));
        }
        if (countFailed > 0) {
            flashMap.put("warning", messages.at("fetchschedule.error.cannotDelete", countFailed));
        }

        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    /**
     * Executes all selected schedulers visible to the current user immediately.
     */
    public CompletionStage<Result> fetch(final Http.Request request) {
        return fetchSchedules(request, null);
    }

    /**
     * Executes the selected scheduler visible to the current user immediately.
     */
    public CompletionStage<Result> fetchSchedule(final Http.Request request, final Integer id) {
        return fetchSchedules(request, id);
    }

    /**
     * The form is bound on the request thread; the lookups and the run happen in the future on the
     * injected execution context. Unlike deletion, ids with no scheduler count as failures here.
     * Running requires only visibility, not edit permission.
     */
    public CompletionStage<Result> fetchSchedules(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));

        final String idsString;
        if (id != null) {
            idsString = id.toString();
        } else {
            Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            idsString = form.get().text;
        }
        return CompletableFuture.supplyAsync(() -> {
            final List<Integer> idsToRun = new ArrayList<>();
            int countFailed = 0;
            for (final int i : GeneralUtils.getSelectionIds(idsString)) {
                final Scheduler scheduler = Scheduler.findById(i);
                if (scheduler != null && scheduler.isVisibleFor(user)) {
                    idsToRun.add(i);
                } else {
                    // The scheduler does not exist or the user has no permission to run it
                    countFailed++;
                }
            }

            // The flash map comes from fetchNow, so its result messages are kept and the warning
            // for rejected ids is added to them.
            final Map<String, String> flashMap = clusterFetchScheduler.fetchNow(idsToRun, messages);

            if (countFailed > 0) {
                Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.error.cannotRun", countFailed));
            }

            // A single-id run started from the edit page returns there; a bulk run returns to the
            // overview.
            if (id != null) {
                return redirect(routes.FetchSchedule.edit(id)).flashing(flashMap);
            } else {
                return redirect(routes.FetchSchedule.index()).flashing(flashMap);
            }
        }, executionContext.current());
    }

    /**
     * Reschedules the selected scheduler if the current user may edit it.
     */
    public Result reschedule(final Http.Request request, final int schedulerId) {
        final Messages messages = messagesApi.preferred(request);
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));

        final Scheduler scheduler = Scheduler.findById(schedulerId);

        if (scheduler == null) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.notfound"));
        }
        if (!scheduler.canBeEditedBy(operator)) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.nopermission"));
        }

        Map<String, String> flashMap = new HashMap<>();
        // When no active bank user can be assigned, an error is flashed and checkScheduler is not
        // called, so nothing is pushed to the cluster.
        if (FetchScheduler.assignActiveBankUser(scheduler) == null) {
            flashMap.put("error", messages.at("fetchschedule.fetchfailed",
                    messages.at("fetchschedule.warning.notFetched.noUser")));
        } else {
            checkScheduler(scheduler, flashMap, messages, operator);
            if (!Utils.hasErrorFlash(flashMap)) {
                flashMap.put("success", messages.at("fetchschedule.rescheduled"));
            }
        }

        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    /**
     * Previews an export directory pattern by substituting it against an example for one of two
     * order types: "free" picks the first, and any other type picks the second. Missing input
     * returns the plain text "noPattern", and any exception during substitution returns
     * "incorrectPattern".
     */
    public Result getExampleExportDir(final String pattern, final String type) {
        if (pattern == null || pattern.isEmpty() || type == null || type.isEmpty()) {
            return badRequest("noPattern");
        }
        try {
            final String orderType = "free".equals(type) ? "HPD" : "HVZ";
            return ok(FileExportPostProcessing.getExample(orderType).substitute(pattern));
        } catch (Exception e) {
            // the pattern could not be substituted
            return badRequest("incorrectPattern");
        }
    }

    /**
     * With active true, the filter form is validated into the stored filter, and the filter is
     * switched on only if it holds criteria. With active false, the filter is switched off but its
     * criteria are kept.
     */
    public Result index_filter(final Http.Request request, final boolean active) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final FetchScheduleFilter fetchFilter = FetchScheduleFilter.getFilter(user);

        if (active) {
            Form<FetchScheduleFilterForm> form = formFactory.form(FetchScheduleFilterForm.class).bindFromRequest(request);
            if (!form.hasErrors()) {
                form = form.get().validate(form, fetchFilter);
            }
            if (form.hasErrors()) {
                // On validation errors the filter is deactivated only for this render. The page is
                // shown with the erroneous form, and nothing is saved.
                fetchFilter.setScheduleActive(false);
                return internalIndex(request, user, form, fetchFilter);
            } else {
                fetchFilter.setScheduleActive(!fetchFilter.isEmpty());
            }
        } else {
            fetchFilter.setScheduleActive(false);
        }
        // Saved only on the valid and the switch-off paths, then redirected so index reloads it.
        fetchFilter.save();

        return redirect(routes.FetchSchedule.index());
    }

    public Result resetSchedulers(final Http.Request request) {
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));
        if (!operator.isAdmin()) {
            // Only admins may reset; everyone else is sent back with a permission warning and
            // nothing happens.
            return redirect(routes.FetchSchedule.index()).flashing("warning", BankingApiMessages.getString(
                    messagesApi.preferred(request).lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        Map<String, String> flashMap = new HashMap<>(1);
        try {
            // The reset can be interrupted. That case is logged and reported as an error flash
            // instead of failing the request.
            FetchScheduler.reset();
            flashMap.put("success", messagesApi.preferred(request).at("fetchschedule.reset.done"));
        } catch (InterruptedException e) {
            BLLoggerPlay.error("Failed to reset schedulers!", e);
            flashMap.put("error", messagesApi.preferred(request).at("fetchschedule.reset.error"));
        }

        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    public Result adjustAssignedUsers(final Http.Request request, final Integer tenantId) {
        final Messages messages = messagesApi.preferred(request);
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));

        // Prepare a flash map in case of an error, success or other information
        final Map<String, String> flashMap = new HashMap<>();

        if (operator.isAdminOrTenantAdmin()) {
            try {
                // Any exception from the adjustment is logged and shown as one error flash; a
                // result of zero changes is shown as info rather than success.
                final int nChanged = adjustUsers(operator, tenantId);
                final String flashKey = (nChanged == 0) ? "info" : "success";
                flashMap.put(flashKey, messages.at("fetchschedule.adjustUsers.done.success", nChanged));

            } catch (Exception e) {
                BLLoggerPlay.error("Failed to adjust assigned users for schedulers!", e);
                flashMap.put("error", messages.at("fetchschedule.adjustUsers.done.error"));
            }
        } else {
            flashMap.put("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }

        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    /**
     * Checks all schedulers of the given tenant or all tenants managed by the admin or tenant admin user
     * and checks if the assigned bank user of the scheduler is still ready and can be used to fetch documents from the bank.
     * If this is not or no longer the case, we try to assign an alternative bank user to the scheduler.
     * If no proper bank user could be found, the assigned user is simply set to "null".
     *
     * @param tenantId Optional tenant id. If set to {@code null}, we check all subordinate tenants.
     * @return The number of adjustments of the assigned users of schedulers.
     */
    private int adjustUsers(final User adminUser, final Integer tenantId) {
        final List<Scheduler> schedulersToCheck;
        if (tenantId == null) {
            if (adminUser.isAdmin()) {
                // Check / adjust ALL fetch schedules
                schedulersToCheck = Scheduler.findAll();
            } else {
                // Tenant admin: check all schedulers belonging to bank users of the tenants the given user (tenant admin) can manage
                schedulersToCheck = Scheduler.findForManagedTenants(adminUser).findList();
            }
        } else {
            // A tenant that does not exist or is not manageable by this user results in zero
            // adjustments.
            final Tenant tenant = Tenant.findById(tenantId, adminUser, true);
            if (tenant == null) {
                return 0;
            }
            //noinspection JpaQlInspection
            schedulersToCheck = DB.find(Scheduler.class).where().eq("bank.tenant", tenant).findList();
        }
        final List<Scheduler> schedulersToAdjust = new ArrayList<>();
        for (final Scheduler scheduler : schedulersToCheck) {
            final User assigneduser = scheduler.getLoginUser();
            // Schedules without an assigned user are skipped, so they neither count nor get
            // reassigned here.
            if (assigneduser == null) {
                continue;
            }
            final BankSettings bank = scheduler.getBank();
            final BankUser bankUser = BankUser.findBankUser(bank, assigneduser);
            if (bankUser == null) {
                schedulersToAdjust.add(scheduler);
            } else if (bankUser.isDeactivated()) {
                schedulersToAdjust.add(scheduler);
            } else {
                try {
                    // Refreshes the bank user's HTD data and blocks on the future, so the
                    // readiness and permission checks below see current bank data. Any failure is
                    // ignored, and those checks then use whatever data is stored.
                    final Future<Boolean> future = Banks.updateHTD(bankUser, null);
                    future.get();
                } catch (Exception e) { // NOSONAR
                    // Ignore
                }
                // A schedule is adjusted when its bank user is not ready, or when the bank user
                // lacks fetch permission for every one of the schedule's order types.
                if (!BankUtils.isReady(bankUser)) {
                    schedulersToAdjust.add(scheduler);
                } else if (FetchScheduler.getOrderTypes(scheduler).stream().noneMatch(t -> Util.hasFetchPermission(bankUser, t))) {
                    // Order/file types of the schedule are no longer supported by the bank user
                    schedulersToAdjust.add(scheduler);
                }
            }
        }
        // Clearing and saving the login user before reassigning means a schedule stays unassigned
        // when no suitable bank user exists. The returned count includes such schedules, not only
        // successful reassignments.
        for (final Scheduler toAdjust : schedulersToAdjust) {
            toAdjust.setLoginUser(null);
            toAdjust.save();
            FetchScheduler.assignActiveBankUser(toAdjust);
        }
        return schedulersToAdjust.size();
    }

    /**
     * First creates the EBICS worker for the assigned bank user, so key or connection problems
     * surface, then pushes the scheduler to the cluster. Either failure adds an HTML error flash
     * and returns early, which also skips the permission warnings below. This method leaves the
     * already saved scheduler in the database.
     */
    private void checkScheduler(final Scheduler scheduler, final Map<String, String> flashMap, final Messages messages, final User operator) {
        try {
            if (scheduler.getBankUser() != null) {
                EbicsUtil.getEbicsWorker(scheduler.getBankUser());
            }
            clusterFetchScheduler.updateScheduler(scheduler);
        } catch (IOException | GeneralSecurityException e) {
            flashMap.put("HTMLerror", messages.at("fetchschedule.fetchfailed", Utils.getLocalizedMessage(e, messages)));
            BLLoggerPlay.error("Failed to create new fetch schedule entry.", e);
            return;
        }

        if (scheduler.getLoginUser() != null) {
            // Check if the assigned bank user can really fetch the order types of the scheduler.
            // If the currently logged in user is not the assigned user, the warning names the assigned user.
            final boolean scheduleIsAssignedToLoggedInUser = operator.equals(scheduler.getLoginUser());
            final List<String> orderTypesWithPermission = new ArrayList<>();
            final List<String> orderTypesWithNoPermission = new ArrayList<>();
            // Splits the schedule's order types by fetch permission. A warning appears only when
            // at least one type lacks permission; the message key depends on whether all types
            // lack it. Example: types A, B, C with permission only for B, assigned to the
            // operator, gives the ".some" message with 2, "A, C", 1, "B".
            for (String orderOrFileType : FetchScheduler.getOrderTypes(scheduler)) {
                if (Util.hasFetchPermission(scheduler.getBankUser(), orderOrFileType)) {
                    orderTypesWithPermission.add(orderOrFileType);
                } else {
                    orderTypesWithNoPermission.add(orderOrFileType);
                }
            }
            if (!orderTypesWithNoPermission.isEmpty()) {
                if (scheduleIsAssignedToLoggedInUser) {
                    if (orderTypesWithPermission.isEmpty()) {
                        Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.noOrderTypePermission.all",
                                orderTypesWithNoPermission.size(),
                                String.join(", ", orderTypesWithNoPermission)));
                    } else {
                        Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.noOrderTypePermission.some",
                                orderTypesWithNoPermission.size(),
                                String.join(", ", orderTypesWithNoPermission),
                                orderTypesWithPermission.size(),
                                String.join(", ", orderTypesWithPermission)));
                    }
                } else {
                    if (orderTypesWithPermission.isEmpty()) {
                        Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.noOrderTypePermissionForUser.all",
                                orderTypesWithNoPermission.size(),
                                String.join(", ", orderTypesWithNoPermission),
                                scheduler.getLoginUser().getName()));
                    } else {
                        Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.noOrderTypePermissionForUser.some",
                                orderTypesWithNoPermission.size(),
                                String.join(", ", orderTypesWithNoPermission),
                                orderTypesWithPermission.size(),
                                String.join(", ", orderTypesWithPermission),
                                scheduler.getLoginUser().getName()));
                    }
                }
            }
        }
    }

    /**
     * Shows the page that allows the user to create the set of default schedules for the currently logged in bank user for the missing documents types.
     *
     * @param request The current request to be processed.
     * @return The view to select the missing schedulers.
     */
    public Result createMissingSchedulesPage(final Http.Request request, final String bankIds, final Integer tenantId) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // An empty or missing bankIds parameter gives an empty list, which selects the tenant-wide
        // lookup for admins and tenant admins.
        final List<Integer> bankIdList = GeneralUtils.getSelectionIds(bankIds);
        final String referer = Utils.getHeaderValue(request, "referer");

        try {
            final Map<BankSettings, List<MissingSchedulerDetails>> missingSchedulerTypesPerBank;
            // The tenant-wide lookup is used only for admins and tenant admins without explicit
            // banks. Every other case filters by the current user as well, so explicit banks still
            // only yield that user's bank users.
            if (user.isAdminOrTenantAdmin() && bankIdList.isEmpty()) {
                missingSchedulerTypesPerBank = getMissingSchedulesForAdminOrTenantAdmin(user, tenantId);
            } else {
                // Create missing schedulers for the given banks only
                missingSchedulerTypesPerBank = getMissingSchedules(user, bankIdList, tenantId);
            }
            // Nothing missing leads straight back to the overview with an info message, naming the
            // tenant or, if it cannot be found, its id.
            if (missingSchedulerTypesPerBank.isEmpty()) {
                if (tenantId != null) {
                    final Tenant tenant = Tenant.findById(tenantId);
                    final String tenantName = (tenant == null) ? tenantId.toString() : tenant.getName();
                    return redirect(routes.FetchSchedule.index()).flashing("info", messages.at("fetchschedule.createMissing.noneMissingForTenant", user.getName(), tenantName));
                } else {
                    return redirect(routes.FetchSchedule.index()).flashing("info", messages.at("fetchschedule.createMissing.noneMissing", user.getName()));
                }
            }
            // Every missing entry is pre-selected with its type's default frequency, under a key
            // of the form bankId_typeId. For example, bank 12 with statements gives
            // "12_statements", the same key createMissingSchedules reads back.
            CreateMissingSchedulesForm f = new CreateMissingSchedulesForm();
            for (Map.Entry<BankSettings, List<MissingSchedulerDetails>> missingSchedulerEntry : missingSchedulerTypesPerBank.entrySet()) {
                for (MissingSchedulerDetails missingScheduler : missingSchedulerEntry.getValue()) {
                    BankSettings bank = missingSchedulerEntry.getKey();
                    SchedulerType schedulerType = missingScheduler.getSchedulerType();
                    CreateMissingSchedulesForm.Frequency frequencyType = CreateMissingSchedulesForm.getDefaultFrequencyForSchedulerType(schedulerType);
                    CreateMissingSchedulesForm.ScheduleParameters params = new CreateMissingSchedulesForm.ScheduleParameters(true, frequencyType.name());
                    f.selectedSchedules.put(bank.getBankId() + "_" + schedulerType.getId(), params);
                }
            }
            Form<CreateMissingSchedulesForm> form = formFactory.form(CreateMissingSchedulesForm.class).fill(f);

            Call redirectTo;
            // When the page was opened from the bank overview, its cancel or return target is the
            // bank overview instead of the schedule overview.
            if (referer != null && referer.contains("/banks")) {
                redirectTo = routes.Banks.index();
            } else {
                redirectTo = routes.FetchSchedule.index();
            }
            return ok(createMissingSchedules.render(missingSchedulerTypesPerBank, form, redirectTo, request, messagesApi.preferred(request)));
        } catch (final Exception e) {
            BLLoggerPlay.error("Failed to load the page for the creation of missing schedulers!", e);
            return redirect(routes.FetchSchedule.index()).flashing("HTMLerror", messages.at("fetchschedule.createMissing.error", Utils.getLocalizedMessage(e, messages)));
        }
    }

    /**
     * Creates the selected missing schedules (if any) for the currently logged in bank user.
     *
     * @param request The current request to be processed.
     * @return A redirect to the fetch schedule overview.
     */
    public CompletionStage<Result> createMissingSchedules(final Http.Request request) {
        // Bound on the request thread before the asynchronous part starts.
        final Form<CreateMissingSchedulesForm> form = formFactory.form(CreateMissingSchedulesForm.class).bindFromRequest(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);

        // The missing schedules are recomputed rather than taken from the form. So only entries
        // that are still missing and were selected get created, and a type created meanwhile
        // elsewhere is not created twice. Admins and tenant admins always use all their manageable
        // tenants here, regardless of the tenant shown on the selection page.
        return CompletableFuture.supplyAsync(() -> {
            try {
                final Map<BankSettings, List<MissingSchedulerDetails>> missingSchedulerTypesPerBank;
                if (user.isAdminOrTenantAdmin()) {
                    missingSchedulerTypesPerBank = getMissingSchedulesForAdminOrTenantAdmin(user, null);
                } else {
                    missingSchedulerTypesPerBank = getMissingSchedulesForUser(user);
                }

                int numberOfSchedulesCreated = 0;
                final Map<String, String> flashMap = new HashMap<>();
                for (Map.Entry<BankSettings, List<MissingSchedulerDetails>> missingSchedulerEntry : missingSchedulerTypesPerBank.entrySet()) {
                    for (MissingSchedulerDetails missingSchedulerDetails : missingSchedulerEntry.getValue()) {
                        final BankSettings bank = missingSchedulerEntry.getKey();
                        final BankUser bankUser = missingSchedulerDetails.getBankUser();
                        String fieldId = bank.getBankId() + "_" + missingSchedulerDetails.getSchedulerType().getId();
                        // Both the key must be present and its selected flag must be set; entries
                        // absent from the submission are not created.
                        boolean createScheduler = (form.get().selectedSchedules.containsKey(fieldId) && form.get().selectedSchedules.get(fieldId).selected);
                        if (createScheduler) {
                            try {
                                createDefaultSchedulerForSchedulerTypeId(user, bankUser,
                                        missingSchedulerDetails.getSchedulerType().getId(),
                                        form.get().selectedSchedules.get(fieldId).frequency);
                                numberOfSchedulesCreated++;
                            } catch (Exception e) {
                                // A failing entry adds its own HTML error flash and does not stop
                                // the remaining entries from being created.
                                Utils.addToFlash(flashMap, "HTMLerror", messages.at("fetchschedule.error.cannotCreate", Utils.getLocalizedMessage(e, messages)));
                            }
                        }
                    }
                }
                // The count message is always added: as info when nothing was created, or as
                // success otherwise, next to any per-entry errors.
                final String flashKey = (numberOfSchedulesCreated == 0) ? "info" : "success";
                Utils.addToFlash(flashMap, flashKey, messages.at("fetchschedule.created.multi", numberOfSchedulesCreated));
                return redirect(routes.FetchSchedule.index()).flashing(flashMap);
            } catch (final Exception e) {
                BLLoggerPlay.error("An error occurred while creating missing schedulers!", e);
                return redirect(routes.FetchSchedule.index()).flashing("HTMLerror", messages.at("fetchschedule.createMissing.error", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

}
