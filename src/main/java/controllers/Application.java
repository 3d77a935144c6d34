/*
 * Serves the authenticated start page and a set of small JSON and redirect endpoints around it.
 * The page shows one of three layouts: a bank-user table for admins when the branding asks for it,
 * a value or booking balance table when the user may view statements and has enabled it, or a page
 * with neither table. Paging, sorting, grouping, column layout and filter choices are not passed
 * between requests. They are saved through SortingHandler and SimpleTextFilter for the user and
 * read back on each render, so the mutating actions save first and then render or redirect. Each
 * page render also computes the counters for signable open orders, folder files and statements.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.FolderFileItem;
import controllers.util.SortingHandler;
import controllers.util.UserNotificationHandler;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmCheck;
import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.LoginMessage;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SimpleTextFilter;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.ValueBalancesDataProvider;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.persistence.DBType;
import de.businesslogics.util.Currency;
import de.businesslogics.util.IProgressMonitorWrapper;
import de.businesslogics.util.PaymentUtils;

import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import models.SimpleTextForm;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Lang;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.index;

/**
 * Every action reads the login name from the Security.USERNAME request attribute that this
 * authenticator fills in, and loads the User from it.
 */
@Security.Authenticated(Authenticator.class)
public class Application extends Controller {

    /**
     * Resolves the request's preferred Messages, used for rendering and for the language passed to
     * localized lookups.
     */
    private final MessagesApi messagesApi;

    /**
     * Binds request data into typed and dynamic forms and fills the filter form shown above the
     * user table.
     */
    private final FormFactory formFactory;

    /**
     * Supplies the executor for the asynchronous push-registration work.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Builds a JSON object with the route to fetchDesOverview and the fetchNow flag, then
     * Base64-encodes it. Readers must Base64-decode the value before parsing it as JSON.
     */
    public static String loadIndexPageJsParameters(boolean fetchNow) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("fetchOverviewLink", controllers.routes.Application.fetchDesOverview().toString());
        resultJson.put("fetchNow", fetchNow);

        // asciiStringify escapes any non-ASCII characters, so encoding the string as US_ASCII
        // loses nothing before Base64 encoding.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    @Inject
    public Application(MessagesApi messagesApi, FormFactory formFactory, ClassLoaderExecutionContext executionContext) {
        this.messagesApi = messagesApi;
        this.formFactory = formFactory;
        this.executionContext = executionContext;
    }

    /**
     * All four nulls mean no paging or sort change, so the user table renders with the sorting
     * already stored for START_PAGE_USERS.
     */
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        if (user.isAdmin() && Branding.getBranding().showUserTableForOneBankAtStartpage()) {
            return handleUserTable(request,null, null, null, null);
        } else {
            return handleAccountTableValueBalance(request);
        }
    }

    /**
     * The filter is saved and then re-read through index, which shows it only when the
     * admin-and-branding condition of index holds.
     */
    public Result usersFilter(Http.Request request, boolean filterActive) {
        Users.setupUsersFilter(request, filterActive, formFactory);
        return redirect(routes.Application.index());
    }

    /**
     * Only the sort pair is non-null here, so the stored page stays as it is.
     */
    public Result usersSort(Http.Request request, int sort, boolean ascending) {
        return handleUserTable(request,null, null, sort, ascending);
    }

    /**
     * Only the page pair is non-null, so the stored sort column and direction stay as they are.
     */
    public Result usersWithPage(Http.Request request, int pageNumber, int pageSize) {
        return handleUserTable(request,pageNumber, pageSize, null, null);
    }

    /**
     * true selects value balances for the provider and the view.
     */
    public Result handleAccountTableValueBalance(Http.Request request) {
        return handleAccountTable(request,true);
    }

    /**
     * false selects booking balances, using the same stored CM_VALUE_BALANCES2 settings as value
     * balances.
     */
    public Result handleAccountTableBookingBalance(Http.Request request) {
        return handleAccountTable(request,false);
    }

    /**
     * Saves the group id as a string under "Group". handleAccountTable reads it back with
     * Integer.parseInt, so both balance modes share the chosen group.
     */
    public Result handleAccountTable_group(Http.Request request, Integer group, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).setProperty("Group", String.valueOf(group));
        return handleAccountTable(request, valueBalances);
    }

    /**
     * Persists the page before rendering, so later renders without parameters keep this page.
     */
    public Result accountsWithPage(Http.Request request, int pageNumber, int pageSize, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).updatePage(pageNumber, pageSize);
        return handleAccountTable(request, valueBalances);
    }

    /**
     * Persists column and direction the same way; the render below reads them back from the
     * handler.
     */
    public Result accountsWithSort(Http.Request request, boolean valueBalances, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).updateSort(sort, asc);
        return handleAccountTable(request, valueBalances);
    }

    /**
     * The form text must be URL-safe Base64 of a JSON push subscription with "endpoint" and a
     * "keys" object holding "p256dh" and "auth". User, form and language are resolved on the
     * request thread, and the lambda uses only these captured values.
     */
    public CompletionStage<Result> registerUserNotification(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        Lang lang = this.messagesApi.preferred(request).lang();
        return CompletableFuture.supplyAsync(() -> {
            try {
                // An IOException from parsing is logged and still answered with ok. A Base64 error
                // or a missing key throws an unchecked exception, which completes the future
                // exceptionally instead.
                JsonNode node = Json.parse(Base64.getUrlDecoder().decode(form.get().text));
                String url = node.get("endpoint").asText();
                node = node.get("keys");
                // The user's preferred language code is stored with the subscription next to the
                // endpoint and both keys.
                UserNotificationHandler.getInstance().registerPushNotification(user, lang.code(), url,
                        node.get("p256dh").asText(), node.get("auth").asText());
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to register push notification!", e);
            }
            return ok();
        }, this.executionContext.current());
    }


    /**
     * The balance table needs both the statement-viewing permission and the
     * SHOW_BALANCE_LIST_ON_START_PAGE preference. Otherwise the page renders with no tables.
     */
    private Result handleAccountTable(Http.Request request, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        boolean allowCM = PreferenceUtil.doAllowViewAccountStatements(user);
        boolean preferenceSet = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE);

        if (allowCM && preferenceSet) {
            SortingHandler accountSorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2);

            // safeParseInt falls back to DEFAULT_DATE_COUNT when the "Datecount" property gives no
            // usable number.
            int dateCount = BalanceLists.safeParseInt(accountSorting, "Datecount", BalanceLists.DEFAULT_DATE_COUNT);
            // Unlike the date properties, "Group" goes through Integer.parseInt directly, so only
            // a missing property falls back to -1.
            int groupId = Integer.parseInt(accountSorting.getProperty("Group", "-1"));

            // Whatever findById returns for the id, -1 included, goes unchanged to both the
            // provider and the view.
            CmValueGroup group = CmValueGroup.findById(groupId, user);

            // The day offset from today to the first shown date. With the default -3, a request on
            // the 10th starts at the 7th.
            int diff = BalanceLists.safeParseInt(accountSorting, "Datediff", -3);

            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, diff);
            // getTime captures the moment before the Calendar itself is handed to the provider, so
            // the view gets the date computed here.
            Date startDate = c.getTime();
            boolean dateAsc = BalanceLists.isDateAscSorted(accountSorting);

            IProgressMonitorWrapper monitorDummy = ProgressMonitorDummy.getInstance();

            DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);

            // The provider gets the same Calendar, the stored date count and the value-or-booking
            // flag. A fresh preference store is used for it.
            ValueBalancesDataProvider provider = new ValueBalancesDataProvider(group, c, dateCount, valueBalances, store, monitorDummy);
            // The provider's result is cut to the page stored in accountSorting.
            ValueBalancesDataProvider.Data[] data = BalanceLists.getPagedBalanceListsData(user, provider, accountSorting);

            // Argument positions matter: the first two slots belong to the user table, the next
            // two balance slots and the filter pair stay null here.
            return ok(index.render(null, null, data,
                    startDate, dateCount, dateAsc, valueBalances, accountSorting, group, getNumberOfNewDesOrders(user),
                    getNumberOfNewFolderFiles(user), getNumberOfNewStatements(user),
                    null, null, request, this.messagesApi.preferred(request)));
        }

        // Fallback with every table slot null. Only the three counters are filled, and the balance
        // flag is passed as true.
        return ok(index.render(null, null, null,
                null, null, null, true, null, null, getNumberOfNewDesOrders(user),
                getNumberOfNewFolderFiles(user), getNumberOfNewStatements(user),
                null, null, request, this.messagesApi.preferred(request)));
    }

    /**
     * Page and sort changes come as nullable pairs. Each pair is saved only when both of its
     * values are present, and the query then uses the combined stored state.
     */
    private Result handleUserTable(Http.Request request, Integer pageNumber, Integer pageSize, Integer sort,
                                   Boolean sortAscending) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.START_PAGE_USERS);
        Messages messages = this.messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();

        // For users who do not manage users, the page renders without the user table or filter
        // form.
        if (Users.isNotManagingUser(messages, user, flashMap)) {
            return ok(index.render(null, null, null,
                    null, null, null, true, null,
                    null, getNumberOfNewDesOrders(user),
                    getNumberOfNewFolderFiles(user), getNumberOfNewStatements(user),
                    null, null, request, this.messagesApi.preferred(request)));
        }

        // The stored filter text always pre-fills the form. It restricts the query only while the
        // filter is active.
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
        Expression filterExpression = null;
        if (filter.isFilterActive()) {
            filterExpression = BankUser.getFilterExpression(filter.getFilterText());
        }
        SimpleTextForm filterValue = new SimpleTextForm();
        filterValue.text = filter.getFilterText();
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(filterValue);
        // The view receives the filter text only while the filter is active.
        String filterText = filter.isFilterActive() ? filter.getFilterText() : null;

        // Saved before bankUserQuery runs, so the query sees the new page.
        if (pageNumber != null && pageSize != null) {
            sorting.updatePage(pageNumber, pageSize);
        }

        if (sort != null && sortAscending != null) {
            sorting.updateSort(sort, sortAscending);
        }

        // findList runs the query here, so the view receives a loaded list rather than a query.
        Query<BankUser> bankUsers = bankUserQuery(sorting, filterExpression);
        return ok(index.render(bankUsers.findList(), sorting,
                null, null, null, true, null,
                null, null, getNumberOfNewDesOrders(user),
                getNumberOfNewFolderFiles(user), getNumberOfNewStatements(user),
                filterForm, filterText, request, this.messagesApi.preferred(request)));
    }


    /**
     * Limits the list to bank users that have a defaultUser. A branding url or hostId, when set,
     * also limits it to banks with that value.
     */
    private Query<BankUser> bankUserQuery(SortingHandler sorting, Expression filterExpression) {
        ExpressionList<BankUser> expr = DB.find(BankUser.class).where().isNotNull("defaultUser");

        if (Branding.getBranding().getUrl() != null) {
            expr = expr.eq("bank.url", Branding.getBranding().getUrl());
        }

        if (Branding.getBranding().getHostId() != null) {
            expr = expr.eq("bank.hostId", Branding.getBranding().getHostId());
        }

        if (filterExpression != null) {
            // add changes the expression list in place, so its return value is not needed.
            expr.add(filterExpression);
        }

        Query<BankUser> query = expr.query();

        // The sorting handler sees the query before any order is set. The stored column index then
        // picks the ORDER BY below.
        sorting.computeForQuery(query);
        int sort = sorting.getSortingColumn();
        boolean asc = sorting.isSortingAscending();
        // Column indexes 0 to 4 map to tenant name, customer id, default user, status and last
        // login. Any other index adds no ordering here.
        switch (sort) {
            case 0:
                if (asc) {
                    query = query.order("bank.tenant.name asc");
                } else {
                    query = query.order("bank.tenant.name desc");
                }
                break;
            case 1:
                if (asc) {
                    query = query.order("bank.customerId asc");
                } else {
                    query = query.order("bank.customerId desc");
                }
                break;
            case 2:
                if (asc) {
                    query = query.order("default_user asc");
                } else {
                    query = query.order("default_user desc");
                }
                break;
            case 3:
                if (asc) {
                    // The status column sorts by deactivated first and then by state, both in the
                    // same direction.
                    query = query.order("deactivated asc, state asc");
                } else {
                    query = query.order("deactivated desc, state desc");
                }
                break;
            case 4:
                String orderByClause;
                if (asc) {
                    orderByClause = "user.lastLogin ASC";
                    // On PostgreSQL, nulls sort last in ascending order unless told otherwise.
                    // These clauses make users without a last login come first when ascending and
                    // last when descending. Other database types keep their own null placement.
                    if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                        orderByClause += " NULLS FIRST";
                    }
                } else {
                    orderByClause = "user.lastLogin DESC";
                    if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                        orderByClause += " NULLS LAST";
                    }
                }
                query = query.order(orderByClause);
                break;
        }
        return query;
    }

    /**
     * Counts only the user's open orders flagged signable.
     */
    private long getNumberOfNewDesOrders(User user) {
        return DsOpenOrder.queryForUser(user).where().eq("signable", true).findCount();
    }

    /**
     * The whole list is loaded just to take its size.
     */
    private int getNumberOfNewFolderFiles(User user) {
        return FolderFileItem.findForUser(user).size();
    }

    /**
     * When DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS is set, only accounts the user has
     * payment permission for are counted.
     */
    private long getNumberOfNewStatements(User user) {
        DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
        boolean checkPermission = preferences.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);

        return CmCheck.getAccountCountByUser(user, checkPermission);
    }

    public Result addDecimals(Http.Request request) {
        return calculateDecimals(request, false);
    }

    /**
     * Expects a JSON body whose "data" array holds "amount-currency" strings. It sums per currency
     * and returns two localized summaries, "sum" and "sumFiles", that also report the item count.
     */
    public Result addSumsWithCurrencyDecimals(Http.Request request) {
        Messages messages = this.messagesApi.preferred(request);
        List<String> decimalStrings = new ArrayList<>();

        try {
            JsonNode dataNode = request.body().asJson().get("data");
            if (dataNode != null) {
                Iterator<JsonNode> decimalsIterator = dataNode.elements();
                while (decimalsIterator.hasNext()) {
                    JsonNode json = decimalsIterator.next();
                    decimalStrings.add(json.asText());
                }
            }

            HashMap<String, BigDecimal> curAmountMap = new HashMap<>();
            int count = 0, countWithoutCurrency = 0;
            BigDecimal result = BigDecimal.ZERO;

            ObjectNode resultJson = Json.newObject();
            for (String decimalString : decimalStrings) {
                count++;

                // Splits only at the last hyphen, so a leading minus stays with the amount. For
                // example, "-12.50-EUR" gives ["-12.50", "EUR"], and "100" gives a single element.
                String[] info = decimalString.split("-(?=[^-]*$)");

                String amount = info[0];
                String currency;
                if (info.length == 1) {
                    // Information about currency is missing, assume EUR
                    currency = "EUR";
                } else {
                    currency = info[1];
                }

                // An item with an empty amount, such as "-EUR", counts toward count and
                // countWithoutCurrency but adds to no sum. For example, ["10-EUR", "2.5-EUR",
                // "5-USD", "-EUR"] gives EUR 12.5 and USD 5, with count 4 and countWithoutCurrency
                // 1.
                if (amount != null && !amount.isEmpty()) {
                    BigDecimal am = curAmountMap.get(currency);
                    if (am == null) {
                        am = BigDecimal.ZERO;
                    }

                    // A non-numeric amount makes BigDecimal throw here. The catch below then turns
                    // the whole request into a bad request.
                    am = am.add(new BigDecimal(amount));
                    curAmountMap.put(currency, am);
                } else {
                    countWithoutCurrency += 1;
                }
            }

            StringBuilder amount = new StringBuilder();
            // The map is a HashMap, so the order of currencies in the joined text is not fixed.
            for (Map.Entry<String, BigDecimal> entry : curAmountMap.entrySet()) {
                String currency = entry.getKey();
                BigDecimal totalSum = entry.getValue();

                String tmp;
                if (currency == null) {
                    tmp = PaymentUtils.formatAmount(totalSum, (Currency) null, messages.lang().locale());
                } else {
                    tmp = PaymentUtils.formatAmount(totalSum, Currency.getInstance(currency), messages.lang().locale());
                }

                if (!amount.toString().isEmpty()) {
                    amount.append(", ");
                }
                amount.append(tmp);
            }

            String toReturn;
            String toReturnFiles;
            // The message variant that counts items without an amount gets countWithoutCurrency as
            // a third argument after count and the joined sums.
            if (countWithoutCurrency > 0) {
                toReturn = MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfoCountNoAmout"),
                        count, amount, countWithoutCurrency);
                toReturnFiles = MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfoFilesCountNoAmout"),
                        count, amount, countWithoutCurrency);
            } else {
                toReturn = MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfo"), count, amount);
                toReturnFiles = MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfoFiles"), count, amount);
            }

            resultJson.put("sum", toReturn);
            resultJson.put("sumFiles", toReturnFiles);

            return ok(Json.asciiStringify(resultJson));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to add up decimals '" + Arrays.toString(decimalStrings.toArray()) + "'", e);
            return badRequest(Utils.getLocalizedMessage(e, messages));
        }
    }

    public Result multiplyDecimals(Http.Request request) {
        return calculateDecimals(request, true);
    }

    /**
     * Folds every "data" string into one BigDecimal, starting from 1 when multiplying and 0 when
     * adding, so an empty list gives "1" or "0". For example, ["1.5", "2"] gives sum "3.5" or
     * product "3.0". toPlainString keeps results such as 1E+3 as "1000".
     */
    private Result calculateDecimals(Http.Request request, boolean multiply) {
        Messages messages = this.messagesApi.preferred(request);
        List<String> decimalStrings = new ArrayList<>();

        try {
            JsonNode dataNode = request.body().asJson().get("data");
            if (dataNode != null) {
                Iterator<JsonNode> decimalsIterator = dataNode.elements();
                while (decimalsIterator.hasNext()) {
                    JsonNode json = decimalsIterator.next();
                    decimalStrings.add(json.asText());
                }
            }

            BigDecimal result = multiply ? BigDecimal.ONE : BigDecimal.ZERO;

            ObjectNode resultJson = Json.newObject();
            for (String decimalString : decimalStrings) {
                BigDecimal decimal = new BigDecimal(decimalString);
                result = multiply ? result.multiply(decimal) : result.add(decimal);
            }

            resultJson.put(multiply ? "product" : "sum", result.toPlainString());
            return ok(Json.asciiStringify(resultJson));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to " + (multiply ? "multiply" : "add up") + " decimals '" + Arrays.toString(decimalStrings.toArray()) + "'", e);
            return badRequest(Utils.getLocalizedMessage(e, messages));
        }
    }

    /**
     * Runs the order fetch synchronously, then counts signable orders, so the count includes what
     * was just fetched. A fetch error is added as "error" next to the count.
     */
    public Result fetchDesOverview(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = this.messagesApi.preferred(request);
        ObjectNode resultJson = Json.newObject();

        Map<String, String> flashMap = DesOverview.fetchDesOverviewSync(user, messages);
        if (Utils.hasErrorFlash(flashMap)) {
            resultJson.put("error", flashMap.get("error"));
        }

        resultJson.put("numberOfNewDesOrders", getNumberOfNewDesOrders(user));

        return ok(Json.asciiStringify(resultJson));
    }

    /**
     * valueOf fails with an exception for an unknown or missing tableId. After saving order and
     * visibility, the redirect goes to the table's own route if it has one, then the referer, then
     * index.
     */
    public Result setTableColumns(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        DynamicForm form = formFactory.form().bindFromRequest(request);
        Sorting.Table table = Sorting.Table.valueOf(form.get("tableId"));
        String columnOrder = form.get("column_order");
        String columnVisibility = form.get("column_visibility");

        SortingHandler sorting = new SortingHandler(user, table);
        sorting.setColumnOrder(columnOrder);
        sorting.setColumnVisibilities(columnVisibility);

        SortingHandler.TableHandler handler = SortingHandler.TableHandler.getHandler(table);
        if (handler != null && handler.getRedirectRoute() != null) {
            return redirect(handler.getRedirectRoute());
        }

        String referer = Utils.getHeaderValue(request, "referer");
        if (referer != null && !referer.isEmpty()) {
            return redirect(Utils.getHeaderValue(request, "referer"));
        }
        return redirect(routes.Application.index());
    }

    /**
     * Keeps the display order from columnOrder and drops columns whose visibility entry, found at
     * the column's id, is not "1". For example, order "2,0,1" and visibility "1,0,1" give [2, 0].
     */
    private List<Integer> getColumnsToExport(String columnOrder, String columnVisibility) {
        List<Integer> columns = new ArrayList<>();

        String[] visibility = columnVisibility.split(",");
        for (String column : columnOrder.split(",")) {
            Integer columnId = Integer.valueOf(column);
            if ("1".equals(visibility[columnId])) {
                columns.add(columnId);
            }
        }

        return columns;
    }

    /**
     * Only the CM_STATEMENT table with format CSV or PDF produces a file, which is returned
     * directly. Every other combination, or a failed export, falls through to the redirect with
     * whatever flash messages were collected.
     */
    public Result exportOverview(Http.Request request) {
        Messages messages = this.messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Map<String, String> flashMap = new HashMap<>();

        DynamicForm form = formFactory.form().bindFromRequest(request);
        String tableId = form.get("export_tableId");
        Sorting.Table table = Sorting.Table.valueOf(tableId);
        String columnOrder = form.get("export_column_order");
        String columnVisibility = form.get("export_column_visibility");
        String format = form.get("table_export_format");
        String csvColumnSeparator = form.get("table_export_csv_separator");
        String csvEncoding = form.get("table_export_csv_encoding");
        String csvDecimalSeparator = form.get("table_export_csv_decimal_separator");

        List<Integer> columnIdsToExport = getColumnsToExport(columnOrder, columnVisibility);
        SortingHandler sorting = new SortingHandler(user, table);

        if (Sorting.Table.CM_STATEMENT.name().equals(tableId)) {
            String selectedAccountIds = form.get("accountIds");

            if ("CSV".equals(format)) {
                try {
                    return CmAccountOverview.exportCsv(user, messages, sorting, selectedAccountIds, columnIdsToExport,
                            csvDecimalSeparator, csvColumnSeparator, csvEncoding);
                } catch (NoSuchElementException e) {
                    Utils.addToFlash(flashMap, "info", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.export.noData"));
                } catch (IOException | GeneralSecurityException e) {
                    BLLoggerPlay.warning("CSV export of statement(s) failed!", e);
                    Utils.addToFlash(flashMap, "error", messages.at("cm.error.exportUnsuccessful"));
                }
            } else if ("PDF".equals(format)) {
                try {
                    return CmAccountOverview.exportPdf(user, messages, sorting, selectedAccountIds);
                } catch (NoSuchElementException e) {
                    Utils.addToFlash(flashMap, "info", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.export.noData"));
                } catch (IOException | PDFException | GeneralSecurityException e) {
                    BLLoggerPlay.warning("An exception occurred while trying to print cm overview!", e);
                    flashMap.put("error", messages.at("cm.error.printUnsuccessful"));
                }
            }
        }

        // Uses the same redirect order as setTableColumns, but also carries the flash messages.
        SortingHandler.TableHandler handler = SortingHandler.TableHandler.getHandler(table);
        if (handler != null && handler.getRedirectRoute() != null) {
            return redirect(handler.getRedirectRoute()).flashing(flashMap);
        }

        String referer = Utils.getHeaderValue(request, "referer");
        if (referer != null && !referer.isEmpty()) {
            return redirect(Utils.getHeaderValue(request, "referer")).flashing(flashMap);
        }

        return redirect(routes.Application.index()).flashing(flashMap);
    }

    /**
     * Disables the given login message for this user only, then returns to the start page.
     */
    public Result disableLoginMessage(Http.Request request, int loginMessageId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        LoginMessage.disableMessageForUser(loginMessageId, user);
        return redirect(routes.Application.index());
    }

}
