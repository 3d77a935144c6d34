/*
 * Play controller whose actions all take the operator from the request's authenticated user name
 * and first run isNotManagingUser, sending non-managers to the main page with the warning it adds
 * to the flash map. Actions on a single user then resolve the target through findManagedUser, so
 * ids from the URL or a posted "userId" are looked up only together with the operator's manageable
 * tenants and admin flag. The list view keeps its tenant choice, sort column and page in a
 * per-operator SortingHandler, and the sort, page and tenant actions only update those settings
 * before redirecting back to index. A new user passes through newUser, selectTenants and saveUser,
 * with the chosen tenants carried between the last two as a comma-separated id string. The static
 * helpers check the non-local user limits of a tenant and of the operator's licence.
 */
package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;
import controllers.util.PasswordKeyEncryptionHandler;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.database.vo.SimpleTextFilter;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.persistence.DBType;
import io.ebean.Query;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.inject.Inject;
import models.SimpleTextForm;
import models.UserForm;
import models.UserResetPasswordForm;
import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import views.html.settings.newuser;
import views.html.settings.newusertenantselect;
import views.html.settings.useredit;
import views.html.settings.users;

/**
 * The users of the application: the pages that create, import and edit users, the user filter of
 * the start page, who may manage users, and the limits on the number of non-local users set by the
 * licence and by each tenant.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public class Users extends Controller {

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public Users(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** Preselects the tenant (none for 0) and shows the users list. */
    public Result switchTenant(Http.Request request, Integer tenantId) {
        // The tenant id is stored without checking it here; index drops a stored tenant the
        // operator does not manage.
        SortingHandler.setTenant(User.getUser(request.attrs().get(Security.USERNAME)), tenantId);
        return redirect(routes.Users.index());
    }

    /**
     * The users list: the users of the tenants the operator manages (admins too for an admin), or
     * of the chosen tenant among them, sorted and paged as the operator set it.
     */
    public Result index(Http.Request request) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        // The sorting handler is bound to the operator and to the users table, so each operator
        // keeps his own column, direction, page and tenant for this list.
        SortingHandler sorting = new SortingHandler(operator, Sorting.Table.USERS);
        Tenant tenant = sorting.getTenant();
        List<Tenant> manageable = operator.getManageableTenants();
        // A stored tenant may no longer be among the manageable ones, for example after the
        // operator's rights changed; the list then falls back to all manageable tenants instead of
        // showing users of a foreign tenant.
        if (tenant != null && !manageable.contains(tenant)) {
            tenant = null;
        }
        Query<User> query = User.getQueryForTenants(tenant == null ? manageable : List.of(tenant), operator.isAdmin());
        // The handler applies its settings to the query first; the ORDER BY clause chosen below is
        // added afterwards.
        sorting.computeForQuery(query);
        String direction = sorting.isSortingAscending() ? " ASC" : " DESC";
        // As the tenant's user table sorts: 0 name, 6 real name, 1 admin, 3 last login, 4 errors.
        String order = switch (sorting.getSortingColumn()) {
            case 0 -> "name" + direction;
            case 6 -> "familyName" + direction + ", givenName" + direction;
            case 1 -> "admin" + direction;
            // Only on PostgreSQL is the place of missing last logins set explicitly: ascending
            // gives "lastLogin ASC NULLS FIRST", descending "lastLogin DESC NULLS LAST", so users
            // who never logged in sit at the low end either way. Other databases keep their own
            // null ordering.
            case 3 -> "lastLogin" + direction + (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())
                    ? (sorting.isSortingAscending() ? " NULLS FIRST" : " NULLS LAST") : "");
            case 4 -> "errorCounter" + direction;
            // Any other column number leaves the query without an ORDER BY from this switch.
            default -> null;
        };
        if (order != null) {
            query.orderBy(order);
        }
        return ok(users.render(query.findList(), sorting, tenant, request, messages));
    }

    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        // Sorting and paging are stored and then followed by a redirect, so reloading the list
        // shows it with the stored settings rather than resending this request.
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.USERS).updateSort(sort, ascending);
        return redirect(routes.Users.index());
    }

    public Result indexPage(Http.Request request, int pageNumber, int pageSize) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.USERS).updatePage(pageNumber, pageSize);
        return redirect(routes.Users.index());
    }

    /** The choice of the tenants a new or imported user is created for. */
    public Result newUser(Http.Request request, boolean toBeImported) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        // An empty dynamic form is enough here, since the page only holds one checkbox per
        // manageable tenant.
        return ok(newusertenantselect.render(formFactory.form(), toBeImported, operator.getManageableTenants(), request, messages));
    }

    public Result createForTenants(Http.Request request) {
        return selectTenants(request, false);
    }

    public Result importForTenants(Http.Request request) {
        return selectTenants(request, true);
    }

    /** The ticked tenants ("tenant_" plus id) lead to the new user's form, filled with the defaults. */
    private Result selectTenants(Http.Request request, boolean toBeImported) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        DynamicForm form = formFactory.form().bindFromRequest(request);
        List<Tenant> manageable = operator.getManageableTenants();
        List<Tenant> selected = new ArrayList<>();
        // Only the operator's manageable tenants are looked at, so a posted "tenant_" field for
        // any other tenant is ignored. A ticked tenant with id 7 arrives as "tenant_7" = "true".
        for (Tenant tenant : manageable) {
            if ("true".equals(form.get("tenant_" + tenant.getId()))) {
                selected.add(tenant);
            }
        }
        if (selected.isEmpty()) {
            return badRequest(newusertenantselect.render(form.withGlobalError("users.selectTenants"), toBeImported, manageable, request, messages));
        }
        // The new user's form starts from UserForm's defaults; the selected tenants are handed to
        // the page, which posts their ids back to saveNew or saveImport.
        Form<UserForm> userForm = formFactory.form(UserForm.class).fill(UserForm.getDefaults());
        return ok(newuser.render(userForm, toBeImported, selected, request, messages));
    }

    public Result saveNew(Http.Request request, String tenantIds) {
        return saveUser(request, tenantIds, false);
    }

    public Result saveImport(Http.Request request, String tenantIds) {
        return saveUser(request, tenantIds, true);
    }

    /** Creates the user from the posted UserForm for the tenants (comma-separated ids) the operator manages. */
    private Result saveUser(Http.Request request, String tenantIds, boolean toBeImported) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        List<Integer> ids = new ArrayList<>();
        // The tenant ids arrive as one string: "3, 5,x" yields 3 and 5, entries that are not all
        // digits are dropped, and a null string yields no ids.
        for (String id : (tenantIds == null ? "" : tenantIds).split(",")) {
            if (id.trim().matches("\\d+")) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        List<Tenant> tenants = Tenant.findByIds(ids, operator, true);
        Form<UserForm> form = formFactory.form(UserForm.class).bindFromRequest(request);
        // When no posted id resolves to a tenant for this operator, the form gets the same global
        // error as the tenant selection page, and the request stops at the error check below.
        if (tenants.isEmpty()) {
            form = form.withGlobalError("users.selectTenants");
        }
        // Binding errors are checked before UserForm.validate, because validate works on the bound
        // data that form.get() returns.
        if (form.hasErrors()) {
            return badRequest(newuser.render(form, toBeImported, tenants, request, messages));
        }
        UserForm data = form.get();
        // The null user marks a new user; the resolved tenants are passed so the form can check
        // against them.
        form = data.validate(form, operator, null, tenants, messages.lang().locale());
        if (form.hasErrors()) {
            return badRequest(newuser.render(form, toBeImported, tenants, request, messages));
        }
        // Whether the user is imported comes from the route taken (saveNew or saveImport), not
        // from the posted data, and is set only after validation.
        data.toBeImported = toBeImported;
        User user = new User();
        try {
            // store fills the new User object; its id is then used for the redirect to the user's
            // page.
            data.store(operator, user, operator.getWebLicense(), tenants);
        } catch (GeneralSecurityException | IOException e) {
            BLLoggerPlay.error("Failed to create user " + data.name + "!", e);
            return internalServerError(newuser.render(form.withGlobalError("general.formerror"), toBeImported, tenants, request, messages));
        }
        return redirect(routes.Users.edit(user.getId(), UserForm.Tab.GENERAL.label)).flashing("success", messages.at("users.created", user.getName()));
    }

    public Result edit(Http.Request request, Integer id, String tab) {
        return showUser(request, id, tab, false);
    }

    public Result editMode(Http.Request request, Integer id, String tab) {
        return showUser(request, id, tab, true);
    }

    /** A user the operator manages (any user for an admin), or null. */
    static User findManagedUser(User operator, Integer id) {
        // A null id gives null without any lookup; otherwise the lookup is limited by the
        // operator's manageable tenants and admin flag.
        return id == null ? null : User.getByIdForTenants(id, operator.getManageableTenants(), operator.isAdmin());
    }

    private Result showUser(Http.Request request, Integer id, String tab, boolean inEditMode) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        User user = findManagedUser(operator, id);
        if (user == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }
        Form<UserForm> form = formFactory.form(UserForm.class).fill(UserForm.fill(user));
        // The user's page always gets an empty reset form as well, since it offers the password
        // reset next to the user's data.
        return ok(useredit.render(form, user, inEditMode, tab, formFactory.form(UserResetPasswordForm.class), request, messages));
    }

    /** Stores the posted UserForm for the user through the form's own validation and store. */
    public Result update(Http.Request request, Integer id, String tab) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        User user = findManagedUser(operator, id);
        if (user == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }
        Form<UserForm> form = formFactory.form(UserForm.class).bindFromRequest(request);
        if (form.hasErrors()) {
            return badRequest(useredit.render(form, user, true, tab, formFactory.form(UserResetPasswordForm.class), request, messages));
        }
        UserForm data = form.get();
        // The existing user is passed and no tenants, so the form validates a change of this user,
        // unlike saveUser, which passes null and the tenants.
        form = data.validate(form, operator, user, null, messages.lang().locale());
        if (form.hasErrors()) {
            return badRequest(useredit.render(form, user, true, tab, formFactory.form(UserResetPasswordForm.class), request, messages));
        }
        try {
            // No tenants are handed to store on an update, unlike a creation.
            data.store(operator, user, operator.getWebLicense(), null);
        } catch (GeneralSecurityException | IOException e) {
            BLLoggerPlay.error("Failed to save user " + user.getName() + "!", e);
            return internalServerError(useredit.render(form.withGlobalError("general.formerror"), user, true, tab, formFactory.form(UserResetPasswordForm.class), request, messages));
        }
        return redirect(routes.Users.edit(user.getId(), tab)).flashing("success", messages.at("users.updated", user.getName()));
    }

    /** Where an action on the user leads: back to the user's page, or to the users list. */
    private static Call afterUserAction(User user, boolean inDetails, String tab) {
        // inDetails tells whether the action was started from the user's page, and tab brings that
        // page back on the same tab.
        return inDetails ? routes.Users.edit(user.getId(), tab) : routes.Users.index();
    }

    /**
     * Gives the user (posted "userId") the new password of UserResetPasswordForm, which he must
     * change at his next login; his bank accesses are reset (locked at the bank first when chosen)
     * and his second-factor keys removed when chosen. Mistakes are shown on the user's page.
     */
    public Result resetUser(Http.Request request, boolean inDetails, String tab) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        Form<UserResetPasswordForm> form = formFactory.form(UserResetPasswordForm.class).bindFromRequest(request);
        // The target comes from the raw posted data, so it is known even when binding failed and
        // the errors must be shown on that user's page; an id postedUserId rejects gives null and
        // the unknown-user message.
        User user = findManagedUser(operator, postedUserId(form.rawData()));
        if (user == null) {
            return redirect(routes.Users.index()).flashing("error", messages.at("users.unknown"));
        }
        if (!form.hasErrors()) {
            form = form.get().validate(form, user, messages.lang().locale());
        }
        if (form.hasErrors()) {
            // On errors the user's page is shown in view mode, filled from the stored user, with
            // the failed reset form carrying the errors.
            return badRequest(useredit.render(formFactory.form(UserForm.class).fill(UserForm.fill(user)), user, false, tab, form, request, messages));
        }
        UserResetPasswordForm data = form.get();
        char[] newPassword = data.decryptWithFallback("newPassword");
        try {
            // The bank accesses are reset first, with the bank-side lock when it was chosen; then
            // the user's encryption key is replaced through a handler built on the new password,
            // the reset flag set so the next login asks for a change, and the user saved before
            // the new password is recorded with the password requirement.
            data.resetBanksForUser(user, data.lockBankAccess);
            user.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(newPassword)));
            user.setResetPassword(true);
            user.save();
            PasswordRequirement.getRequirement().saveUsage(user, newPassword, null);
            // The second-factor keys go only when the form asked for it, after the user is saved.
            if (data.resetYubikeys) {
                Yubikeys.removeAllKeys(user);
            }
        } catch (GeneralSecurityException | IOException | EbicsException e) {
            BLLoggerPlay.error("Failed to reset user " + user.getName() + "!", e);
            // Every caught failure, including an EBICS error from the bank reset, returns to the
            // same place as a success, with the exception's message in the error flash.
            return redirect(afterUserAction(user, inDetails, tab)).flashing("error", messages.at("users.resetUser.failed", user.getName(), e.getMessage()));
        }
        return redirect(afterUserAction(user, inDetails, tab)).flashing("success", messages.at("users.resetUser.done", user.getName()));
    }

    /** Locks the login of the user (posted "userId") until it is unlocked. */
    public Result lockLogin(Http.Request request, boolean inDetails, String tab) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        // A dynamic form is bound only to read the posted "userId"; locking needs no other input.
        User user = findManagedUser(operator, postedUserId(formFactory.form().bindFromRequest(request).rawData()));
        if (user == null) {
            return redirect(routes.Users.index()).flashing("error", messages.at("users.unknown"));
        }
        user.setLocked(true);
        user.save();
        return redirect(afterUserAction(user, inDetails, tab)).flashing("success", messages.at("users.lockLogin.done", user.getName()));
    }

    /** Unlocks the login of the user, locked by an administrator or by wrong passwords, and clears his error counter. */
    public Result resetErrorCounter(Http.Request request, Integer id, boolean inDetails, String tab) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        if (isNotManagingUser(messages, operator, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }
        User user = findManagedUser(operator, id);
        if (user == null) {
            return redirect(routes.Users.index()).flashing("error", messages.at("users.unknown"));
        }
        user.resetErrorCounter();
        return redirect(afterUserAction(user, inDetails, tab)).flashing("success", messages.at("users.unlockLogin.done", user.getName()));
    }

    private static Integer postedUserId(Map<String, String> data) {
        String id = data.get("userId");
        // At most nine digits are accepted, so Integer.valueOf cannot overflow (999999999 is below
        // Integer.MAX_VALUE); " 42 " gives 42, while "abc" or "1234567890" gives null.
        return id != null && id.trim().matches("\\d{1,9}") ? Integer.valueOf(id.trim()) : null;
    }

    public static void setupUsersFilter(Http.Request request, boolean filterActive, FormFactory formFactory) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // The filter is the stored one of the logged-in user for the users view, so every change
        // here persists across requests.
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
        // A deactivation keeps the stored text; an activation with blank text clears the text and
        // leaves the filter off.
        if (filterActive) {
            Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            String filterText = filterForm.get().text;
            if (filterText == null || filterText.isBlank()) {
                filter.setFilterText(null);
                filter.setFilterActive(false);
            } else {
                filter.setFilterText(filterText);
                filter.setFilterActive(true);
            }
        } else {
            filter.setFilterActive(false);
        }
        filter.save();
    }

    /**
     * Users are managed by admins and tenant admins only. For anyone else a warning is added to the
     * flash map.
     *
     * @return true if the user may not manage users
     */
    public static boolean isNotManagingUser(Messages messages, User user, Map<String, String> flashMap) {
        // A null user counts as not managing users, so callers need not check for it first.
        if (user != null && user.isAdminOrTenantAdmin()) {
            return false;
        }
        // The warning text is taken from the banking API's messages in the request's locale.
        flashMap.put("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        return true;
    }

    /**
     * Whether the tenant's limit of non-local users (admins included) is reached, so that only
     * local users can be added. A tenant without a limit is never exceeded.
     */
    public static boolean isNumberOfUsersExceeded(Tenant tenant) {
        if (tenant == null || tenant.getUserCount() == null) {
            return false;
        }
        // The limit is reached at equality: with a user count of 5 and 5 non-local users the
        // tenant is full, so a sixth non-local user cannot be added.
        return User.getNonLocalUserCountForTenant(tenant, true) >= tenant.getUserCount();
    }

    /** Whether the limit of non-local users is reached for any of the tenants. */
    public static boolean isNumberOfUsersExceededForAny(List<Tenant> tenants) {
        // A null or empty list has no tenant over its limit.
        if (tenants == null) {
            return false;
        }
        for (Tenant tenant : tenants) {
            if (isNumberOfUsersExceeded(tenant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the number of non-local users of the user's licence has reached the licence's limit
     * (its NUMBER_OF_USERS property). A missing, zero or negative limit, or a licence that can't be
     * read, means no limit.
     */
    public static boolean isNumberOfUsersExceeded(User loggedInUser) {
        if (loggedInUser == null || loggedInUser.getWebLicense() == null) {
            return false;
        }
        int allowed;
        try {
            // Any IOException while reading the licence properties is caught below and treated as
            // no limit.
            String numberString = LicenseHandler.getInstance().getLicenseProperties(loggedInUser).getProperty("NUMBER_OF_USERS");
            if (numberString == null) {
                return false;
            }
            // Surrounding spaces are allowed: " 10 " gives 10, while "ten" ends in the catch and
            // means no limit.
            allowed = Integer.parseInt(numberString.trim());
        } catch (IOException | NumberFormatException e) {
            BLLoggerPlay.error("Failed to read license information!", e);
            return false;
        }
        if (allowed <= 0) {
            return false;
        }
        // The count covers all non-local users of the same web licence; with a limit of 10 and 10
        // such users the limit is reached.
        return User.getNonLocalUserCountByWebLicense(loggedInUser.getWebLicense()) >= allowed;
    }
}
