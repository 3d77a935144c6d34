/*
 * Builds the cash-manager page that lists bookings from DTI files for the user's accounts,
 * narrowed to one account, one statement, or the child bookings of one parent booking. The public
 * dti and dtiByBooking actions delegate to the private dti, which resolves the visible accounts,
 * checks that the requested account or booking is accessible, prepares default forms and loads
 * bookings through sortedPagedBookings. The dti_sort, dti_pageSize and dti_filterForm actions
 * store per-user state (sorting through SortingHandler, the filter through CmBookingFilter) and
 * then redirect back, so the next dti call reads that stored state again. Only a filter form with
 * binding errors re-renders the page directly, keeping the user's input and errors.
 */
package controllers;

import controllers.util.BigDecimalFormatter;
import controllers.util.DateFormatter;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmBookingFilter;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.BookingSQLBuilder;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.persistence.DBType;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import models.BookingFilterForm;
import models.CmDateRangeForm;
import models.CmFolderIdForm;
import models.DeleteForm;
import models.cm.BookingExportForm;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.cm.dti;

/**
 * Controller for the DTI view of the cash-manager, with its sort, page size and filter actions.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class DtiView extends Controller {

    /**
     * Creates the empty, filled and request-bound forms used by every action.
     */
    private final FormFactory formFactory;

    /**
     * Supplies the request's preferred Messages for flash warnings and page rendering.
     */
    private final MessagesApi messagesApi;


    /**
     * Creates a new DtiView. Only required for injecting services
     *
     * @param formFactory play FormFactory
     */
    @Inject
    public DtiView(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        // Registers the BigDecimal and Date formatters on the shared Formatters, so form fields of
        // these types bind through them; this runs each time an instance is constructed.
        formatters.register(BigDecimal.class, new BigDecimalFormatter());
        formatters.register(Date.class, new DateFormatter());
        this.messagesApi = messagesApi;
    }

    /**
     * The dti method shows the bookings of the selected statement for the selected account.
     *
     * @param request     the http request
     * @param accountId   the id of the selected account
     * @param statementId the id of the selected statement
     * @param selectedIds the statementIds of selected dtiFiles as comma-separated String
     * @return the play Result with the cm_dti page
     */
    public Result dti(Http.Request request, Integer accountId, Integer statementId, String selectedIds) {
        // Passes null for bookingId and all forms, so the private dti creates default forms and
        // does not check a parent booking.
        return this.dti(request, accountId, statementId, null, null, null, null, null, selectedIds);
    }

    public Result dtiByBooking(Http.Request request, Integer bookingId) {
        // Uses -1 as the account id, which the private dti treats as "no account selected"; this
        // skips the noSuchAccount redirect and lets the query select children of the given
        // booking.
        return this.dti(request, -1, null, bookingId, null, null, null, null, null);
    }

    /**
     * The dti method shows the bookings of the selected statement for the selected account.
     *
     * @param request          the http request
     * @param accountId        the id of the selected account
     * @param statementId      the id of the selected statement
     * @param bookingId        id for dti with specific booking
     * @param filterForm       a filter form
     * @param dateRangeForm    a date range form
     * @param moveToFolderForm a move-to-folder form
     * @param deleteForm       a delete form
     * @param selectedIds      the statementIds of selected dtiFiles as comma-separated String
     * @return the play Result with the cm_dti page
     */
    private Result dti(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, Form<BookingFilterForm> filterForm,
                       Form<CmDateRangeForm> dateRangeForm, Form<CmFolderIdForm> moveToFolderForm, Form<DeleteForm> deleteForm,
                       String selectedIds) {
        // The user name is the attribute set by the CM authenticator on this authenticated
        // request.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_DTI);
        Messages messages = messagesApi.preferred(request);

        List<Account> accs = new ArrayList<>();
        Account acc = null;
        // A CM preference decides whether the account list is limited to accounts with payment
        // permissions.
        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        List<Account> allAccounts = Account.findAccounts(user, null, null, checkPermission);
        // Keeps only accounts that have at least one DTI file; acc is set only if the requested id
        // is one of those, so an account without DTI files counts as not found.
        for (Account account : allAccounts) {
            if (CmStatement.findCountDtiFiles(account, null, null, true) > 0) {
                accs.add(account);
                if (account.getId().equals(accountId)) {
                    acc = account;
                }
            }
        }
        // Any id other than -1 that did not match leads back to the all-accounts view with a
        // warning, e.g. accountId 42 for an account the user cannot see.
        if (acc == null && accountId != -1) {
            return redirect(routes.DtiView.dti(-1, null, null)).flashing("warning", messages.at("cm.error.noSuchAccount"));
        }
        accs.sort(Comparator.comparing(Account::getDefaultDisplayName));

        CmStatement statement = null;
        List<CmStatement> statements = null;
        if (acc != null) {
            // The statement list is loaded only when an account is selected; otherwise statements
            // stays null for the view.
            statements = CmStatement.findDtiFiles(acc, 0, 20, true, null, null, true).getList();
            if (statementId != null) {
                // The lookup is constrained to acc, so a statement id belonging to a different
                // account yields null and the query falls back to the whole account.
                statement = this.statementForAccountAndId(acc, statementId);
            }
        }

        if (bookingId != null) {
            CmBooking parentBooking = CmBooking.findById(bookingId);
            // The parent booking must exist and belong to one of all the user's accounts (not only
            // those with DTI files); otherwise the user is redirected with a warning.
            if (parentBooking == null || !allAccounts.contains(parentBooking.getAccount())) {
                return redirect(routes.DtiView.dti(-1, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
            }
        }

        CmBookingFilter filter = CmBookingFilter.getFilter(user);
        // A form passed in from the error path of dti_filterForm is kept as is; otherwise the form
        // is filled from the stored filter.
        if (filterForm == null) {
            BookingFilterForm data = BookingFilterForm.getData(filter);
            filterForm = this.formFactory.form(BookingFilterForm.class).fill(data);
        }
        // An inactive filter is turned into null, so sortedPagedBookings adds no filter expression
        // and calls getExpression with true.
        if(!filter.isFilterActive()) {
            filter = null;
        }

        // Default date range is one month back to now; accountIds is the id as text, e.g. 7
        // becomes "7" and the sentinel -1 becomes "-1".
        if (dateRangeForm == null) {
            CmDateRangeForm dateValues = new CmDateRangeForm();
            dateValues.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
            dateValues.toDate = new Date();
            dateValues.accountIds = ""+accountId;
            dateRangeForm = formFactory.form(CmDateRangeForm.class).fill(dateValues);
        }

        if (moveToFolderForm == null) {
            CmFolderIdForm values = new CmFolderIdForm();
            values.accountIds = ""+accountId;
            moveToFolderForm = formFactory.form(CmFolderIdForm.class).fill(values);
        }

        if (deleteForm == null) {
            DeleteForm values = new DeleteForm();
            // The delete form's selection ids are also prefilled with the account id as text.
            values.selectionIds = ""+accountId;
            deleteForm = formFactory.form(DeleteForm.class).fill(values);
        }
        Form<BookingExportForm> exportForm = formFactory.form(BookingExportForm.class).fill(new BookingExportForm());


        List<CmBooking> bookings;
        // Uses the user's stored sort column and direction; a null query means no selection
        // expression could be built.
        Query<CmBooking> q = sortedPagedBookings(acc, statement, bookingId, accs, filter, sorting.getSortingColumn(), sorting.isSortingAscending());
        if (q != null) {
            // The sorting handler gets the query before findList runs it; in the empty case it
            // gets the empty list instead.
            sorting.computeForQuery(q);
            bookings = q.findList();
        } else {
            bookings = new ArrayList<>(0);
            sorting.computeForList(bookings);
        }

        CheckedState checkedState = new CheckedState(user, statement, null, bookings, null);

        return ok(dti.render(acc, accs, statement, statements, bookingId, bookings, sorting,
                filterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm,
                selectedIds,checkedState, request, messages));
    }


    /**
     * Stores the new sort column and direction for the user, then redirects to the booking view
     * when bookingId is set, otherwise to the account and statement view.
     */
    public Result dti_sort(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_DTI).updateSort(sort, asc);
        if(bookingId != null) {
            return redirect(routes.DtiView.dtiByBooking(bookingId));
        } else {
            return redirect(routes.DtiView.dti(accountId, statementId, null));
        }
    }

    /**
     * Stores the page and page size the same way as dti_sort and redirects by the same rule.
     */
    public Result dti_pageSize(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, int page, int pageSize) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_DTI).updatePage(page, pageSize);
        if(bookingId != null) {
            return redirect(routes.DtiView.dtiByBooking(bookingId));
        } else {
            return redirect(routes.DtiView.dti(accountId, statementId, null));
        }
    }

    /**
     * Switching off only clears the active flag and saves, so the stored filter criteria survive
     * for the next activation.
     */
    public Result dti_filterForm(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, boolean filterActive) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        CmBookingFilter filter = CmBookingFilter.getFilter(user);
        if(!filterActive) {
            filter.setFilterActive(false);
            filter.save();
        } else {
            // The active flag is set before saveData, so it belongs to the filter state that
            // saveData stores.
            filter.setFilterActive(true);
            Form<BookingFilterForm> filterForm = this.formFactory.form(BookingFilterForm.class).bindFromRequest(request);
            // On binding errors all four forms are bound from the request and the page is rendered
            // directly, so the user sees the errors instead of losing input through a redirect.
            if (filterForm.hasErrors()) {
                Form<CmDateRangeForm> dateRangeForm = this.formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
                Form<CmFolderIdForm> moveToFolderForm = this.formFactory.form(CmFolderIdForm.class).bindFromRequest(request);
                Form<DeleteForm> deleteForm = this.formFactory.form(DeleteForm.class).bindFromRequest(request);
                if(bookingId != null) {
                    // With a bookingId the account is forced to -1 so the private dti does not
                    // redirect because of an account check.
                    accountId=-1;
                }
                return dti(request, accountId, statementId, bookingId, filterForm, dateRangeForm, moveToFolderForm, deleteForm, null);
            } else {
                BookingFilterForm data = filterForm.get();
                data.saveData(filter);
            }
        }

        if(bookingId != null) {
            return redirect(routes.DtiView.dtiByBooking(bookingId));
        } else {
            return redirect(routes.DtiView.dti(accountId, statementId, null));
        }
    }


    private CmStatement statementForAccountAndId(Account acc, Integer statementId) {
        // Both conditions are combined with AND; findOne yields null when the id does not exist
        // for this account.
        Expression expr = Expr.eq("account", acc);
        expr = Expr.and(expr, Expr.eq("id", statementId));
        return DB.find(CmStatement.class).where(expr).findOne();
    }

    /**
     * Scope precedence is statement, then account, then parent booking, then all given accounts;
     * no limit or offset is set here. Returns null when no selection expression results, and the
     * caller then shows an empty list.
     */
    public static Query<CmBooking> sortedPagedBookings(Account acc, CmStatement statement, Integer bookingId, List<Account> accounts, CmBookingFilter filter, int sort, boolean asc) {
        BookingSQLBuilder sqlBuilder = new BookingSQLBuilder();
        // Virtual DTI bookings are included in the builder's selection.
        sqlBuilder.setShowVirtualDTI(true);
        Expression expr = null;
        if (statement != null) {
            sqlBuilder.addCmStatement(statement);
        } else if (acc != null) {
            sqlBuilder.addDTIAccount(acc);
        }
        else if(bookingId != null) {
            // The booking branch uses a direct column expression on parent_booking_id, so the
            // builder's expression is not used and the builder stays empty.
            expr = Expr.eq("parent_booking_id", bookingId);
        }
        else {
            for (Account a : accounts) {
                sqlBuilder.addDTIAccount(a);
            }
        }
        if(expr == null) {
            expr = sqlBuilder.getExpression(filter == null);
        }
        if (expr != null) {
            // An active filter's expression is ANDed with the scope expression, so it can only
            // narrow the result.
            if (filter != null && filter.getExpression() != null) {
                expr = Expr.and(expr, filter.getExpression());
            }
            Query<CmBooking> q = DB.find(CmBooking.class).where(expr);
            String dateSortDirection;
            // On PostgreSQL, null dates are sorted as the smallest value: ASC NULLS FIRST and DESC
            // NULLS LAST; other databases get plain ASC or DESC with their own null placement.
            if(DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                dateSortDirection = asc ? "ASC NULLS FIRST" : "DESC NULLS LAST";
            }else{
                dateSortDirection = asc ? "ASC" : "DESC";
            }
            // Sort codes 1 to 5 select a column; any other value, e.g. 0, orders by booking date.
            // The date orderings use pos in the same direction as a tie-breaker, e.g. sort 0, asc
            // on PostgreSQL gives "bookingDate ASC NULLS FIRST, pos asc".
            switch (sort) {
                case 1: //Valuta
                    if (asc) {
                        q = q.order("valueDate " + dateSortDirection + ", pos asc");
                    } else {
                        q = q.order("valueDate " + dateSortDirection + ", pos desc");
                    }
                    break;
                case 2: //Empfänger
                    if (asc) {
                        // Rows with the same counterparty are ordered by localParty in the same
                        // direction.
                        q = q.order("counterParty asc, localParty asc");
                    } else {
                        q = q.order("counterParty desc, localParty desc");
                    }
                    break;
                case 3: //Verwendungszweck
                    if (asc) {
                        q = q.order("purposeOverview asc");
                    } else {
                        q = q.order("purposeOverview desc");
                    }
                    break;
                case 4: //Betrag
                    if (asc) {
                        q = q.order("amount asc");
                    } else {
                        q = q.order("amount desc");
                    }
                    break;
                case 5: //Kontostand
                    if (asc) {
                        q = q.order("balance asc");
                    } else {
                        q = q.order("balance desc");
                    }
                    break;
                default: //Buchungstag
                    if (asc) {
                        q = q.order("bookingDate " + dateSortDirection + ", pos asc");
                    } else {
                        q = q.order("bookingDate " + dateSortDirection + ", pos desc");
                    }
                    break;
            }
            return q;
        }
        return null;
    }

}
