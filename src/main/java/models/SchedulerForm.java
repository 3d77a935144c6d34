/*
 * Backs the web form for creating and editing a fetch schedule, and translates between its flat
 * checkbox and number fields and the compact strings stored on a Scheduler. The editing
 * constructor or loadDefaults fills the form. Both call fillUserMap to build the bank choice per
 * tenant and the user choice per bank, and the constructor then decodes the scheduler's type,
 * parameter, day, month, interval, hour and minute strings. validate works the other way: it
 * checks each section, adds errors to the Play form and writes valid values back onto the
 * scheduler. The static helpers build the option lists for banks, users and month names.
 */
package models;

import controllers.FetchSchedule.SchedulerType;
import controllers.Setup;
import controllers.util.FileExportPostProcessing;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUser.UserState;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Scheduler.Interval;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.transfer.api.FreePreScheduler;
import de.businesslogics.ebics.client.BTFTranslator;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.immutable.Seq;

public final class SchedulerForm {

    public static final String NO_PATTERN = "noPattern";
    public static final String INCORRECT_PATTERN = "incorrectPattern";
    /**
     * Defaults for inputs that a stored schedule leaves unused: 06:00 for a once-a-day run, and
     * hours 6 to 17 with a 60-minute interval for a repeating run.
     */
    private static final int DAILY_HOURS_DEFAULT = 6;
    private static final int DAILY_MINS_DEFAULT = 0;
    private static final int START_HOURS_DEFAULT = 6;
    private static final int END_HOURS_DEFAULT = 17;
    private static final int INTERVAL_DEFAULT = 60;
    /**
     * Tenant whose bank is selected; validate reports error.required when it is null and uses it
     * as the key into bankId.
     */
    public Integer tenantId;
    /**
     * Selected bank id per tenant id, so each tenant's bank dropdown keeps its own choice; error
     * keys of the form bankId[tenantId] address these entries.
     */
    public Map<Integer, Integer> bankId;
    /**
     * Selected bank user id per bank id; a missing entry means no fixed login user, which validate
     * stores as a null login user.
     */
    public Map<Integer, Integer> user;
    @Constraints.Required
    public String schedulerType;
    /**
     * Order type entered for a FREE schedule; validate checks it against the bank's protocol
     * version.
     */
    public String orderType;

    /**
     * Admins get every bank of the tenant and others only the banks from getKeyBanksForTenant;
     * fillUserMap parses each tuple's first element as a numeric bank id.
     */
    public static Seq<Tuple2<String, String>> getSelectableBanks(User loggedInUser, Tenant tenant) {
        if (loggedInUser.isAdmin()) {
            return GeneralUtils.getAllBanksForTenant(loggedInUser.getName(), tenant, false);            
        } else {
            return GeneralUtils.getKeyBanksForTenant(loggedInUser.getName(), tenant, false);
        }        
    }
    
    
    /**
     * Same list as getSelectableUsers, but filtered by what the given operator may see in the
     * bank's tenant; the operator's own active bank user is kept even outside that tenant.
     */
    public static Seq<Tuple2<String, String>> getSelectableUsersForPossibleTenantAdmin(Messages messages, BankSettings bank, User tenantAdmin) {
        return getSelectableUsersCheckingTenantAdmin(messages, bank, tenantAdmin);
    }
    
    /**
     * A null operator keeps every active non-local bank user that belongs to the bank's tenant.
     */
    public static Seq<Tuple2<String, String>> getSelectableUsers(Messages messages, BankSettings bank) {
        return getSelectableUsersCheckingTenantAdmin(messages, bank, null);
    }

    /**
     * month is zero-based as in DateFormatSymbols, matching the 0 to 11 values that insertMonths
     * stores, so 0 gives the locale's first month name.
     */
    public static String getMonthName(int month, Locale loc) {
        return new DateFormatSymbols(loc).getMonths()[month];
    }

    /**
     * Return all available users for a bank in the specified tenant.
     */
    public static Seq<Tuple2<String, String>> getSelectableUsersCheckingTenantAdmin(Messages messages, BankSettings bank, User operator) {
        // The first option has an empty key and the automatic-assignment label, so the list is
        // never empty, even when bank is null.
        List<Tuple2<String, String>> toReturn = new ArrayList<>();
        toReturn.add(new Tuple2<>("", messages.at("fetchschedule.userAssignedAutomatically")));
        if (bank != null) {
            // Sorted by user name so the dropdown order does not depend on lookup order.
            List<BankUser> bankUsersSorted = BankUser.findActiveNonLocalBankUsersForBank(bank).stream()
                    .sorted(Comparator.comparing(b -> b.getUser().getName()))
                    .toList();
            for (BankUser bu : bankUsersSorted) {
                // A bank without a tenant shows all its users. Otherwise a user must belong to
                // that tenant and the operator must be absent, an admin or a manager of the
                // tenant, unless the user is the operator.
                Tenant tenant = bank.getTenant();
                if (tenant == null || ((bu.getUser().getTenants().contains(tenant) 
                            && (operator == null || operator.isAdmin() || operator.getManagedTenants().contains(tenant)))
                        || bu.getUser().equals(operator))) {
                    // Option key is the bank user id as text, which validate later looks up in the
                    // user map; the label comes from buildFetcherName.
                    toReturn.add(new Tuple2<>(bu.getId().toString(), buildFetcherName(bu)));
                }
            }
        }
        return Scala.asScala(toReturn);
    }

    private static String buildFetcherName(BankUser bankUser) {
        return bankUser.getUser().getName() + " (" + bankUser.getDefaultUser() + ")";
    }

    /**
     * Holds the text "true" or "false" and is compared as a string in validate; fromDate and
     * toDate only matter when it is "true".
     */
    public String fromToFetch = String.valueOf(false);
    public int fromDate = 0;
    public int toDate = 0;
    public String exportDir;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
    /**
     * True for a single daily run at dailyHours:dailyMins; false for repeated runs every interval
     * minutes between startHours and endHours.
     */
    public boolean onceADay;
    public Integer dailyHours;
    public Integer dailyMins;
    public Integer startHours;
    public Integer startMinute;
    public Integer endHours;
    public Integer interval; // in minutes
    /**
     * 0 for a weekly schedule that uses the weekday flags, 1 for a monthly one that uses the month
     * and calendar-day flags.
     */
    public Integer weekOrMonth;
    public boolean day1;
    public boolean day2;
    public boolean day3;
    public boolean day4;
    public boolean day5;
    public boolean day6;
    public boolean day7;
    public boolean day8;
    public boolean day9;
    public boolean day10;
    public boolean day11;
    public boolean day12;
    public boolean day13;
    public boolean day14;
    public boolean day15;
    public boolean day16;
    public boolean day17;
    public boolean day18;
    public boolean day19;
    public boolean day20;
    public boolean day21;
    public boolean day22;
    public boolean day23;
    public boolean day24;
    public boolean day25;
    public boolean day26;
    public boolean day27;
    public boolean day28;
    public boolean day29;
    public boolean day30;
    public boolean day31;
    public boolean month1;
    public boolean month2;
    public boolean month3;
    public boolean month4;
    public boolean month5;
    public boolean month6;
    public boolean month7;
    public boolean month8;
    public boolean month9;
    public boolean month10;
    public boolean month11;
    public boolean month12;

    public SchedulerForm() {
    }

    /**
     * Builds the form for editing an existing scheduler. The scheduler and its bank must be
     * non-null, because the bank's tenant is read without a check.
     */
    public SchedulerForm(User loggedInUser, Scheduler scheduler) {
        // Must run first: it creates the bankId and user maps that the following lines write into.
        this.fillUserMap(loggedInUser, scheduler);
        
        BankSettings selectedBank = scheduler.getBank();
        tenantId = selectedBank.getTenant().getId();
        // The scheduler's own bank replaces any preselection, even if it was not among the
        // selectable banks.
        bankId.put(tenantId, selectedBank.getBankId());

        // look for the matching scheduler type
        SchedulerType schedulerTypeEnum = SchedulerType.getByClassname(scheduler.getOrderOrFileType());
        if (schedulerTypeEnum != null) {
            this.schedulerType = schedulerTypeEnum.getId();
            if (SchedulerType.FREE.equals(schedulerTypeEnum)) {
                // A FREE schedule with a from/to range is stored under the FreePreScheduler class
                // name with all its settings packed into the parameter, so they are unpacked here.
                // Otherwise the stored type is the order type itself and the parameter is the
                // export directory.
                if (FreePreScheduler.class.getName().equals(scheduler.getOrderOrFileType())) {
                    this.orderType = FreePreScheduler.getOrderTypesFromParameter(scheduler.getParameter());
                    this.fromToFetch = FreePreScheduler.getFromToFetchFromParameter(scheduler.getParameter());
                    this.fromDate = FreePreScheduler.getFromDateFromParameter(scheduler.getParameter());
                    this.toDate = FreePreScheduler.getToDateFromParameter(scheduler.getParameter());
                    this.exportDir = FreePreScheduler.getExportDirFromParameter(scheduler.getParameter());
                } else {
                    this.orderType = scheduler.getOrderOrFileType();
                    this.exportDir = scheduler.getParameter();
                }
            }
            if (SchedulerType.HVZ.equals(schedulerTypeEnum)) {
                this.exportDir = scheduler.getParameter();
            }
        }

        // A null or empty month string marks a weekly schedule whose days are weekday numbers;
        // otherwise the schedule is monthly and its days are calendar days.
        if (scheduler.getMonth() == null || scheduler.getMonth().isEmpty()) {
            this.weekOrMonth = 0;
            extractDays(scheduler.getDays());
        } else {
            this.weekOrMonth = 1;
            extractMonth(scheduler.getMonth());
            extractCalendarDays(scheduler.getDays());
        }

        // extractInterval must come first, because extractHour and extractMinute branch on the
        // onceADay flag it sets.
        extractInterval(scheduler.getInterval());
        extractHour(scheduler.getHour());
        extractMinute(scheduler.getMinute());
    }

    /**
     * Builds the default selections for every tenant the user can see. The first selectable bank
     * of each tenant is preselected, and the scheduler's own bank overrides that and carries the
     * scheduler's bank user. Unless an admin is editing, the logged-in user's own usable bank user
     * is preselected for the other banks.
     */
    private void fillUserMap(User loggedInUser, Scheduler scheduler) {
        bankId = new HashMap<>();
        user = new HashMap<>();
        for (Tenant tenant : loggedInUser.getVisibleTenants()) {
            Iterator<Tuple2<String, String>> selectableBanks = getSelectableBanks(loggedInUser, tenant).iterator();
            while (selectableBanks.hasNext()) {
                // preselect first bank
                int selectableBankId = Integer.parseInt(selectableBanks.next()._1);
                // Only the first bank of a tenant becomes the default; later banks do not
                // overwrite it.
                if (!bankId.containsKey(tenant.getId())) {
                    bankId.put(tenant.getId(), selectableBankId);
                }
                // When editing, the scheduler's bank fixes tenantId and bankId and keeps its
                // stored bank user preselected.
                if (scheduler != null && selectableBankId == scheduler.getBank().getBankId()) {
                    this.tenantId = tenant.getId();
                    bankId.put(tenantId, selectableBankId);
                    BankUser bankUser = scheduler.getBankUser();
                    if (bankUser != null) {
                        this.user.put(selectableBankId, bankUser.getId());
                    }
                }
                // Admins editing a scheduler get no preselection of their own bank users; new
                // schedulers and non-admins do.
                if (scheduler != null && loggedInUser.isAdmin()) {
                    // nothing to do
                } else {
                    // preselect first usable BankUser for the logged in user
                    BankSettings selectableBank = BankSettings.getById(selectableBankId);
                    BankUser loggedInBankUser = BankUser.findBankUser(selectableBank, loggedInUser);
                    // Only an active bank user in state READY is used, and never for the
                    // scheduler's own bank, so the stored bank user set above is not replaced.
                    if (loggedInBankUser != null && !loggedInBankUser.isDeactivated()
                                && loggedInBankUser.getState() == UserState.READY
                                && (scheduler == null || selectableBankId != scheduler.getBank().getBankId())) {
                            this.user.put(selectableBankId, loggedInBankUser.getId());
                            // For a new scheduler, the first tenant where a usable bank user is
                            // found becomes the selected tenant, and this bank replaces that
                            // tenant's first-bank default. For example, if a tenant's first bank
                            // has no ready user but its second has one, the second bank is
                            // selected.
                            if (scheduler == null && (tenantId == null || bankId.isEmpty())) {
                                tenantId = tenant.getId();
                                bankId.put(tenantId, selectableBankId);
                            }
                    }
                }
            }
        }
    }

    /**
     * Prefills a new schedule: Monday to Friday, all twelve months with calendar day 1, and once a
     * day at 06:00. Hours 6 to 17 and a 60-minute interval are also set, ready for a switch to
     * repeating runs.
     */
    public void loadDefaults(User loggedInUser) {
        this.monday = true;
        this.tuesday = true;
        this.wednesday = true;
        this.thursday = true;
        this.friday = true;
        this.saturday = false;
        this.sunday = false;
        this.onceADay = true;
        this.interval = INTERVAL_DEFAULT;
        this.month1 = true;
        this.month2 = true;
        this.month3 = true;
        this.month4 = true;
        this.month5 = true;
        this.month6 = true;
        this.month7 = true;
        this.month8 = true;
        this.month9 = true;
        this.month10 = true;
        this.month11 = true;
        this.month12 = true;
        this.day1 = true;
        this.dailyHours = DAILY_HOURS_DEFAULT;
        this.dailyMins = DAILY_MINS_DEFAULT;
        this.startHours = START_HOURS_DEFAULT;
        this.startMinute = 0;
        this.endHours = END_HOURS_DEFAULT;

        // Called with a null scheduler, so tenant and bank come only from the selectable banks and
        // the user's ready bank users.
        fillUserMap(loggedInUser, null);
    }

    /**
     * Checks the bound values section by section (bank and user, schedule type, days, time,
     * uniqueness) and writes each valid section onto the scheduler. Errors are collected instead
     * of returned early, and form is reassigned on each error because withError returns the form
     * to keep. A failing section leaves its scheduler fields unchanged while the other sections
     * are still written, so the scheduler may be partly updated when errors come back.
     */
    public Form<SchedulerForm> validate(Form<SchedulerForm> form, Scheduler scheduler, Messages messages) {
        boolean isFrenchBank = false;
        // Bank and User
        BankSettings bank = null;
        if (tenantId == null) {
            form = form.withError("tenantId", "error.required");
        } else if (bankId.get(tenantId) == null) {
            form = form.withError("bankId[" + tenantId + "]", "error.required");
        } else {
            int selectedBankId = bankId.get(tenantId);
            bank = BankSettings.getById(selectedBankId);
            if (bank == null) {
                form = form.withError("bankId[" + tenantId + "]", "error.invalid");
            } else {
                isFrenchBank = bank.isFrenchBank();
                scheduler.setBank(bank);
                // User choices are keyed by bank id, not by tenant id.
                Integer bankUserId = user.get(selectedBankId);
                if (bankUserId == null) {
                    scheduler.setLoginUser(null);
                } else {
                    // The chosen id must belong to one of the bank's active non-local bank users,
                    // the same set the dropdown offers; any other id gives error.invalid.
                    BankUser bankUser = BankUser.findActiveNonLocalBankUsersForBank(bank).stream()
                            .filter(bu -> bu.getId().equals(bankUserId))
                            .findFirst().orElse(null);
                    if (bankUser == null) {
                        form = form.withError("user[" + selectedBankId + "]", "error.invalid");
                    } else {
                        scheduler.setLoginUser(bankUser.getUser());
                    }
                }
            }
        }

        // Schedule type
        if (schedulerType == null) {
            form = form.withError("schedulerType", "error.required");
        } else {
            SchedulerType schedulerTypeEnum = SchedulerType.getById(schedulerType);
            if (schedulerTypeEnum == null) {
                form = form.withError("schedulerType", "error.invalid");
            } else {
                if (SchedulerType.HVZ.equals(schedulerTypeEnum)) {
                    // A configured automatic export path takes precedence, so no directory is
                    // stored for the schedule.
                    if (Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty()) {
                        scheduler.setParameter(null);
                    } else if (exportDir != null && !exportDir.trim().isEmpty()) {
                        // validate export directory pattern                    
                        try {
                            // The directory is substituted into a sample HVZ export as a trial.
                            // Any exception marks the pattern as incorrect, but the trimmed text
                            // is still stored on the scheduler.
                            FileExportPostProcessing.getExample("HVZ").substitute(exportDir);
                        } catch (Exception e) {
                            form = form.withError("exportDir", "fetchschedule.exportDir.error.incorrectPattern");
                        }
                        scheduler.setParameter(exportDir.trim());
                    } else {
                        scheduler.setParameter(null);
                    }
                } else if (SchedulerType.FREE.equals(schedulerTypeEnum)) {
                    boolean orderTypeError = false;
                    if (orderType == null || orderType.isEmpty()) {
                        form = form.withError("orderType", "error.required");
                        orderTypeError = true;
                    } else {
                        // For protocol H005 or newer, an order type may be three upper-case
                        // letters or digits, or a BTF string. Older protocols allow only the
                        // three-character form, and French banks skip the check. When no valid
                        // bank was found, the older rule applies.
                        if (bank != null && BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
                            if (!orderType.matches("[A-Z0-9]{3}") && !BTFTranslator.isBTFString(orderType)) {
                                form = form.withError("orderType", "fetched.fetch.error.invalidordertype");
                                orderTypeError = true;
                            }
                        } else {
                            if (!isFrenchBank && !orderType.matches("[A-Z0-9]{3}")) {
                                form = form.withError("orderType", "fetched.fetch.error.invalidordertype");
                                orderTypeError = true;
                            }
                        }

                    }
                    // The order type is stored only when valid; an invalid one leaves the
                    // scheduler's previous type in place.
                    if (!orderTypeError) {
                        scheduler.setOrderOrFileType(orderType);
                    }
                    // Same export-directory handling as for HVZ, checked against an HPD sample. It
                    // runs before the range step below, which packs the parameter set here into
                    // its own parameter string.
                    if (Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty()) {
                        scheduler.setParameter(null);
                    } else if (exportDir != null && !exportDir.trim().isEmpty()) {
                        // validate export directory pattern                    
                        try {
                            FileExportPostProcessing.getExample("HPD").substitute(exportDir);
                        } catch (Exception e) {
                            form = form.withError("exportDir", "fetchschedule.exportDir.error.incorrectPattern");
                        }
                        scheduler.setParameter(exportDir.trim());
                    } else {
                        scheduler.setParameter(null);
                    }

                    // fromDate must not be smaller than toDate: fromDate 3 with toDate 1 passes,
                    // fromDate 1 with toDate 3 fails. A valid range switches the stored type to
                    // the FreePreScheduler class and bundles the flag, both dates, the order type
                    // and the export directory, which the constructor unpacks again.
                    if ("true".equals(fromToFetch)) {
                        if (fromDate < toDate) {
                            form = form.withError("fromDate", "fetchschedule.fromToDateInvalid");
                        } else {
                            scheduler.setOrderOrFileType(FreePreScheduler.class.getName());
                            scheduler.setParameter(FreePreScheduler.buildParameterString(fromToFetch, fromDate, toDate, orderType, scheduler.getParameter()));
                        }
                    }
                } else {
                    // Other schedule types store their implementing class name and no parameter.
                    scheduler.setOrderOrFileType(schedulerTypeEnum.getClassName());
                    scheduler.setParameter(null);
                }
            }
        }

        // Days
        if (weekOrMonth == 0) {
            if (!monday && !tuesday && !wednesday && !thursday && !friday && !saturday && !sunday) {
                form = form.withError("monday", "fetchschedule.chooseDay");
            } else {
                scheduler.setDays(insertDays());
                scheduler.setMonth(null);
            }
        } else {
            // A monthly schedule needs at least one month and one calendar day. With no month, the
            // missing-day error is added as well, so both problems show at once.
            if (month1 || month2 || month3 || month4 || month5 || month6 ||
                month7 || month8 || month9 || month10 || month11 || month12) {
                if (day1 || day2 || day3 || day4 || day5 || day6 || day7 || day8 || day9 || day10 || day11 ||
                    day12 || day13 || day14 || day15 || day16 || day17 || day18 || day19 || day20 || day21 || day22 ||
                    day23 || day24 || day25 || day26 || day27 || day28 || day29 || day30 || day31) {
                    scheduler.setMonth(insertMonths());
                    scheduler.setDays(insertCalendarDays());
                } else {
                    form = form.withError("caldays", "fetchschedule.chooseDayForMonth");
                }
            } else {
                form = form.withError("months", "fetchschedule.chooseMonth");
                if (!(day1 || day2 || day3 || day4 || day5 || day6 || day7 || day8 || day9 || day10 || day11 ||
                      day12 ||day13 || day14 || day15 || day16 || day17 || day18 || day19 || day20 || day21 || day22 ||
                      day23 || day24 || day25 || day26 || day27 || day28 || day29 || day30 || day31)) {
                    form = form.withError("caldays", "fetchschedule.chooseDayForMonth");
                }
            }
        }

        // Time
        boolean foundDateError = false;
        // Once-a-day runs need only a time of day; repeating runs need a valid interval and an
        // hour window.
        if (onceADay) {
            if (dailyHours == null) {
                form = form.withError("dailyHours", "error.required");
                foundDateError = true;
            } else if (dailyHours < 0 || dailyHours > 23) {
                form = form.withError("dailyHours", "error.invalid");
                foundDateError = true;
            }
            if (dailyMins == null) {
                form = form.withError("dailyMins", "error.required");
                foundDateError = true;
            } else if (dailyMins < 0 || dailyMins > 59) {
                form = form.withError("dailyMins", "error.invalid");
                foundDateError = true;
            }
        } else {
            if (interval == null) {
                form = form.withError("interval", "error.required");
                foundDateError = true;
            } else if (interval != 5 && interval != 15 && interval != 30 && interval != 60) {
                form = form.withError("interval", "error.invalid");
                foundDateError = true;
            }
            // The start minute is entered only for hourly runs, so for shorter intervals a missing
            // value defaults to 0 instead of failing as required.
            if (interval != null && interval != 60 && startMinute == null) {
                startMinute = 0;
            }
            if (startHours == null) {
                form = form.withError("startHours", "error.required");
                foundDateError = true;
            } else if (startHours < 0 || startHours > 23) {
                form = form.withError("startHours", "error.invalid");
                foundDateError = true;
            }
            if (startMinute == null) {
                form = form.withError("startMinute", "error.required");
                foundDateError = true;
            } else if (startMinute < 0 || startMinute > 59) {
                form = form.withError("startMinute", "error.invalid");
                foundDateError = true;
            }
            if (endHours == null) {
                form = form.withError("endHours", "error.required");
                foundDateError = true;
            } else if (endHours < 0 || endHours > 23) {
                form = form.withError("endHours", "error.invalid");
                foundDateError = true;
            }
            // Equal hours such as 6 to 6 are allowed; only a start hour later than the end hour is
            // rejected.
            if (startHours != null && endHours != null) {
                if (startHours > endHours) {
                    form = form.withError("startHours", "fetchschedule.error.startdateafterenddate");
                    foundDateError = true;
                }
            }
        }

        // Interval, hour and minute are written together or not at all, so the stored values
        // always come from the same input.
        if (!foundDateError) {
            scheduler.setInterval(insertInterval());
            scheduler.setHour(insertHours());
            scheduler.setMinute(insertMinutes());
        }

        // Runs after every section has written onto the scheduler, and adds a global rather than a
        // field error.
        if (!scheduler.isUnique()) {
            form = form.withGlobalError(messages.at("fetchschedule.exists"));
        }

        return form;
    }

    /**
     * Decodes a weekday list such as "2-6" or "1,7" into the checkboxes, with 1 as Sunday through
     * 7 as Saturday. Only single-digit numbers are recognised, parts in any other form are
     * skipped, and numbers outside 1 to 7 set nothing. Flags are only set to true, never cleared.
     */
    private void extractDays(String days) {
        List<Integer> dayList = new ArrayList<>();
        Pattern pattern = Pattern.compile("(\\d)-(\\d)");
        for (String part : days.split(",")) {
            Matcher m = pattern.matcher(part);
            if (m.matches()) {
                int from = Integer.parseInt(m.group(1));
                int to = Integer.parseInt(m.group(2));
                for (int i = from; i <= to; i++) {
                    dayList.add(i);
                }
            } else if (part.matches("\\d")) {
                dayList.add(Integer.valueOf(part));
            }
        }

        for (int day : dayList) {
            switch (day) {
                case 1 -> sunday = true;
                case 2 -> monday = true;
                case 3 -> tuesday = true;
                case 4 -> wednesday = true;
                case 5 -> thursday = true;
                case 6 -> friday = true;
                case 7 -> saturday = true;
            }
        }
    }

    /**
     * Months are stored zero-based, so 0 sets month1 and 11 sets month12; for example "0-2,11"
     * sets month1 to month3 and month12. Unlike extractDays, multi-digit numbers are accepted.
     */
    private void extractMonth(String months) {
        List<Integer> dayList = new ArrayList<>();
        Pattern pattern = Pattern.compile("(\\d+)-(\\d+)");
        for (String part : months.split(",")) {
            Matcher m = pattern.matcher(part);
            if (m.matches()) {
                int from = Integer.parseInt(m.group(1));
                int to = Integer.parseInt(m.group(2));
                for (int i = from; i <= to; i++) {
                    dayList.add(i);
                }
            } else if (part.matches("\\d+")) {
                dayList.add(Integer.valueOf(part));
            }
        }

        for (int day : dayList) {
            switch (day) {
                case 0 -> month1 = true;
                case 1 -> month2 = true;
                case 2 -> month3 = true;
                case 3 -> month4 = true;
                case 4 -> month5 = true;
                case 5 -> month6 = true;
                case 6 -> month7 = true;
                case 7 -> month8 = true;
                case 8 -> month9 = true;
                case 9 -> month10 = true;
                case 10 -> month11 = true;
                case 11 -> month12 = true;
            }
        }
    }

    /**
     * Calendar days are stored one-based, so "1,15-17" sets day1, day15, day16 and day17; numbers
     * outside 1 to 31 set nothing.
     */
    private void extractCalendarDays(String days) {
        List<Integer> dayList = new ArrayList<>();
        Pattern pattern = Pattern.compile("(\\d+)-(\\d+)");
        for (String part : days.split(",")) {
            Matcher m = pattern.matcher(part);
            if (m.matches()) {
                int from = Integer.parseInt(m.group(1));
                int to = Integer.parseInt(m.group(2));
                for (int i = from; i <= to; i++) {
                    dayList.add(i);
                }
            } else if (part.matches("\\d+")) {
                dayList.add(Integer.valueOf(part));
            }
        }

        for (int day : dayList) {
            switch (day) {
                case 1 -> day1 = true;
                case 2 -> day2 = true;
                case 3 -> day3 = true;
                case 4 -> day4 = true;
                case 5 -> day5 = true;
                case 6 -> day6 = true;
                case 7 -> day7 = true;
                case 8 -> day8 = true;
                case 9 -> day9 = true;
                case 10 -> day10 = true;
                case 11 -> day11 = true;
                case 12 -> day12 = true;
                case 13 -> day13 = true;
                case 14 -> day14 = true;
                case 15 -> day15 = true;
                case 16 -> day16 = true;
                case 17 -> day17 = true;
                case 18 -> day18 = true;
                case 19 -> day19 = true;
                case 20 -> day20 = true;
                case 21 -> day21 = true;
                case 22 -> day22 = true;
                case 23 -> day23 = true;
                case 24 -> day24 = true;
                case 25 -> day25 = true;
                case 26 -> day26 = true;
                case 27 -> day27 = true;
                case 28 -> day28 = true;
                case 29 -> day29 = true;
                case 30 -> day30 = true;
                case 31 -> day31 = true;
            }
        }
    }

    /**
     * Encodes the checked days as comma-separated runs: one day as its number, two adjacent days
     * as two numbers, three or more as first-last. seqLength counts the current run, and for
     * longer runs a number is written only at the run's first and last day. For example, days 1,
     * 2, 5, 6 and 7 give "1,2,5-7".
     */
    private String insertCalendarDays() {
        StringBuilder result = new StringBuilder();
        boolean[] days = {day1, day2, day3, day4, day5, day6, day7, day8, day9, day10, day11, day12, day13, day14, day15, day16, day17, day18, day19, day20, day21, day22, day23, day24, day25, day26, day27, day28, day29, day30, day31};
        int seqLength = 0;

        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                if (seqLength == 0) {
                    if (!result.isEmpty()) {
                        result.append(",");
                    }
                    result.append(i + 1);
                } else if (seqLength == 1 && (i == days.length - 1 || !days[i + 1])) {
                    result.append(",").append(i + 1);
                } else {
                    if (i == days.length - 1 || !days[i + 1]) {
                        result.append("-").append(i + 1);
                    }
                }
                seqLength++;
            } else {
                seqLength = 0;
            }
        }
        return result.toString();
    }

    /**
     * Same run encoding over Sunday=1 to Saturday=7, the numbering extractDays reads back. Monday
     * to Friday gives "2-6", and Monday plus Tuesday give "2,3".
     */
    private String insertDays() {
        StringBuilder result = new StringBuilder();
        boolean[] days = {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        int[] weekDays = {1, 2, 3, 4, 5, 6, 7};
        int seqLength = 0;

        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                if (seqLength == 0) {
                    if (!result.isEmpty()) {
                        result.append(",");
                    }
                    result.append(weekDays[i]);
                } else if (seqLength == 1 && (i == days.length - 1 || !days[i + 1])) {
                    result.append(",").append(weekDays[i]);
                } else {
                    if (i == days.length - 1 || !days[i + 1]) {
                        result.append("-").append(weekDays[i]);
                    }
                }
                seqLength++;
            } else {
                seqLength = 0;
            }
        }
        return result.toString();
    }

    /**
     * Same run encoding with zero-based months, matching extractMonth; all twelve months give
     * "0-11".
     */
    private String insertMonths() {
        StringBuilder result = new StringBuilder();
        boolean[] formMonths = {month1, month2, month3, month4, month5, month6, month7, month8, month9, month10, month11, month12};
        int[] months = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        int seqLength = 0;

        for (int i = 0; i < formMonths.length; i++) {
            if (formMonths[i]) {
                if (seqLength == 0) {
                    if (!result.isEmpty()) {
                        result.append(",");
                    }
                    result.append(months[i]);
                } else if (seqLength == 1 && (i == formMonths.length - 1 || !formMonths[i + 1])) {
                    result.append(",").append(months[i]);
                } else {
                    if (i == formMonths.length - 1 || !formMonths[i + 1]) {
                        result.append("-").append(months[i]);
                    }
                }
                seqLength++;
            } else {
                seqLength = 0;
            }
        }
        return result.toString();
    }

    /**
     * Sets onceADay only when nothing repeats, and then puts the interval at its 60-minute
     * default. For the other values onceADay keeps its field default, which is false in a form
     * built by the constructor.
     */
    private void extractInterval(Interval interval) {
        if (interval == null || interval == Interval.NONE) {
            this.onceADay = true;
            this.interval = INTERVAL_DEFAULT;
        } else if (interval == Interval.FIVE_MINUTES) {
            this.interval = 5;
        } else if (interval == Interval.FIFTEEN_MINUTES) {
            this.interval = 15;
        } else if (interval == Interval.THIRTY_MINUTES) {
            this.interval = 30;
        } else if (interval == Interval.HOURLY) {
            this.interval = 60;
        }
    }

    /**
     * Reverse of extractInterval. Returns null when no interval is set or its value has no
     * mapping; validate rejects both cases before calling this.
     */
    private Interval insertInterval() {
        if (onceADay) {
            return Interval.NONE;
        } else {
            if (interval == null) {
                return null;
            }
            return switch (interval) {
                case 5 -> Interval.FIVE_MINUTES;
                case 15 -> Interval.FIFTEEN_MINUTES;
                case 30 -> Interval.THIRTY_MINUTES;
                case 60 -> Interval.HOURLY;
                default -> null;
            };
        }
    }

    /**
     * The stored hour is one number for once-a-day runs, such as "6", or a start-end pair for
     * repeating runs, such as "6-17", and the unused inputs get their defaults. In the repeating
     * case the text must contain a dash, or reading fromTo[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private void extractHour(String hour) {
        if (onceADay) {
            dailyHours = Integer.valueOf(hour);
            startHours = START_HOURS_DEFAULT;
            endHours = END_HOURS_DEFAULT;
        } else {
            String[] fromTo = hour.split("-");
            startHours = Integer.valueOf(fromTo[0]);
            endHours = Integer.valueOf(fromTo[1]);
            dailyHours = DAILY_HOURS_DEFAULT;
        }
    }

    /**
     * Produces the format extractHour reads, such as "6" or "6-17".
     */
    private String insertHours() {
        StringBuilder result = new StringBuilder();
        if (onceADay) {
            result.append(dailyHours);
        } else {
            result.append(startHours).append("-").append(endHours);
        }
        return result.toString();
    }

    /**
     * Requires extractInterval to have run, since the repeating branch unboxes interval. Only an
     * hourly schedule keeps a stored start minute; shorter intervals store an empty minute, so the
     * start minute falls back to 0.
     */
    private void extractMinute(String minute) {
        if (onceADay) {
            dailyMins = Integer.valueOf(minute);
        } else {
            if (this.interval == 60 && (minute != null && !minute.isEmpty())) {
                startMinute = Integer.valueOf(minute);
            } else {
                dailyMins = DAILY_MINS_DEFAULT;
                startMinute = 0;
            }
        }
    }

    /**
     * Minutes are zero-padded to two digits, so 5 becomes "05". Shorter intervals store an empty
     * string, which extractMinute treats as having no start minute.
     */
    private String insertMinutes() {
        if (onceADay) {
            return String.format("%02d", dailyMins);
        }
        if (interval == 60) {
            return String.format("%02d", startMinute);
        }

        return "";
    }
}
