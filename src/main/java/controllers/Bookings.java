/*
 * Serves the CM bookings screens: it lists an account's bookings with a saved per-user sort, page
 * size and filter, prints bookings, statements or pages to PDF, exports bookings as CSV through a
 * conversion, deletes statements or pages, and offers two maintenance actions that relink or
 * rebalance an account's bookings. Most actions read the user from the request, check the
 * requested account, statement, page or folder against that user, and redirect with a flashed
 * message when a check fails. Listing, printing and export share checkAccounts and
 * sortedPagedBookings to build one query. Async actions read everything they need from the request
 * before supplyAsync and run on executionContext.
 */
package controllers;

import com.google.common.collect.ImmutableSet;

import controllers.util.BLLoggerPlay;
import controllers.util.BigDecimalFormatter;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.CmDeleter;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmBookingFilter;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.CmPrinter;
import de.businesslogics.banking.mt940.api.BookingSQLBuilder;
import de.businesslogics.banking.mt940.api.CMAccount;
import de.businesslogics.banking.mt940.api.CMCollection;
import de.businesslogics.banking.mt940.api.CMProcessingDb;
import de.businesslogics.banking.mt940.api.Converter;
import de.businesslogics.banking.mt940.api.ValueBalanceCalculator;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.persistence.DBType;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;
import io.ebean.QueryIterator;
import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.BookingFilterForm;
import models.CmDateRangeForm;
import models.CmFolderIdForm;
import models.DeleteForm;
import models.SimpleTextForm;
import models.cm.BookingExportForm;
import models.cm.CmUtils;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.cm.bookings;

/**
 * Every action requires authentication through AuthenticatorFor.CM, and each one reads the
 * logged-in user name from the request attribute Security.USERNAME.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class Bookings extends Controller {

    /**
     * Creates and binds the filter, date range, folder, delete, export and text forms that the
     * actions use.
     */
    private final FormFactory formFactory;
    /**
     * Resolves the Messages for each request's preferred language; every flashed message and
     * localized file title is taken from it.
     */
    private final MessagesApi messagesApi;
    /**
     * Passed to each CompletableFuture.supplyAsync call, so print and export work runs on this
     * context rather than on the common pool.
     */
    private final ClassLoaderExecutionContext executionContext;

    @Inject
    public Bookings(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        // Registers BigDecimal and Date conversions on the injected Formatters, so that form
        // fields of these types are parsed and rendered through the project formatters when forms
        // are bound.
        formatters.register(BigDecimal.class, new BigDecimalFormatter());
        formatters.register(Date.class, new DateFormatter());
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * Passes null for all four forms, so that bookingsInternal fills them with defaults; only
     * bookings_filterForm passes bound forms instead.
     */
    public Result bookings(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId, String selectedIds) {
        return bookingsInternal(request, accountId, year, statementId, pageId, folderId, null, null, null, null, selectedIds);
    }

    /**
     * Builds the bookings page in a fixed order: accessible accounts, then the selected account,
     * statement and page (each checked, with a redirect when not found), then the folder
     * narrowing, the per-user filter, default forms, and finally the booking query. Any form
     * passed in non-null is shown as given, which lets a filter form with validation errors
     * re-render with its messages.
     */
    private Result bookingsInternal(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId, Form<BookingFilterForm> bookingFilterForm, Form<CmDateRangeForm> dateRangeForm, Form<CmFolderIdForm> moveToFolderForm,
            Form<DeleteForm> deleteForm, String selectedIds) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_BOOKING_TREE);
        Messages messages = messagesApi.preferred(request);
        // When this preference is set, Account.findAccounts is asked to return only accounts the
        // user holds payment permissions for.
        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        List<Account> accs = Account.findAccounts(user, null, null, checkPermission);
        // checkAccounts removes accounts without statements or advices from accs and sorts it. The
        // match is made before that removal, so an account with no statements can still come back
        // as acc even though it is missing from the list.
        Account acc = checkAccounts(accountId, accs);
        // A null accountId means "all accounts" and is normalised to -1, the value the routes and
        // the default forms below use.
        if (accountId == null)
            accountId = -1;
        // Any id other than -1 that matched no accessible account goes back to the all-accounts
        // view; for example accountId 42 outside the user's accounts redirects to bookings(-1,
        // year, ...).
        if (acc == null && accountId != -1)
            return redirect(routes.Bookings.bookings(-1, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchAccount"));
        List<CmStatement> statements = null;
        CmStatement statement = null;
        List<Integer> years = null;
        if (acc != null) {
            // The years offered in the year selector, taken from the account's statements and
            // advices.
            years = CmStatement.findStatementAndAdvicesYears(acc);
            if (statementId != null) {
                // The lookup is restricted to acc, so a statement id that belongs to another
                // account resolves to null and redirects.
                statement = statementForAccountAndId(acc, statementId);
                if (statement == null)
                    return redirect(routes.Bookings.bookings(acc.getId(), year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
            }
            // For a year Y the range runs from January 1 to December 31 of Y; Calendar.getInstance
            // keeps the current time of day in both bounds, and Integer.MAX_VALUE fetches every
            // statement in that range.
            if (year != null) {
                Calendar c = Calendar.getInstance();
                c.set(year, Calendar.JANUARY, 1);
                java.sql.Date fromDate = new java.sql.Date(c.getTimeInMillis());
                c.set(year, Calendar.DECEMBER, 31);
                java.sql.Date toDate = new java.sql.Date(c.getTimeInMillis());
                statements = CmStatement.findStatementsAndAdvices(acc, 0, Integer.MAX_VALUE, true, fromDate, toDate).getList();
            } else {
                // Without a year only the first 100 statements and advices, starting at offset 0,
                // are loaded for the selector.
                statements = CmStatement.findStatementsAndAdvices(acc, 0, 100, true, null, null).getList();
            }
        }
        CmPage cmPage = null;
        List<CmPage> cmPages = null;
        // Pages are loaded only for a statement that has pages; for any other statement the pageId
        // is ignored and no page is selected.
        if (statement != null && statement.isHasPages()) {
            cmPages = CmPage.findByStatement(statement, false);
            if (pageId != null) {
                // Restricted to the chosen statement, so a page of another statement resolves to
                // null and redirects to the statement view.
                cmPage = pageForStmtAndId(statement, pageId);
                if (cmPage == null)
                    return redirect(routes.Bookings.bookings(acc.getId(), year, statement.getId(), null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
            }
        }
        List<Account> accsToShow = accs;
        // The folder narrows only accsToShow, which the query uses when no single account,
        // statement or page is selected; accs stays complete for the account selector.
        if (folderId != null) {
            CmFolder folder = CmFolder.findById(folderId, user);
            if (folder == null)
                return redirect(routes.Bookings.bookings(-1, year, null, null, null, null)).flashing("warning", messages.at("balancelists.error.noSuchGroup"));
            accsToShow = new ArrayList<>();
            for (Account a : accs) {
                // Matched through CmFolder.equals; an account without a folder passes null here
                // and so is not added.
                if (folder.equals(a.getFolder())) {
                    accsToShow.add(a);
                }
            }
        }

        // The filter is stored per user. The filter form is filled from it even when it is
        // inactive, so the dialog shows the last saved criteria; afterwards an inactive filter
        // becomes null so the query ignores it.
        CmBookingFilter filter = CmBookingFilter.getFilter(user);
        if (bookingFilterForm == null) {
            BookingFilterForm data = BookingFilterForm.getData(filter);
            bookingFilterForm = formFactory.form(BookingFilterForm.class).fill(data);
        }
        if (!filter.isFilterActive()) {
            filter = null;
        }

        // The default print date range covers the last month up to now, and accountIds carries the
        // current id as text, for example "-1" for all accounts.
        if (dateRangeForm == null) {
            CmDateRangeForm values = new CmDateRangeForm();
            values.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
            values.toDate = new Date();
            values.accountIds = "" + accountId;
            dateRangeForm = formFactory.form(CmDateRangeForm.class).fill(values);
        }
        // The move-to-folder form preselects the account's current folder when there is one;
        // otherwise the no-argument CmFolderIdForm is used.
        if (moveToFolderForm == null) {
            int fid = -1;
            if (acc != null && acc.getFolder() != null)
                fid = acc.getFolder().getId();
            CmFolderIdForm values;
            if (fid > -1) {
                values = new CmFolderIdForm(fid);
            } else {
                values = new CmFolderIdForm();
            }
            values.accountIds = "" + accountId;
            moveToFolderForm = formFactory.form(CmFolderIdForm.class).fill(values);
        }
        if (deleteForm == null) {
            DeleteForm values = new DeleteForm();
            // The delete form is prefilled with the current account id as its selection.
            values.selectionIds = "" + accountId;
            deleteForm = formFactory.form(DeleteForm.class).fill(values);
        }
        Form<BookingExportForm> exportForm = formFactory.form(BookingExportForm.class).fill(new BookingExportForm());
        // Uses the user's saved sort column (default -1) and direction (default descending). The
        // result is null when the scope gives no expression, and the code below treats that as an
        // empty list.
        Query<CmBooking> q = sortedPagedBookings(user, cmPage, statement, acc, accsToShow, filter, sorting.getSortingColumn(-1), sorting.isSortingAscending(false));
        // The year restriction is applied only when no single statement is selected; it limits the
        // query to the statements loaded for that year above.
        if (year != null && statement == null && statements != null) {
            List<Integer> ids = new ArrayList<>();
            for (CmStatement s : statements) {
                ids.add(s.getId());
            }
            q.where().in("statement", statements);
        }
        List<CmBooking> cmBookings;
        // SortingHandler is given either the query, before it runs, or the empty list when there
        // is no query, so the page's sort state is computed in both cases.
        if (q != null) {
            sorting.computeForQuery(q);
            try {
                cmBookings = q.findList();
            } catch (PersistenceException e) {
                // A database failure while loading is handed to
                // GeneralUtils.handleLoadOverviewFailed together with the sorting table and a
                // route back to the same view.
                return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_BOOKING_TREE, routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, selectedIds));
            }
        } else {
            cmBookings = new ArrayList<>();
            sorting.computeForList(cmBookings);
        }
        // Built from the bookings actually listed, together with the current statement, page and
        // account id, and passed to the view.
        CheckedState checkedState = new CheckedState(user, statement, cmPage, cmBookings, accountId);
        return ok(bookings.render(acc, accs, year, years, statement, statements, cmPage, cmPages, folderId, cmBookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState, request, messages));
    }

    /**
     * Stores the new sort column and direction for the user, then redirects so that the listing
     * reloads with them; selectedIds is dropped.
     */
    public Result bookings_sort(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_BOOKING_TREE).updateSort(sort, asc);
        return redirect(routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, null));
    }

    /**
     * Stores the new page and page size for the user and redirects in the same way as
     * bookings_sort.
     */
    public Result bookings_pageSize(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId, int page, int pageSize) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_BOOKING_TREE).updatePage(page, pageSize);
        return redirect(routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, null));
    }

    /**
     * With filterActive false the filter is only switched off and saved, so its criteria stay
     * stored for the next activation. With true the submitted criteria are bound and, if valid,
     * written through saveData; on validation errors the page is rendered directly with all four
     * forms bound from the same request instead of redirecting.
     */
    public Result bookings_filterForm(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId, boolean filterActive, String selectedIds) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        CmBookingFilter filter = CmBookingFilter.getFilter(user);
        if (!filterActive) {
            filter.setFilterActive(false);
            filter.save();
        } else {
            filter.setFilterActive(true);
            Form<BookingFilterForm> filterForm = formFactory.form(BookingFilterForm.class).bindFromRequest(request);
            if (filterForm.hasErrors()) {
                Form<CmDateRangeForm> dateRangeForm = formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
                Form<CmFolderIdForm> moveToFolderForm = formFactory.form(CmFolderIdForm.class).bindFromRequest(request);
                Form<DeleteForm> deleteForm = formFactory.form(DeleteForm.class).bindFromRequest(request);
                return bookingsInternal(request, accountId, year, statementId, pageId, folderId, filterForm, dateRangeForm, moveToFolderForm, deleteForm, selectedIds);
            }
            BookingFilterForm data = filterForm.get();
            data.saveData(filter);
        }
        return redirect(routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, null));
    }

    /**
     * Looks up the account for the user and relinks its bookings; success or failure is flashed
     * with the account name, and on failure the exception is included in the message.
     */
    public Result reconnectDti(Http.Request request, Integer accountId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String referer = Utils.getHeaderValue(request, "referer");
        Account account = Account.findAccountByIdAndUser(accountId, user, false);
        if (account == null) {
            return redirect(routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.error.noSuchAccount"));
        }
        // Returns to the page the request came from when a referer header exists; otherwise it
        // goes to that account's bookings view.
        String redirectTo = (referer == null ? routes.Bookings.bookings(account.getId(), null, null, null, null, null).url() : referer);
        try {
            reconnectDti(account, user);
        }
        catch (Exception e) {
            return redirect(redirectTo).flashing("error", messages.at("bookings.reconnectDti.failed", account.getName(), e));
        }
        return redirect(redirectTo).flashing("success", messages.at("bookings.reconnectDti.success", account.getName()));
    }

    private static void reconnectDti(Account account, User user) {
        // The preference store is bound to the tenant of the account's bank, which is passed as
        // the third argument.
        DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user, account.getBank().getTenant());
        // Runs every relink in one transaction: the commit comes after the loop, so an exception
        // leaves the try-with-resources uncommitted and ends the transaction on close before
        // reaching the caller's catch.
        try (Transaction t = DB.beginTransaction()) {
            // Only bookings of the account that have both a booking date and a customer reference
            // are visited, oldest booking date first.
            Query<CmBooking> parentBookingsQuery = DB.find(CmBooking.class)
                    .where()
                    .eq("account", account)
                    .isNotNull("booking_date")
                    .isNotNull("customer_reference")
                    .orderBy("booking_date ASC")
                    .query();
            // findIterate streams the rows instead of loading them all at once; the iterator is
            // closed by the inner try before the commit.
            try (QueryIterator<CmBooking> iterator = parentBookingsQuery.findIterate()) {
                while (iterator.hasNext()) {
                    CmBooking parentBooking = iterator.next();
                    // Each booking's customer reference is handed to
                    // CMProcessingDb.connectToSingleBookings, together with the tenant-bound
                    // preferences.
                    CMProcessingDb.connectToSingleBookings(parentBooking, parentBooking.getCustomerReference(), preferences);
                }
            }
            t.commit();
        }
    }

    /**
     * Rebalances the account's bookings and flashes "info" when no booking changed, or "success"
     * with the count of updated bookings otherwise.
     */
    public Result recalculateCurrentBalances(Http.Request request, Integer accountId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String referer = Utils.getHeaderValue(request, "referer");
        Account account = Account.findAccountByIdAndUser(accountId, user, false);
        if (account == null) {
            return redirect(routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.error.noSuchAccount"));
        }
        String redirectTo = (referer == null ? routes.Bookings.bookings(account.getId(), null, null, null, null, null).url() : referer);

        int nModified;
        try {
            nModified = recalculateCurrentBalances(account);
        }
        catch (Exception e) {
            return redirect(redirectTo).flashing("error", messages.at("bookings.recalculateCurrentBalances.failed", account.getName(), e));
        }
        return redirect(redirectTo).flashing((nModified == 0 ? "info" : "success"), messages.at("bookings.recalculateCurrentBalances.success", account.getName(), nModified));
    }

    /**
     * Method recalculateCurrentBalances traverses statements and bookings of an account and sets the current balance of all bookings,
     * including bookings belonging to an mt940 collective booking, where the balance is set to the children bookings.
     * It only begins to calculate balances when it finds an opening balance.
     *
     * @param account the account whose bookings are to be traversed
     * @return the number of bookings which have been modified
     */
    private static int recalculateCurrentBalances(Account account) {
        // The running balance is carried from one statement to the next in the order returned
        // here, so a statement without an opening balance continues from where the previous
        // statement ended.
        List<CmStatement> statementsForAccount = CmStatement.findByAccount(account, null, false, null, null);
        BLLoggerPlay.debug("Recalculating balances for account " + account.getId());
        int nModified = 0;
        try (Transaction t = DB.beginTransaction()) {
            // Stays null until the first opening balance is found, and every booking met before
            // that point is left unchanged.
            BigDecimal currentBalance = null;
            // Keeps one running balance per collective booking, which its child bookings advance;
            // it is shared across all statements of the account.
            Map<CmBooking, BigDecimal> collectiveCurrentBalance = new HashMap<>();
            for (CmStatement statement : statementsForAccount) {
                BLLoggerPlay.debug("... Recalculating balances for statement " + statement.getId());
                if (statement.getOpeningBalance() != null) {
                    currentBalance = statement.getOpeningBalance();
                }
                // Bookings are read in page order and then by position, which is the order in
                // which the amounts are added up.
                Query<CmBooking> bookingsQuery = DB.find(CmBooking.class)
                        .where()
                        .eq("statement", statement)
                        .orderBy("page_id ASC, pos ASC")
                        .query();
                for (CmBooking booking : bookingsQuery.findList()) {
                    boolean bookingChanged = false;
                    CmBooking parentBooking = booking.getParentBooking();
                    // A single booking of a transaction file gets its balance only as a child of
                    // its collective booking, whose amount the statement already counts.
                    if (currentBalance != null && (parentBooking != null || !statement.isDtiFile())) {
                        BigDecimal oldBalance = booking.getBalance();
                        BigDecimal newBalance;
                        if (parentBooking == null) {
                            // Top-level bookings advance the account balance; for example an
                            // opening balance of 100 followed by amounts 20 and -5 gives balances
                            // 120 and 115.
                            currentBalance = currentBalance.add(booking.getAmount());
                            newBalance = currentBalance;
                        }
                        else {
                            // A copy of the balance is needed because the lambda can only capture
                            // an effectively final variable.
                            BigDecimal finalCurrentBalance = currentBalance;
                            // The first child met seeds its parent's balance with the current
                            // balance minus the parent's amount, which is the balance before the
                            // collective. Example: with a balance of 115 after a collective of
                            // -30, the seed is 145; children of -10 and -20 then get 135 and 115.
                            collectiveCurrentBalance.computeIfAbsent(parentBooking, k -> finalCurrentBalance.subtract(parentBooking.getAmount()));
                            collectiveCurrentBalance.put(parentBooking, collectiveCurrentBalance.get(parentBooking).add(booking.getAmount()));
                            newBalance = collectiveCurrentBalance.get(parentBooking);
                        }
                        // compareTo ignores scale, so a stored 1.0 against a calculated 1.00 is
                        // not treated as a change and is not written.
                        if (oldBalance == null || oldBalance.compareTo(newBalance) != 0) {
                            booking.setBalance(newBalance);
                            bookingChanged = true;
                            BLLoggerPlay.debug("\tUpdated balance for booking " + booking.getId() + " from stored balance: " +  oldBalance + " to calculated balance: " + newBalance);
                        }
                    }
                    // Only bookings whose balance changed are updated and counted, so nModified
                    // counts actual writes.
                    if (bookingChanged) {
                        DB.update(booking);
                        nModified++;
                    }
                }
            }
            // One commit for the whole account; any exception thrown earlier leaves nothing
            // committed and reaches the caller, which flashes the error.
            t.commit();
        }
        return nModified;
    }

    /**
     * Returns the statement only if it belongs to acc, and null otherwise, which callers turn into
     * a "no such item" redirect.
     */
    private CmStatement statementForAccountAndId(Account acc, Integer statementId) {
        Expression expr = Expr.eq("account", acc);
        expr = Expr.and(expr, Expr.eq("id", statementId));
        return DB.find(CmStatement.class).where(expr).findOne();
    }

    /**
     * Returns the page only if it belongs to stmt, and null otherwise, in the same way as
     * statementForAccountAndId.
     */
    private CmPage pageForStmtAndId(CmStatement stmt, Integer pageId) {
        Expression expr = Expr.eq("statement", stmt);
        expr = Expr.and(expr, Expr.eq("id", pageId));
        return DB.find(CmPage.class).where(expr).findOne();
    }

    /**
     * Keeps the bookings whose account passes Account.isAccountAllowed for the user in its input
     * order, so ids submitted for accounts the user may not see are dropped.
     */
    private static List<CmBooking> allowedBookings(List<CmBooking> bookings, User user, boolean checkPermission) {
        List<CmBooking> allowed = new ArrayList<>();
        for (CmBooking b : bookings) {
            if (Account.isAccountAllowed(b.getAccount(), user, checkPermission))
                allowed.add(b);
        }
        return allowed;
    }

    /**
     * Prints the given bookings grouped by statement into one PDF.
     */
    private Result printSelectedBookings(Collection<CmBooking> selection, User user, Messages messages, String referer) {
        // LinkedHashMap keeps the statements in the order they first appear in the selection, and
        // each LinkedHashSet drops repeated bookings while keeping their order.
        Map<CmStatement, Collection<CmBooking>> bookings = new LinkedHashMap<>();
        for (CmBooking b : selection) {
            bookings.computeIfAbsent(b.getStatement(), k -> new LinkedHashSet<>()).add(b);
        }
        String title = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings");
        try {
            // An empty selection skips printing and yields the same "nothing to print" message as
            // a printer that returns no file.
            File temp = bookings.isEmpty() ? null : CmUtils.printBookings(bookings, user, title, null, null, messages.lang().locale());
            if (temp == null) {
                return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
            }
            // Serves the temporary PDF through GeneralUtils.supplyWorkspaceFile as an attachment
            // named after the localized title.
            return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(title + ".pdf"));
        } catch (IOException | PDFException | GeneralSecurityException e) {
            BLLoggerPlay.error("Printing CM bookings failed!", e);
            return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
        }
    }

    /**
     * Returns the account whose id equals accountId and mutates accs: accounts with no statements
     * or advices are removed and the rest are sorted by display name. It runs one count query per
     * account, and a null accountId matches nothing.
     */
    private Account checkAccounts(Integer accountId, List<Account> accs) {
        List<Account> remAccs = new ArrayList<>();
        Account acc = null;
        for (Account a : accs) {
            if (a.getId().equals(accountId))
                acc = a;
            int countStatements = CmStatement.findCountStatementsAndAdvices(a, null, null);
            if (countStatements == 0) {
                remAccs.add(a);
            }
        }
        accs.removeAll(remAccs);
        accs.sort(Comparator.comparing(Account::getDefaultDisplayName));
        return acc;
    }

    /**
     * Picks the narrowest scope given: the page, else the statement, else the single account, else
     * every account in accsToShow. It returns null when the builder yields no expression, and a
     * capped, ordered query otherwise.
     */
    private Query<CmBooking> sortedPagedBookings(User user, CmPage cmPage, CmStatement statement, Account acc, List<Account> accsToShow, CmBookingFilter filter, int sort, boolean asc) {
        BookingSQLBuilder sqlBuilder = new BookingSQLBuilder();
        // When the user's preference asks for it, the builder is told to return single bookings
        // only.
        sqlBuilder.setSingleBookingsOnly((new DatabasePreferenceStore(Preference.ApplicationId.CM, user)).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_SINGLE_BOOKINGS));
        if (cmPage != null)
            sqlBuilder.addCmPage(cmPage);
        else if (statement != null)
            sqlBuilder.addCmStatement(statement);
        else if (acc != null)
            sqlBuilder.addCMAccount(new CMAccount(acc, user));
        else
            for (Account a : accsToShow) {
                sqlBuilder.addCMAccount(new CMAccount(a, user));
            }
        Expression expr = sqlBuilder.getExpression(filter == null);
        if (expr != null) {
            Expression filterExpr;
            // The filter's expression is ANDed in only when a filter is passed and it yields an
            // expression of its own.
            if (filter != null && (filterExpr = filter.getExpression()) != null)
                expr = Expr.and(expr, filterExpr);
            Query<CmBooking> q = DB.find(CmBooking.class).where(expr);
            // Caps the rows at Sorting.MAX_RESULT_SIZE whatever the scope.
            q.setMaxRows(Sorting.MAX_RESULT_SIZE);
            String dateSortDirection;
            // On PostgreSQL, ascending date sorts put null dates first and descending sorts put
            // them last; other databases use their default placement of nulls.
            if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                dateSortDirection = (asc ? "ASC NULLS FIRST" : "DESC NULLS LAST");
            } else {
                dateSortDirection = (asc ? "ASC" : "DESC");
            }
            // Column indices: 0 counterparty account, 1 value date, 2 counterparty names, 3
            // purpose, 4 amount, 5 balance, 6 booking date, 7 account holder, 8 account and
            // statement, 9 additional information, and -1 or any other value the default order.
            // The date columns break ties by account name, page number and position, so bookings
            // on the same day keep their statement order.
            switch (sort) {
                case 0:
                    if (asc) {
                        q = q.order("counterPartyAccountNumber asc, counterPartyBankCode asc");
                    } else {
                        q = q.order("counterPartyAccountNumber desc, counterPartyBankCode desc");
                    }
                    break;
                case 1:
                    if (asc) {
                        q = q.order("valueDate " + dateSortDirection + ", account.name asc, page.pageNumber asc, pos asc");
                    } else {
                        q = q.order("valueDate " + dateSortDirection + ", account.name desc, page.pageNumber desc, pos desc");
                    }
                    break;
                case 2:
                    if (asc) {
                        q = q.order("counterParty asc, localParty asc");
                    } else {
                        q = q.order("counterParty desc, localParty desc");
                    }
                    break;
                case 3:
                    if (asc) {
                        q = q.order("purposeOverview asc");
                    } else {
                        q = q.order("purposeOverview desc");
                    }
                    break;
                case 4:
                    if (asc) {
                        q = q.order("amount asc");
                    } else {
                        q = q.order("amount desc");
                    }
                    break;
                case 5:
                    if (asc) {
                        q = q.order("balance asc");
                    } else {
                        q = q.order("balance desc");
                    }
                    break;
                case 6:
                    if (asc) {
                        q = q.order("bookingDate " + dateSortDirection + ", account.name asc, page.pageNumber asc, pos asc");
                    } else {
                        q = q.order("bookingDate " + dateSortDirection + ", account.name desc, page.pageNumber desc, pos desc");
                    }
                    break;
                case 7:
                    if (asc) {
                        q = q.order("account.accountHolder asc, account.name asc, page.pageNumber asc, pos asc");
                    } else {
                        q = q.order("account.accountHolder desc, account.name asc, page.pageNumber asc, pos asc");
                    }
                    break;
                case 8:
                    if (asc) {
                        q = q.order("account.name asc, statement.statementNumber asc, page.pageNumber asc, pos asc, id asc");
                    } else {
                        q = q.order("account.name desc, statement.statementNumber desc, page.pageNumber desc, pos desc, id desc");
                    }
                    break;
                case 9:
                    if (asc) {
                        q = q.order("additionalInformation asc, additionalInformation asc");
                    } else {
                        q = q.order("additionalInformation desc, additionalInformation desc");
                    }
                    break;
                // The default order first separates advice-type statements from ordinary ones
                // through a raw CASE expression built from CmStatement.AdviceTypes, then sorts by
                // statement and page creation dates and the remaining keys, all in the requested
                // direction.
                case -1:
                default:
                    if (asc) {
                        // advices separated from statements, then statement creation date, page creation date, account name, statementNumber, page number, reference1, pos and id
                        q = q.order("case when statement.type in " + CmStatement.formatForRawSQL(CmStatement.AdviceTypes) +
                                " then 1 else 0 end ASC, statement.creationDate " + dateSortDirection + ", page.creationDate " + dateSortDirection +
                                ", account.name ASC, statement.statementNumber ASC, page.pageNumber ASC, statement.reference1 ASC, pos ASC, id ASC");
                    } else {
                        q = q.order("case when statement.type in " + CmStatement.formatForRawSQL(CmStatement.AdviceTypes) +
                                " then 1 else 0 end DESC, statement.creationDate " + dateSortDirection + ", page.creationDate " + dateSortDirection +
                                ", account.name DESC, statement.statementNumber DESC, page.pageNumber DESC, statement.reference1 DESC, pos DESC, id DESC");
                    }
                    break;
            }
            return q;
        }
        return null;
    }

    /**
     * The date range form is bound on the request thread; if it has errors, an already completed
     * future with a redirect is returned and no async task starts.
     */
    public CompletionStage<Result> printAllBookings(Http.Request request, boolean printDtiOnly, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId, Integer bookingId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String referer = Utils.getHeaderValue(request, "referer");
        Form<CmDateRangeForm> boundForm = formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
        if (boundForm.hasErrors()) {
            return CompletableFuture.completedFuture(redirect(referer == null ? routes.Bookings.bookings(null, null, null, null, null, null).url() : referer).flashing("error", messages.at("cm.error.printUnsuccessful")));
        }
        CmDateRangeForm form = boundForm.get();
        return CompletableFuture.supplyAsync(() -> {
            // Only the "timerange" choice applies the form's dates; any other value keeps
            // CmPrinter.NO_START_DATE and NO_END_DATE.
            boolean filterByTimePeriod = "timerange".equals(form.printradio);
            Date bookingsPeriodStartDate = CmPrinter.NO_START_DATE, bookingsPeriodEndDate = CmPrinter.NO_END_DATE;
            if (filterByTimePeriod) {
                bookingsPeriodStartDate = form.fromDate;
                bookingsPeriodEndDate = form.toDate;
            }
            return printBookingsToPdf(messages, user, referer, bookingsPeriodStartDate, bookingsPeriodEndDate, printDtiOnly, accountId, year, statementId, pageId, folderId, bookingId);
        }, executionContext.current());
    }

    /**
     * Resolves the folder, the accounts, the filter, the statement, the page and the booking to
     * check, builds one booking query, groups its rows by statement and prints them to PDF. It
     * returns a redirect with a message on every failed lookup or when nothing matches, and it is
     * called from async tasks with values taken from the request beforehand.
     */
    public Result printBookingsToPdf(Messages messages, User user, String referer, Date bookingsPeriodStartDate, Date bookingsPeriodEndDate, boolean printDtiOnly, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId, Integer bookingId){
        referer = referer == null ? routes.Bookings.bookings(null, null, null, null, null, null).url() : referer;
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
        boolean printSeparatelyPerBank = store.getBoolean(CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK);
        CmFolder folder;
        // A null or negative folderId means no folder restriction.
        if (folderId != null && folderId.intValue() >= 0) {
            folder = CmFolder.findById(folderId, user);
            if (folder == null) {
                return redirect(routes.Bookings.bookings(-1, year, null, null, null, null)).flashing("warning", messages.at("balancelists.error.noSuchGroup"));
            }
        } else {
            folder = null;
        }
        List<Account> accountsToPrint = new ArrayList<>();
        Account accountToPrint = null;
        List<Account> accountsWithPermission = Account.findAccounts(user, null, folder, store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS));
        // For transaction-file printing, only accounts with at least one such file are kept,
        // accountId is matched among them, and the list is sorted by display name as checkAccounts
        // does.
        if (printDtiOnly) {
            for (Account account : accountsWithPermission) {
                if (CmStatement.findCountDtiFiles(account, null, null) > 0) {
                    accountsToPrint.add(account);
                    if(account.getId().equals(accountId)) {
                        accountToPrint = account;
                    }
                }
            }
            accountsToPrint.sort(Comparator.comparing(Account::getDefaultDisplayName));
        }
        else {
            accountsToPrint = accountsWithPermission;
            accountToPrint = checkAccounts(accountId, accountsToPrint);
        }
        // A null accountId or -1 means all accounts; any other id that matched no account is
        // rejected.
        if (accountToPrint == null && accountId != null && accountId != -1) {
            return redirect(referer).flashing("warning", messages.at("cm.error.noSuchAccount"));
        }

        CmBookingFilter filter = CmBookingFilter.getFilter(user);
        // A start date replaces the booking-date criteria with a BETWEEN range. An inactive saved
        // filter is swapped for a new CmBookingFilter so that only the dates apply, while an
        // active one keeps its other criteria; this method never saves the filter.
        if (bookingsPeriodStartDate != null) {
            if (!filter.isFilterActive())
                filter = new CmBookingFilter(user);
            filter.setBookingDateFrom(new java.sql.Date(bookingsPeriodStartDate.getTime()));
            filter.setBookingDateTo(new java.sql.Date(bookingsPeriodEndDate.getTime()));
            filter.setBookingDateComparator(FilterComparator.Date.BETWEEN);
            filter.setFilterActive(true);
        } else if (!filter.isFilterActive())
            filter = null;

        CmStatement statement = null;
        // A statement is resolved only when a single account was matched.
        if (accountToPrint != null && statementId != null) {
            statement = statementForAccountAndId(accountToPrint, statementId);
            if (statement == null)
                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
        }
        CmPage cmPage = null;
        if (statement != null && statement.isHasPages() && pageId != null) {
            cmPage = pageForStmtAndId(statement, pageId);
            if (cmPage == null)
                return redirect(routes.Bookings.bookings(accountToPrint.getId(), year, statement.getId(), null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
        }
        // The booking must exist and belong to one of the permitted accounts; its id is then
        // passed on to the transaction-file query.
        if (bookingId != null) {
            CmBooking parentBooking = CmBooking.findById(bookingId);
            if (parentBooking == null || !accountsWithPermission.contains(parentBooking.getAccount())) {
                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
            }
        }

        Query<CmBooking> q;
        if (printDtiOnly) {
            SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_DTI);
            q = DtiView.sortedPagedBookings(accountToPrint, statement, bookingId, accountsToPrint, filter, sorting.getSortingColumn(-1), sorting.isSortingAscending());
        }
        else {
            // Normal printing always sorts by booking date ascending (column 6) and ignores the
            // user's saved listing sort.
            q = sortedPagedBookings(user, cmPage, statement, accountToPrint, accountsToPrint, filter, 6 /*bookingDate*/, true);
        }
        // findCount runs a separate count query first; with no rows the warning names the date
        // range when a start date was given.
        if (q != null && q.findCount() != 0) {
            // The year restriction is applied only when a single account is printed, using the
            // same January-to-December range as the listing.
            if (year != null && accountToPrint != null) {
                Calendar c = Calendar.getInstance();
                c.set(year, Calendar.JANUARY, 1);
                java.sql.Date fromDate = new java.sql.Date(c.getTimeInMillis());
                c.set(year, Calendar.DECEMBER, 31);
                java.sql.Date toDate = new java.sql.Date(c.getTimeInMillis());
                List<CmStatement> statements = CmStatement.findStatementsAndAdvices(accountToPrint, 0, Integer.MAX_VALUE, true, fromDate, toDate).getList();
                q.where().in("statement", statements);
            }
            q.setMaxRows(Sorting.MAX_RESULT_SIZE);
            // Grouping keeps the query's order of statements and of the bookings within each
            // statement.
            Map<CmStatement, Collection<CmBooking>> bookings = new LinkedHashMap<>();
            for (CmBooking booking : q.findList()) {
                Collection<CmBooking> statementBookings = bookings.computeIfAbsent(booking.getStatement(), k -> new LinkedHashSet<>());
                statementBookings.add(booking);
            }
            try {
                // With per-bank printing each bank gets its own PDF, and banks whose printout is
                // null are skipped: no files gives "nothing to print", one file is served as a
                // PDF, and several are served as a zip.
                if (printSeparatelyPerBank) {
                    List<File> files = new ArrayList<>();
                    for (CMCollection c : CMCollection.splitPerBank(null, null, null, null, bookings).values()) {
                        File file = CmUtils.printBookings(c.getStatementBookingMap(), user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), bookingsPeriodStartDate, bookingsPeriodEndDate, messages.lang().locale());
                        if (file != null)
                            files.add(file);
                    }
                    if (files.isEmpty()) {
                        return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
                    }
                    if (files.size() == 1)
                        return GeneralUtils.supplyWorkspaceFile(files.getFirst(), true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf"));
                    return GeneralUtils.supplyZipFile(files, true, true).as("application/zip").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".zip"));
                }
                // Without per-bank printing all statements go into one PDF; a null file means
                // nothing was printable.
                File temp = CmUtils.printBookings(bookings, user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), bookingsPeriodStartDate, bookingsPeriodEndDate, messages.lang().locale());
                if (temp == null) {
                    return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
                }
                return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf"));
            } catch (IOException | PDFException | GeneralSecurityException e) {
                BLLoggerPlay.error("Printing CM bookings failed!", e);
                return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
            }
        } else {
            return redirect(referer).flashing("warning", messages.at(bookingsPeriodStartDate != null ? "cm.print.nothingtoprint.forDates" : "cm.print.nothingtoprint"));
        }
    }

    /**
     * The export form is bound on the request thread, and the rest runs async. Without a
     * conversion the request falls through to PDF printing of transaction files or bookings, as
     * chosen by the form.
     */
    public CompletionStage<Result> exportDtiBookings(Http.Request request, Integer accountId, Integer statementId, Integer bookingId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        String referer = Utils.getHeaderValue(request, "referer");
        Form<BookingExportForm> form = formFactory.form(BookingExportForm.class).bindFromRequest(request);
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            if (form.hasErrors()) {
              return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
            }
            Conversion conversion = form.get().getConversion(user);
            if (conversion != null) {
                try {
                    Collection<CmBooking> bookingsToExport;
                    // Explicitly selected ids take precedence over the account, statement and
                    // booking scope from the route.
                    if (form.get().exportIds != null && !form.get().exportIds.isEmpty()) {
                        List<Integer> ids = GeneralUtils.getSelectionIds(form.get().exportIds);
                        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
                        bookingsToExport = allowedBookings(DB.find(CmBooking.class).where()
                                .in("id", ids)
                                .findList(), user, checkPermission);
                    } else {
                        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
                        List<Account> accs = new ArrayList<>();
                        Account acc = null;
                        boolean checkPermission = store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
                        List<Account> allAccounts = Account.findAccounts(user, null, null, checkPermission);
                        for (Account a : allAccounts) {
                            // Only accounts with transaction files are offered, and accountId is
                            // matched among them.
                            if (CmStatement.findCountDtiFiles(a, null, null) > 0) {
                                accs.add(a);
                                if (a.getId().equals(accountId))
                                    acc = a;
                            }
                        }
                        // An accountId of -1 exports all of these accounts; any other unmatched id
                        // is rejected.
                        if (acc == null && accountId != -1)
                            return redirect(referer).flashing("warning", messages.at("cm.error.noSuchAccount"));
                        accs.sort(Comparator.comparing(Account::getDefaultDisplayName));
                        CmStatement statement = null;
                        if (acc != null && statementId != null) {
                            statement = statementForAccountAndId(acc, statementId);
                            if (statement == null)
                                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
                        }
                        if (bookingId != null) {
                            CmBooking parentBooking = CmBooking.findById(bookingId);
                            // The booking is checked against all accessible accounts, not only
                            // those with transaction files.
                            if (parentBooking == null || !allAccounts.contains(parentBooking.getAccount())) {
                                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
                            }
                        }
                        CmBookingFilter filter = CmBookingFilter.getFilter(user);
                        if (filter != null && !filter.isFilterActive()) {
                            filter = null;
                        }
                        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_DTI);
                        // Unlike exportBookings, this uses the user's saved sort for the
                        // transaction-file table.
                        Query<CmBooking> q = DtiView.sortedPagedBookings(acc, statement, bookingId, accs, filter, sorting.getSortingColumn(-1), sorting.isSortingAscending());
                        if (q == null || q.findCount() == 0) {
                            return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
                        }
                        bookingsToExport = q.findList();
                    }
                    // now export using converter
                    File tmpFile = Util.createTempFile("export", "tmp", true);
                    // The converter is closed by try-with-resources before the file is served, so
                    // its output is complete when ok(tmpFile) reads it.
                    try (Converter converter = new Converter(conversion, tmpFile, true, new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale())) {
                        for (CmBooking booking : bookingsToExport) {
                            converter.convert(booking);
                        }
                    }
                    // Served as text/csv with the conversion's name as the file name.
                    return ok(tmpFile).as("text/csv").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName() + ".csv"));
                } catch (IOException io1) {
                    // On an IOException two flash entries are set: an HTML error with the
                    // localized cause and a warning that 0 bookings were exported.
                    return redirect(referer).flashing("HTMLerror", messages.at("bookings.export.error") + " " + Utils.getLocalizedMessage(io1, messages))
                            .flashing("warning", messages.at("bookings.export.exported", 0));
                }
            }
            else {
                // Prints without a date range, taking the transaction-file flag and the booking id
                // from the form.
                return printBookingsToPdf(messages, user, referer, CmPrinter.NO_START_DATE, CmPrinter.NO_END_DATE, form.get().isDTI(), accountId, null, statementId, null, null, form.get().getBookingId());
            }
        }, executionContext.current());
    }

    /**
     * Prints the bookings whose ids arrive as one comma-separated text field; the form is bound
     * and the preferences are read on the request thread.
     */
    public CompletionStage<Result> printBookings(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String referer = Utils.getHeaderValue(request, "referer");
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
        boolean checkPermission = store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        return CompletableFuture.supplyAsync(() -> {
            Map<CmStatement, Collection<CmBooking>> bookings = new LinkedHashMap<>();
            // Each id is looked up on its own: for example "12,abc,15" prints bookings 12 and 15,
            // logs a warning for "abc", and silently drops ids that are missing or not allowed.
            for (String id : ids.split(",")) {
                try {
                    CmBooking b = CmBooking.findById(Integer.parseInt(id));
                    if (b != null && Account.isAccountAllowed(b.getAccount(), user, checkPermission)) {
                        Collection<CmBooking> set = bookings.computeIfAbsent(b.getStatement(), k -> new LinkedHashSet<>());
                        set.add(b);
                    }
                } catch (NumberFormatException nfx) {
                    BLLoggerPlay.warning(nfx.toString());
                }
            }
            // When no id resolved to an allowed booking, nothing is printed.
            if (bookings.isEmpty())
                return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
            try {
                // The per-bank split works as in printBookingsToPdf: no files gives an error, one
                // file a PDF, and several a zip.
                if (store.getBoolean(CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK)) {
                    List<File> fileList = new ArrayList<>();
                    for (CMCollection c : CMCollection.splitPerBank(null, null, null, null, bookings).values()) {
                        File file = CmUtils.printBookings(c.getStatementBookingMap(), user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), null, null, messages.lang().locale());
                        if (file != null)
                            fileList.add(file);
                    }
                    if (fileList.isEmpty()) {
                        return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
                    }
                    if (fileList.size() == 1) {
                        return GeneralUtils.supplyWorkspaceFile(fileList.getFirst(), true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf"));
                    }
                    return GeneralUtils.supplyZipFile(fileList, true, true).as("application/zip").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".zip"));
                }
                File temp = CmUtils.printBookings(bookings, user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), null, null, messages.lang().locale());
                if (temp == null) {
                    return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
                }
                return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf"));
            } catch (IOException | PDFException | GeneralSecurityException e) {
                BLLoggerPlay.error("Printing CM bookings failed!", e);
                return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
            }
        }, executionContext.current());
    }

    /**
     * Deletion first requires the banking preference that allows deleting statements; after that
     * the account must exist and be allowed, and the statement must belong to it.
     */
    public Result deleteStatement(Http.Request request, int accountId, Integer year, int statementId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        boolean allowToDelete = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
        if (!allowToDelete)
            return redirect(routes.CmAccountOverview.index()).flashing("error", messagesApi.preferred(request).at("cm.deletedAccounts.nopermission"));
        boolean checkPermission = (new DatabasePreferenceStore(Preference.ApplicationId.CM, user)).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        Messages messages = messagesApi.preferred(request);
        Account acc = Account.findById(accountId);
        if (acc != null && Account.isAccountAllowed(acc, user, checkPermission)) {
            CmStatement stmt = statementForAccountAndId(acc, statementId);
            if (stmt == null)
                return redirect(routes.Bookings.bookings(accountId, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
            // The statement is deleted first, and ValueBalanceCalculator.delete is then given that
            // statement and an empty page set.
            CmDeleter.delete(stmt);
            ValueBalanceCalculator.delete(ImmutableSet.of(stmt), ImmutableSet.of());
            return redirect(routes.Bookings.bookings(accountId, year, null, null, null, null));
        }
        return redirect(routes.Bookings.bookings(-1, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchAccount"));
    }

    /**
     * Performs the same permission, account and statement checks as deleteStatement, and
     * additionally requires the page to belong to the statement.
     */
    public Result deletePage(Http.Request request, int accountId, Integer year, int statementId, int pageId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        boolean allowToDelete = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
        if (!allowToDelete)
            return redirect(routes.CmAccountOverview.index()).flashing("error", messagesApi.preferred(request).at("cm.deletedAccounts.nopermission"));
        Messages messages = messagesApi.preferred(request);
        boolean checkPermission = (new DatabasePreferenceStore(Preference.ApplicationId.CM, user)).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        Account acc = Account.findById(accountId);
        if (acc != null && Account.isAccountAllowed(acc, user, checkPermission)) {
            CmStatement stmt = statementForAccountAndId(acc, statementId);
            if (stmt == null)
                return redirect(routes.Bookings.bookings(accountId, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
            CmPage page = pageForStmtAndId(stmt, pageId);
            if (page == null)
                return redirect(routes.Bookings.bookings(accountId, year, statementId, null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
            CmDeleter.delete(page);
            // Counted after the page was deleted: if it was the statement's last page, the
            // statement is deleted too and both are passed to ValueBalanceCalculator, and the
            // redirect leaves the statement view.
            if (CmPage.findCountForStatement(stmt) == 0) {
                CmDeleter.delete(stmt);
                ValueBalanceCalculator.delete(ImmutableSet.of(stmt), ImmutableSet.of(page));
                return redirect(routes.Bookings.bookings(accountId, year, null, null, null, null));
            }
            // Otherwise only the page is passed on, and the user stays on the statement.
            ValueBalanceCalculator.delete(ImmutableSet.of(), ImmutableSet.of(page));
            return redirect(routes.Bookings.bookings(accountId, year, statementId, null, null, null));
        }
        return redirect(routes.Bookings.bookings(-1, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchAccount"));
    }

    /**
     * The account lookup and permission check run inside the async task, using the checkPermission
     * value read on the request thread.
     */
    public CompletionStage<Result> printStatement(Http.Request request, int accountId, Integer year, int statementId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String referer = Utils.getHeaderValue(request, "referer");
        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        return CompletableFuture.supplyAsync(() -> {
            Account acc = Account.findById(accountId);
            if (acc != null && Account.isAccountAllowed(acc, user, checkPermission)) {
                CmStatement stmt = statementForAccountAndId(acc, statementId);
                if (stmt == null)
                    return redirect(routes.Bookings.bookings(accountId, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
                try {
                    // The localized account-statement title names both the printout and the
                    // downloaded file.
                    File temp = CmUtils.printStatement(stmt, user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement"), messages.lang().locale());
                    return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".pdf"));
                } catch (IOException | PDFException | GeneralSecurityException e) {
                    BLLoggerPlay.error("Printing CM statement(s) failed!", e);
                    return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
                }
            }
            return redirect(routes.Bookings.bookings(-1, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchAccount"));
        }, executionContext.current());
    }

    /**
     * Works like printStatement, but additionally checks that the page belongs to the statement
     * and prints only that page.
     */
    public CompletionStage<Result> printPage(Http.Request request, int accountId, Integer year, int statementId, int pageId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String referer = Utils.getHeaderValue(request, "referer");
        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        return CompletableFuture.supplyAsync(() -> {
            Account acc = Account.findById(accountId);
            if (acc != null && Account.isAccountAllowed(acc, user, checkPermission)) {
                CmStatement stmt = statementForAccountAndId(acc, statementId);
                if (stmt == null)
                    return redirect(routes.Bookings.bookings(accountId, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
                CmPage page = pageForStmtAndId(stmt, pageId);
                if (page == null)
                    return redirect(routes.Bookings.bookings(accountId, year, statementId, null, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
                try {
                    File temp = CmUtils.printPage(page, user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement"), messages.lang().locale());
                    return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".pdf"));
                } catch (IOException | PDFException | GeneralSecurityException e) {
                    BLLoggerPlay.error("Printing CM page(s) failed!", e);
                    return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
                }
            }
            return redirect(routes.Bookings.bookings(-1, year, null, null, null, null)).flashing("warning", messages.at("cm.error.noSuchAccount"));
        }, executionContext.current());
    }

    /**
     * Exports the chosen bookings as CSV when the form names a conversion, or as PDF when it asks
     * for a PDF export; otherwise, or with form errors, it reports that 0 bookings were exported.
     */
    public CompletionStage<Result> exportBookings(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        String referer = Utils.getHeaderValue(request, "referer");
        Form<BookingExportForm> form = formFactory.form(BookingExportForm.class).bindFromRequest(request);
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            if (!form.hasErrors() && (form.get().getConversion(user) != null || form.get().isPdfExport())) {
                try {
                    Collection<CmBooking> bookingsToExport;
                    // Explicitly selected ids take precedence over the route scope and are
                    // filtered by permission.
                    if (form.get().exportIds != null  && !form.get().exportIds.isEmpty()) {
                        List<Integer> ids = GeneralUtils.getSelectionIds(form.get().exportIds);
                        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
                        bookingsToExport = allowedBookings(DB.find(CmBooking.class).where()
                                .in("id", ids)
                                .findList(), user, checkPermission);
                    } else {
                        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
                        CmFolder folder;
                        if (folderId != null && folderId.intValue() >= 0) {
                            folder = CmFolder.findById(folderId, user);
                            if (folder == null)
                                return redirect(referer).flashing("warning", messages.at("balancelists.error.noSuchGroup"));
                        } else {
                            folder = null;
                        }
                        List<Account> accs = Account.findAccounts(user, null, folder, store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS));
                        // Same account rules as the listing: accounts without statements are
                        // dropped, and -1 means all accounts.
                        Account acc = checkAccounts(accountId, accs);
                        if (acc == null && accountId != -1)
                            return redirect(referer).flashing("warning", messages.at("cm.error.noSuchAccount"));
                        CmBookingFilter filter = CmBookingFilter.getFilter(user);
                        if (filter != null && !filter.isFilterActive()) {
                            filter = null;
                        }
                        CmStatement statement;
                        if (acc != null && statementId != null) {
                            statement = statementForAccountAndId(acc, statementId);
                            if (statement == null)
                                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
                        } else statement = null;
                        CmPage cmPage;
                        if (statement != null && statement.isHasPages() && pageId != null) {
                            cmPage = pageForStmtAndId(statement, pageId);
                            if (cmPage == null)
                                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
                        } else cmPage = null;
                        // The export scope is resolved like the listing scope, but sorted by
                        // booking date ascending.
                        Query<CmBooking> q = sortedPagedBookings(user, cmPage, statement, acc, accs, filter, 6 /*bookingDate*/, true);
                        if (q == null || q.findCount() == 0) {
                            return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
                        }
                        bookingsToExport = q.findList();
                    }

                    Conversion conversion = form.get().getConversion(user);
                    if (conversion != null) {
                        // now export using converter
                        File tmpFile = Util.createTempFile("export", "tmp", true);
                        try (Converter converter = new Converter(conversion, tmpFile, true, new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale())) {
                            for (CmBooking booking : bookingsToExport) {
                                converter.convert(booking);
                            }
                        }
                        return ok(tmpFile).as("text/csv").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName() + ".csv"));
                    } else if (form.get().exportIds != null && !form.get().exportIds.isEmpty()) {
                        return printSelectedBookings(bookingsToExport, user, messages, referer);
                    } else {
                        // A PDF without a selection is built by printBookingsToPdf, which resolves
                        // the scope again from the same route values.
                        return printBookingsToPdf(messages, user, referer, CmPrinter.NO_START_DATE, CmPrinter.NO_END_DATE, form.get().isDTI(), accountId, year, statementId, pageId, folderId, form.get().getBookingId());
                    }
                } catch (IOException io1) {
                    return redirect(referer).flashing("HTMLerror", messages.at("bookings.export.error") + " " + Utils.getLocalizedMessage(io1, messages))
                            .flashing("warning", messages.at("bookings.export.exported", 0));
                }
            }
            // Reached when the form has errors, or when it names neither a conversion nor a PDF
            // export.
            return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
        }, executionContext.current());
    }
}
