/*
 * Shows the log list under settings for the logged-in user. The per-user filter, sort order and
 * page are stored on the server. The filter, sort and page actions only update that stored state
 * and redirect to index, which rebuilds the query from it. The query limits rows by tenant and
 * effective permissions for non-admins. For every user it also limits rows to the message names
 * visible to that user's group, and those names are cached per group in a static map. Static
 * helpers feed the filter view with drop-down options as Scala sequences and build a readable
 * summary of the active filter.
 */
package controllers;

import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.UserEffectivePermissions;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Log;
import de.businesslogics.banking.database.vo.LogFilter;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;

import io.ebean.Expression;
import io.ebean.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import models.LogFilterForm;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.settings.logs;

@Security.Authenticated(AuthenticatorFor.Settings.class)
public class Logs extends Controller {

    /**
     * Returns id/name pairs for the actor drop-down. The first pair is always empty, meaning no
     * selection, and an unknown user name gets only that pair. Admins get every user; others get
     * users of their visible tenants.
     */
    public static Seq<Tuple2<String, String>> getUsersForFilter(String userName) {
        List<Tuple2<String, String>> resultList = new ArrayList<>();

        resultList.add(Scala.Tuple("", ""));
        User operator = User.getUser( userName );
        if (operator == null)
            return Scala.toSeq( resultList );

        List<User> usersToAdd;
        if (operator.isAdmin()) // Admin
            usersToAdd = User.getAll();
        else
            usersToAdd = User.getAllForTenants( operator.getVisibleTenants(), true );
        for (User u : usersToAdd)
            resultList.add( Scala.Tuple(String.valueOf(u.getId()), Utils.addZWNJ(u.getName())) );

        return Scala.toSeq( resultList );
    }

    /**
     * Returns message-type pairs whose value and label both come from the enum name. It starts
     * with an empty pair and stops there for an unknown user.
     */
    public static Seq<Tuple2<String, String>> getTypesForFilter(String userName) {
        List<Tuple2<String, String>> resultList = new ArrayList<>();

        resultList.add(Scala.Tuple("", ""));
        User operator = User.getUser( userName );
        if (operator == null)
            return Scala.toSeq( resultList );

        // Whether any super admins are configured changes what canBeSeenByUser allows; a super
        // admin skips that check and gets every type.
        boolean superAdminsExist = !Setup.SUPER_ADMINS.isEmpty();
        boolean isSuperAdmin =  GeneralUtils.isSuperAdmin(operator);
        for (Logger.Message type : Logger.Message.values())
            if (isSuperAdmin || type.canBeSeenByUser(operator, superAdminsExist))
                resultList.add( Scala.Tuple(type.name(), Utils.addZWNJ(type.name())) );

        return Scala.toSeq( resultList );
    }

    /**
     * Joins the parts of the filter that are set with ", ", and returns an empty string when none
     * is set.
     */
    public static String getFilterDescription(LogFilter logFilter, User user, Messages messages) {
        List<String> result = new ArrayList<>();
        if (logFilter.getType() != null) {
            result.add( messages.at("logs.filter.type") + ": " + logFilter.getType() );
        }

        if (logFilter.getAccountId() != null) {
            // An account id that no longer resolves adds no part at all.
            Account account = Account.findById( logFilter.getAccountId() );
            if (account != null)
                result.add(messages.at("payment.filter.description.account", Account.getDefaultDisplayName(account)));
        }

        // A date part appears only when a comparator and at least one date are set.
        if (logFilter.getDateCompator() != null && (logFilter.getFromDate() != null || logFilter.getToDate() != null)) {
            FilterComparator.Date comparator;
            Date fromDate, toDate;
            // A BETWEEN with only one end is shown as a one-sided comparison. BETWEEN with from
            // null and to X is described as LESS with X first and null second. BETWEEN with only
            // from Y is described as GREATER with Y.
            if (logFilter.getDateCompator() == FilterComparator.Date.BETWEEN && logFilter.getFromDate() == null) {
                comparator = FilterComparator.Date.LESS;
                fromDate = logFilter.getToDate();
                toDate = null;
            }
            else if (logFilter.getDateCompator() == FilterComparator.Date.BETWEEN && logFilter.getToDate() == null) {
                comparator = FilterComparator.Date.GREATER;
                fromDate = logFilter.getFromDate();
                toDate = null;
            }
            else {
                comparator = logFilter.getDateCompator();
                fromDate = logFilter.getFromDate();
                toDate = logFilter.getToDate();
            }
            // The comparator's ordinal is the first message argument, followed by the two dates.
            result.add( messages.at("logs.filter.date", comparator.ordinal(), fromDate, toDate) );
        }

        // The actor is looked up only within the viewer's visible tenants; if it is not found
        // there, the invalid-user text with the raw id is shown instead of a name.
        if (user != null && logFilter.getFilterUserId() != null) {
            User filterUser = User.getByIdForTenants( logFilter.getFilterUserId(), user.getVisibleTenants(), true );
            String userName = (filterUser == null) ? messages.at("general.invaliduser", logFilter.getFilterUserId()) : filterUser.getName();
            result.add( BankingApiMessages.getString(messages.lang().locale(),"GeneralMessages.logs.actor") + ": " + userName );
        }

        return String.join(", ", result);
    }

    /**
     * Maps each user group to the set of Logger.Message names visible to it. The set depends only
     * on the enum, so it is computed at most once per group in normal use.
     */
    private static final Map<Logger.VisibleFor, Collection<String>> MESSAGE_NAMES_FOR_GROUP = new ConcurrentHashMap<>();
    private static Collection<String> getMessageNamesForGroup(Logger.VisibleFor userGroup) {
        // The check and the put are not atomic, so two first calls may both build the set; both
        // build the same content, and the later put simply replaces the earlier.
        if (!MESSAGE_NAMES_FOR_GROUP.containsKey(userGroup)) {
            Collection<String> visibleMessageNames = Arrays.stream( Logger.Message.values() )
                    .filter(m -> m.isVisibleForUserGroup(userGroup))
                    .map(Enum::name)
                    .collect(Collectors.toSet());
            MESSAGE_NAMES_FOR_GROUP.put(userGroup, visibleMessageNames);
        }
        return MESSAGE_NAMES_FOR_GROUP.get(userGroup);
    }


    private final FormFactory  formFactory;
    private final MessagesApi messagesApi;
    private final ClassLoaderExecutionContext executionContext;


    @Inject
    public Logs(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory  = formFactory;
        this.messagesApi  = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * With filterActive false, the stored filter is only switched off and saved, so its criteria
     * are kept for later. With true, the request is bound; errors re-render the list with the
     * bound form, and otherwise saveData writes the form into the filter.
     */
    public Result filterForm(Http.Request request, boolean filterActive) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        LogFilter filter = LogFilter.getFilter(user);

        if (!filterActive) {
            filter.setActive(false);
            filter.save();
        }
        else {
            filter.setActive(true);

            Form<LogFilterForm> form = formFactory.form(LogFilterForm.class).bindFromRequest( request );
            if (form.hasErrors())
                return index(request, form);

            LogFilterForm data = form.get();
            data.saveData(filter);
        }

        return redirect( routes.Logs.index() );
    }

    /**
     * Stores the chosen column and direction for the LOGS table, then redirects so index reads
     * them back.
     */
    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        new SortingHandler(user, Sorting.Table.LOGS).updateSort(sort, ascending);
        return redirect( routes.Logs.index() );
    }

    /**
     * Stores page and page size the same way; the redirect makes index apply them.
     */
    public Result indexPage(Http.Request request, int page, int pageSize) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        new SortingHandler(user, Sorting.Table.LOGS).updatePage(page, pageSize);
        return redirect( routes.Logs.index() );
    }

    public Result index(Http.Request request) {
        return index(request, null);
    }
    /**
     * logFilterForm is non-null only when filterForm passes a form with binding errors, so those
     * errors and values are shown instead of the stored filter.
     */
    private Result index(Http.Request request, Form<LogFilterForm> logFilterForm) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        if (user  == null)
            return redirect( routes.Application.index())
                    .flashing( "warning", messagesApi.preferred(request).at("general.noPermission") );

        LogFilter filter = LogFilter.getFilter(user);
        if (logFilterForm == null) {
            LogFilterForm data = new LogFilterForm(filter);
            logFilterForm = formFactory.form(LogFilterForm.class).fill(data);
        }
        // An inactive filter still fills the form above, but is set to null here so the query
        // ignores it.
        if (filter != null && !filter.isActive())
            filter = null;

        SortingHandler sorting = new SortingHandler(user, Sorting.Table.LOGS);

        Query<Log> query = logQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter);

        sorting.computeForQuery(query);

        // Page numbers are zero-based: the first row is page times page size. Page 2 with size 25
        // starts at row 50.
        return ok( logs.render( query.setMaxRows(sorting.getPageSize())
                        .setFirstRow(sorting.getPageNumber() * sorting.getPageSize())
                        .findPagedList().getList(),
                logFilterForm, filter, sorting, request, messagesApi.preferred(request) ));
    }

    private Query<Log> logQuery(User user, int sort, boolean asc, LogFilter filter) {
        Query<Log> query = DB.find(Log.class);
        // Non-admins only see logs whose tenant is among their visible tenants.
        if (!user.isAdmin())
            query.where().in("tenant", user.getVisibleTenants()).query();

        boolean superAdminsExist = !Setup.SUPER_ADMINS.isEmpty();
        boolean isSuperAdmin = GeneralUtils.isSuperAdmin(user);
        // super admins, and admins when no super admins are configured, see every message type
        Logger.VisibleFor userGroup;
        // Trace: an admin who is not a super admin, with no super admins configured, gives (false
        // || false) && true = false, so the SUPER_ADMINS group applies. A tenant admin who is not
        // an admin gives TENANT_ADMINS, and a plain user gives ALL.
        if ((superAdminsExist || !user.isAdmin()) && !isSuperAdmin) {
            if (user.isAdmin())
                userGroup = Logger.VisibleFor.ADMINS;
            else if (user.isTenantAdmin())
                userGroup = Logger.VisibleFor.TENANT_ADMINS;
            else
                userGroup = Logger.VisibleFor.ALL;
        }
        else
            userGroup = Logger.VisibleFor.SUPER_ADMINS;
        // Applied for every user, including super admins, whose group selects the set of names
        // visible to super admins.
        query.where().in("messageName", getMessageNamesForGroup(userGroup));

        // Narrows non-admins further by their effective permissions, added to the same query.
        if (!user.isAdmin())
            UserEffectivePermissions.addUserEffectivePermissions(user, query, false);

        if (filter != null) {
            Expression filterExpr = filter.getExpression();
            if (filterExpr != null)
                query.where(filterExpr);
        }

        // Soft-deleted log rows are included in the result.
        query.setIncludeSoftDeletes();

        // Column 0 sorts by log time and column 1 by actor name; any other value leaves the query
        // unordered.
        switch (sort) {
            case 0: if (asc) query = query.order("logTime asc");
                else query = query.order("logTime  desc");
                break;
            case 1: if (asc) query = query.order("actor.name ASC");
                else query = query.order("actor.name DESC");
                break;
        }

        return query;
    }
}
