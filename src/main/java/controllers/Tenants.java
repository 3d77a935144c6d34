/*
 * Serves the tenant settings pages. It lists tenants with a filter, sort order and page that are
 * stored per user, and creates tenants either from a form or from an uploaded Excel or CSV sheet.
 * It also edits a tenant and its member and manager users, registers WebAuthn keys for tenant
 * users, deletes tenants, moves banks between tenants and exports two CSV reports. Every action
 * looks up the operator through the Security.USERNAME request attribute, and per-tenant actions
 * first pass checkPermission, which admits admins and managers of that tenant. Sort, page and
 * filter actions only persist settings and redirect, so index and the edit page pick the settings
 * up on their next render. Several actions run their body in CompletableFuture.supplyAsync on the
 * current class-loader execution context.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.branding.TenantFromExcel;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.PasswordKeyEncryptionHandler;
import controllers.util.SortingHandler;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.SimpleTextFilter;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.format.csv.XLSUtil;

import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.SchedulerForm;
import models.SimpleTextForm;
import models.TenantExcelImportForm;
import models.TenantForm;
import models.TenantUser;
import models.TenantsUsersAddForm;
import models.banks.BankDeleteHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.libs.ws.WSClient;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.collection.immutable.Seq;

import views.Utils;
import views.html.settings.tenantdeletequestion;
import views.html.settings.tenantform;
import views.html.settings.tenants;
import views.html.settings.yubikeyAddWebAuthnView;

/**
 * Play lets requests reach these actions only once the Settings authenticator has accepted them;
 * the username it puts into the request attributes is what every action hands to User.getUser.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public final class Tenants extends Controller {
    
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    private final ClassLoaderExecutionContext executionContext;
    /**
     * Built once per controller instance from the injected WSClient. It is passed to TenantForm
     * wherever a tenant's bank gets statement or advice fetch schedulers: on import, on creation
     * and on save.
     */
    private final ClusterFetchScheduler clusterFetchScheduler;
    /**
     * Written into export cells whose value is missing, for example a bank without customer ID or
     * a user who never logged in.
     */
    private static final String NO_VALUE = "---";
    /**
     * Marker for the yes/no columns of the user export; a "no" leaves the cell empty between its
     * separators.
     */
    private static final String SELECTED = "X";
    
    @Inject
    public Tenants(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext, WSClient wsClient) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
        clusterFetchScheduler = new ClusterFetchScheduler(wsClient);
    }
    
    
    public Result index(Http.Request request) {
        // Renders the list with the creation modal closed and no form errors carried over.
        return openForm(request, false, null);
    }
    
    
    public Result newTenantDirect(Http.Request request) {
        // Same list, but the view is told to open the new-tenant modal at once.
        return openForm(request, true, null);
    }
    
    
    /**
     * Builds the tenant overview. When tenantFormWithErrors is non-null it replaces the empty
     * creation form, so a failed newTenant shows the entered values and errors; openNewTenant
     * tells the view whether to open the creation modal.
     */
    private Result openForm(Http.Request request, boolean openNewTenant, Form<TenantForm> tenantFormWithErrors) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // Users who are neither admin nor tenant admin go back to the start page with a warning
        // and never reach the query.
        if (!user.isAdmin() && !user.isTenantAdmin()) {
            return redirect(routes.Application.index()).flashing("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT);
        ExpressionList<Tenant> expr;
        // Admins see every tenant; tenant admins only see tenants whose managingUsers contain
        // them.
        if (user.isAdmin()) {
            expr = DB.find(Tenant.class).where();
        } else {
            expr = DB.find(Tenant.class).where().eq("managingUsers", user);
        }
        
        // apply table filter
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.TENANTS);
        Expression filterExpression = null;
        // The stored filter text is added as a further condition only while the filter is active,
        // so an inactive filter keeps its text for the input field without narrowing the list.
        if (filter.isFilterActive()) {
            filterExpression = Tenant.getFilterExpression(filter.getFilterText());
        }
        SimpleTextForm filterValue = new SimpleTextForm();
        filterValue.text = filter.getFilterText();
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(filterValue);
        // null tells the view that no filter is applied, although filterValue above still carries
        // the stored text for the input field.
        String filterText = filter.isFilterActive() ? filter.getFilterText() : null;
        if (filterExpression != null) {
            expr.add(filterExpression);
        }
        Query<Tenant> query = expr.query();
        
        // calculate sort
        sorting.computeForQuery(query);
        
        // sort result
        String sortString;
        // Column 0 orders by name and column 1 by userCount, so column 1 descending gives
        // "userCount desc"; any other stored column leaves the query without an explicit orderBy.
        switch (sorting.getSortingColumn()) {
            case 0:
                if (sorting.isSortingAscending()) {
                    sortString = "name asc";
                } else {
                    sortString = "name desc";
                }
                break;
            case 1:
                if (sorting.isSortingAscending()) {
                    sortString = "userCount asc";
                } else {
                    sortString = "userCount desc";
                }
                break;
            default:
                sortString = null;
                break;
        }
        if (sortString != null) {
            query.orderBy(sortString);
        }
        List<Tenant> list;
        try {
            list = query.findList();
        } catch (PersistenceException e) {
            // A failing query is handed to handleLoadOverviewFailed together with the TENANT
            // table, and that helper's result is returned instead of the page.
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.TENANT, routes.Tenants.index());
        }
        Form<TenantForm> addTenantForm = tenantFormWithErrors != null ? tenantFormWithErrors : formFactory.form(TenantForm.class);
        Form<TenantExcelImportForm> importTenantForm = formFactory.form(TenantExcelImportForm.class);
        return ok(tenants.render(list, sorting, addTenantForm, importTenantForm, filterForm, filterText, openNewTenant, request, messages));
    }
    
    
    /**
     * Sums the schedulers of every bank found for this one tenant. Example: two banks with 3 and 1
     * schedulers give 4, and a tenant without banks gives 0.
     */
    public static int getNumberOfFetchingPlans(Tenant tenant) {
        List<BankSettings> banks = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
        int schedulerCount = 0;
        for (BankSettings bank : banks) {
            schedulerCount += Scheduler.findByBank(bank).size();
        }
        return schedulerCount;
    }
    
    
    public Result indexSort(Http.Request request, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the column and direction in the user's TENANT sorting; openForm reads them back
        // after the redirect.
        new SortingHandler(user, Sorting.Table.TENANT).updateSort(sort, asc);
        return redirect(routes.Tenants.index());
    }
    
    
    public Result indexPageSize(Http.Request request, int page, int pageSize) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores page number and size in the same TENANT sorting record that openForm uses.
        new SortingHandler(user, Sorting.Table.TENANT).updatePage(page, pageSize);
        return redirect(routes.Tenants.index());
    }
    
    
    public Result filter(Http.Request request, boolean filterActive) {
        setupTenantFilter(request, filterActive, formFactory);
        return redirect(routes.Tenants.index());
    }
    
    
    /**
     * Persists the current user's tenant-list filter. With filterActive set, the text is bound
     * from the request: null or blank text such as "  " clears the text and deactivates the
     * filter, and any other text is stored and activates it. With filterActive false only the flag
     * is reset, so the stored text survives for the next activation.
     */
    public static void setupTenantFilter(Http.Request request, boolean filterActive, FormFactory formFactory) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.TENANTS);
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
     * Creates a tenant, its bank and users from an uploaded sheet whose cell positions come from
     * the branding's TenantFromExcel layout. Only admins may import, and only while the
     * ALLOW_TENANT_CREATION preference is set. A request without a file is rejected.
     */
    public Result importCustomer(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        // check permission
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        boolean canCreateTenants = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator).getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        if (!operator.isAdmin()) {
            return redirect(routes.Application.index()).flashing("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        if (!canCreateTenants) {
            return redirect(routes.Tenants.index()).flashing("error", messages.at("tenants.error.noPermissionToCreate"));
        }
        // extract data
        Http.MultipartFormData<Files.DelegateTemporaryFile> formData = request.body().asMultipartFormData();
        Http.MultipartFormData.FilePart<Files.DelegateTemporaryFile> file = formData.getFile("importTenant");
        Form<TenantExcelImportForm> importForm = formFactory.form(TenantExcelImportForm.class).bindFromRequest(request);
        if (file == null) {
            return redirect(routes.Tenants.index()).flashing("error", messages.at("cm.import.error.noFile"));
        }
        TenantFromExcel tenantFromExcel = Branding.getBranding().getTenantFromExcel();
        // A branding without an import layout returns to the list without any message.
        if (tenantFromExcel == null) {
            return redirect(routes.Tenants.index());
        }
        // If the type check itself throws, the file is treated as Excel; a file that is no
        // workbook then fails in createWorkbook and ends in the import-failed message of that
        // branch.
        boolean isXLS;
        try {
            isXLS = XLSUtil.isXLS(file.getRef().path().toFile());
        } catch (Exception e) {
            isXLS = true;
        }
        if (isXLS) {
            // excel file
            try (Workbook workbook = XLSUtil.createWorkbook(file.getRef().path().toFile())) {
                // read data
                Sheet sheet = workbook.getSheetAt(0);
                // The layout positions start at 1, as in the CSV branch; POI indices start at 0. A
                // missing row makes getRow return null, and the resulting exception is reported by
                // the catch below.
                Cell tenantCell = sheet.getRow(tenantFromExcel.tenantNameRow - 1).getCell(tenantFromExcel.tenantNameColumn - 1);
                // An empty cell is reported with its 1-based position so the layout can be checked
                // against the sheet.
                if (tenantCell == null) {
                    throw new RuntimeException("Excel import: failed to read tenant name from row " + tenantFromExcel.tenantNameRow + " and column " + tenantFromExcel.tenantNameColumn + "! Please check the excel file layout.");
                }
                // A numeric cell makes POI's getStringCellValue throw, which also ends in the
                // import-failed message below.
                String tenantName = tenantCell.getStringCellValue();
                Cell customerIdCell = sheet.getRow(tenantFromExcel.customerIdRow - 1).getCell(tenantFromExcel.customerIdColumn - 1);
                if (customerIdCell == null) {
                    throw new RuntimeException("Excel import: failed to read customer ID from row " + tenantFromExcel.customerIdRow + " and column " + tenantFromExcel.customerIdColumn + "! Please check the excel file layout.");
                }
                AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
                // create tenant
                Tenant tenant = createTenant(tenantName, operator, logger);
                
                // create bank of the tenant
                String customerId = customerIdCell.getStringCellValue();
                // null when the branding keeps tenants without a bank or the customer ID is empty;
                // then no user rows are read and the import ends with the error below.
                BankSettings tenantBank = createTenantBank(tenant, customerId, operator);
                
                // One password is shared by all users of this import. When none is entered, a
                // generated one is used and shown once in the success message.
                char[] newUserPassword = importForm.get().decryptWithFallback("importPassword");
                boolean generatedPassword = false;
                if (newUserPassword == null || newUserPassword.length == 0) {
                    newUserPassword = GeneralUtils.generateUserPassword(null);
                    generatedPassword = true;
                }
                int userCreated = 0;
                if (tenantBank != null) {
                    // read the users until the first row without user ID or login name
                    boolean more = true;
                    // Example: userStartingRow 5 starts at POI index 4. With rows 5 to 7 filled
                    // and row 8 empty, up to three users are created; a row missing from the sheet
                    // also ends the loop.
                    int row = tenantFromExcel.userStartingRow - 1;
                    do {
                        Row userRow = sheet.getRow(row);
                        Cell userIdCell = userRow == null ? null : userRow.getCell(tenantFromExcel.userIdColumn - 1);
                        String userId = userIdCell == null ? null : userIdCell.getStringCellValue();
                        Cell loginNameCell = userRow == null ? null : userRow.getCell(tenantFromExcel.loginNameColumn - 1);
                        String loginName = loginNameCell == null ? null : loginNameCell.getStringCellValue();
                        if (userId != null && !userId.isEmpty() && loginName != null && !loginName.isEmpty()) {
                            // create user
                            if (createUser(tenant, tenantBank, loginName, newUserPassword, userId, operator, logger)) {
                                userCreated++;
                            }
                            row++;
                        } else {
                            more = false;
                        }
                    } while (more);
                }
                // Tenant and bank stay saved even when no user was created, for example because
                // every login name already existed; the operator lands on that tenant's edit page
                // with the error.
                if (userCreated == 0) {
                    return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("error", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists"));
                }
                if (generatedPassword) {
                    // The generated password is only ever shown in this flash message.
                    return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("success", messages.at("tenants.import.done", new String(newUserPassword)));
                }
                return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("success", messages.at("tenants.created", tenant.getName()));
            } catch (Exception e) {
                // Any failure ends here, including a missing row, a missing cell or a bad layout;
                // objects saved before the failure stay in the database.
                return redirect(routes.Tenants.index()).flashing("error", messages.at("general.import.failed", e.getMessage()));
            }
        } else {
            // csv file
            try {
                // The Path overload of Files.readAllLines decodes UTF-8 and throws on malformed
                // bytes; that exception is reported by the catch at the end of this branch.
                AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
                // read data of file
                List<String> lines = java.nio.file.Files.readAllLines(file.getRef().path());
                // read tenant
                String[] row = lines.get(tenantFromExcel.tenantNameRow -1).split(";");
                Tenant tenant = createTenant(row[tenantFromExcel.tenantNameColumn -1], operator, logger);
                // read customer id
                row = lines.get(tenantFromExcel.customerIdRow -1).split(";");
                // As in the Excel branch, a null result here means no user lines are processed.
                BankSettings tenantBank = createTenantBank(tenant, row[tenantFromExcel.customerIdColumn -1], operator);
                // read password
                char[] newUserPassword = importForm.get().decryptWithFallback("importPassword");
                boolean generatedPassword = false;
                if (newUserPassword == null || newUserPassword.length == 0) {
                    newUserPassword = GeneralUtils.generateUserPassword(null);
                    generatedPassword = true;
                }
                // create user
                int userCreated = 0;
                if (tenantBank != null) {
                    int startingRow = tenantFromExcel.userStartingRow;
                    // Unlike the Excel branch, every line up to the end of the file is read, with
                    // no stop at blank rows. String.split drops trailing empty fields, so "u1;;"
                    // yields one field. A line too short for a configured column is skipped.
                    for (int i = startingRow - 1; i < lines.size(); i++) {
                        row = lines.get(i).split(";");
                        // Example: userIdColumn 1 and loginNameColumn 3 need three fields, so
                        // "u1;x;alice" creates alice with bank user u1, while "u1;alice" is
                        // skipped. Empty fields inside a line arrive as empty strings.
                        if (row.length < Math.max(tenantFromExcel.userIdColumn, tenantFromExcel.loginNameColumn)) {
                            continue;
                        }
                        String userId = row[tenantFromExcel.userIdColumn -1];
                        String loginName = row[tenantFromExcel.loginNameColumn -1];
                        if (createUser(tenant, tenantBank, loginName, newUserPassword, userId, operator, logger)) {
                            userCreated++;
                        }
                    }
                }
                if (userCreated == 0) {
                    // Same outcomes as the Excel branch: an error when nothing was created,
                    // otherwise a success message with the generated password or the tenant name.
                    return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("error", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists"));
                }
                if (generatedPassword) {
                    return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("success", messages.at("tenants.import.done", new String(newUserPassword)));
                }
                return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("success", messages.at("tenants.created", tenant.getName()));
            } catch (Exception e) {
                return redirect(routes.Tenants.index()).flashing("error", messages.at("general.import.failed", e.getMessage()));
            }
        }
    }
    
    
    /**
     * Returns false without any change when the login name is already taken, which is how the
     * import loops count only new users. Otherwise it saves the user and then the linked bank
     * user, and the GeneralSecurityException and IOException come from building the encryption
     * key.
     */
    private boolean createUser(Tenant tenant, BankSettings tenantBank, String loginName, char[] newUserPassword, String userId, User operator, AdminLogger logger) throws GeneralSecurityException, IOException {
        if (User.getUser(loginName) == null) {
            User newUser = new User();
            newUser.setName(loginName);
            newUser.setSecurityMedium(User.SecurityMedium.SOFTWARE);
            // The key is obtained through copyKey with a handler built from the import password,
            // so that password is the one the new user logs in with.
            newUser.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(newUserPassword)));
            newUser.setWebLicense(operator.getWebLicense());
            // The new user is both a member and a manager of the tenant, matching the three admin
            // log entries below.
            newUser.setTenants(Collections.singletonList(tenant));
            newUser.setManagedTenants(Collections.singletonList(tenant));
            newUser.save();
            logger.logUserCreated(operator, newUser);
            logger.logTenantAddedUser(operator, newUser, tenant);
            logger.logTenantGrantManagingUserPrivileges(operator, newUser, tenant);
            // create bank user
            BankUser bankUser = new BankUser();
            bankUser.setBank(tenantBank);
            bankUser.setDefaultUser(userId);
            bankUser.setUser(newUser);
            bankUser.setState(BankUser.UserState.USED_NO_INI);
            bankUser.save();
            return true;
        }
        return false;
    }
    
    
    /**
     * Only acts when the branding keeps a bank per tenant and a customer ID is given; otherwise it
     * returns null and the caller creates no users.
     */
    private BankSettings  createTenantBank(Tenant tenant, String customerId, User operator) {
        if (Branding.getBranding().doTenantsWithBank() && customerId != null && !customerId.isEmpty()) {
            BankSettings tenantBank = TenantForm.getBankForTenant(tenant);
            // Statement and advice fetch schedulers are created only when the customer ID changes.
            // A repeated import with the same ID saves nothing and adds no schedulers, but still
            // returns the bank.
            if (!customerId.equals(tenantBank.getCustomerId())) {
                tenantBank.setCustomerId(customerId);
                tenantBank.save();
                TenantForm.createStatementsFetchSchedulersForTenant(tenant, null, clusterFetchScheduler, operator);
                TenantForm.createAdviceFetchSchedulersForTenant(tenant, null, clusterFetchScheduler, operator);
            }
            return tenantBank;
        }
        return null;
    }
    
    
    /**
     * Looks the tenant up by exact name, creating and logging a new one only when none exists; an
     * existing tenant is returned unchanged.
     */
    private Tenant createTenant(String tenantName, User operator, AdminLogger logger) {
        Tenant tenant = DB.find(Tenant.class).where().eq("name", tenantName).findOne();
        if (tenant == null) {
            tenant = new Tenant();
            tenant.setName(tenantName);
            tenant.save();
            logger.logTenantCreated(operator, tenant);
        }
        return tenant;
    }
    
    
    public Result newTenant(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        // The preference is read for the operator; both checks below must pass before the form is
        // bound.
        boolean canCreateTenants = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator).getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        if (!operator.isAdmin()) {
            return redirect(routes.Application.index()).flashing("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        if (!canCreateTenants) {
            return redirect(routes.Tenants.index()).flashing("error", messages.at("tenants.error.noPermissionToCreate"));
        }
        
        Form<TenantForm> form = formFactory.form(TenantForm.class).bindFromRequest(request);
        
        // Validation runs in two stages: binding errors first, then validateNewTenant, where a
        // null or empty list counts as valid. Either failure re-renders the list with the creation
        // modal open and the errors shown.
        if (form.hasErrors()) {
            Form<TenantForm> formWithErrors = GeneralUtils.formWithErrors(form, form.errors());
            return openForm(request, true, formWithErrors);
        }
        List<ValidationError> errors = form.get().validateNewTenant(messages);
        if (errors != null && !errors.isEmpty()) {
            Form<TenantForm> formWithErrors = GeneralUtils.formWithErrors(form, errors);
            return openForm(request, true, formWithErrors);
        }
        
        // finally save new tenant
        Tenant newTenant = form.get().saveNewTenant(operator, clusterFetchScheduler);
        return redirect(routes.Tenants.editTenant(newTenant.getId())).flashing("success", messages.at("tenants.created", newTenant.getName()));
    }
    
    
    public static Seq<User> getAddableUsers(int tenantId) {
        // An unknown tenant id yields an empty sequence instead of an error.
        Tenant tenant = Tenant.findById(tenantId);
        if (tenant == null) {
            return Scala.toSeq(new ArrayList<>());
        }
        return getAddableUsers(tenant);
    }
    
    
    /**
     * Collects every user who is not yet a member of the tenant, as a Scala sequence for the view.
     */
    public static Seq<User> getAddableUsers(Tenant tenant) {
        List<User> addableUser = new ArrayList<>();
        for (User u: User.getAll()) {
            // only local users once the tenant's user limit is exceeded
            if (Users.isNumberOfUsersExceeded(tenant)) {
                if (!u.isLocalUser()) {
                    continue;
                }
            }
            // Members are left out whatever their type, so a user never appears twice in a tenant.
            if (u.getTenants().contains(tenant)) {
                continue;
            }
            addableUser.add(u);
        }
        return Scala.toSeq(addableUser);
    }
    
    
    /**
     * Tells whether the operator manages more than one of the user's tenants. It returns false at
     * once if either side has exactly one tenant. Example: user in A, B and C, operator managing
     * B, C and D gives a count of 2 and so true.
     */
    public static boolean tenantAdminHasMoreTenants(User user, User operatingUser) {
        if (user.getTenants().size() == 1 || operatingUser.getManagedTenants().size() == 1) {
            return false;
        }
        int count = 0;
        for (Tenant t : user.getTenants()) {
            if (operatingUser.getManagedTenants().contains(t)) {
                count++;
            }
        }
        return count > 1;
    }
    
    
    public Result modifyTenant(Http.Request request, int id) {
        // Opens the edit page with the modify-tenant modal already shown.
        return editTenant(request, id, true);
    }
    
    
    public Result editTenant(Http.Request request, int id) {
        return editTenant(request, id, false);
    }
    
    
    private Result editTenant(Http.Request request, int id, boolean showModifyTenantModal) {
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        // On a permission failure the error collected by checkPermission goes with the redirect to
        // the list.
        Tenant tenant = checkPermission(request, id, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        // The form is filled from the stored tenant, so the page shows saved values rather than
        // request input.
        TenantForm form = new TenantForm();
        form.fill(tenant);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT_USERS);
        BankSettings bank = TenantForm.getBankForTenant(tenant);
        // Member rows are sorted and paged by the user's TENANT_USERS sorting, which
        // editTenantSort and editTenantWithPage update.
        List<TenantUser> users = TenantForm.getUsersForTenant(tenant, bank, sorting);
        Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
        return ok(tenantform.render(formFactory.form(TenantForm.class).fill(form), sorting, users, SchedulerForm.getSelectableUsers(messages, bank), false, showModifyTenantModal, tenant.getId(), -1 /*userId*/, addForm, request, messages));
    }
    
    
    public Result editTenantSort(Http.Request request, int tenantId, int sort, boolean asc) {
        Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the member table's sort order; the permission check above keeps users from
        // changing it for tenants they do not manage.
        new SortingHandler(user, Sorting.Table.TENANT_USERS).updateSort(sort, asc);
        return redirect(routes.Tenants.editTenant(tenantId));
    }
    
    
    public Result editTenantWithPage(Http.Request request, int tenantId, int pageNumber, int pageSize) {
        Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores page and page size of the member table in the same TENANT_USERS record.
        new SortingHandler(user, Sorting.Table.TENANT_USERS).updatePage(pageNumber, pageSize);
        return redirect(routes.Tenants.editTenant(tenantId));
    }
    
    
    public CompletionStage<Result> save(Http.Request request, int tenantId) {
        // The user and messages are resolved on the request thread. The rest runs on
        // executionContext.current(), Play's context that keeps the application class loader for
        // the async body.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        return CompletableFuture.supplyAsync(() -> {
            Map<String, String> flashMap = new HashMap<>();
            Tenant tenant = checkPermission(request, tenantId, flashMap);
            if (tenant == null) {
                return redirect(routes.Tenants.index()).flashing(flashMap);
            }
            
            Form<TenantForm> form = formFactory.form(TenantForm.class).bindFromRequest(request);
            BankSettings bank = TenantForm.getBankForTenant(tenant);
            // Binding errors re-render the page with status 200 and the entered values. The modify
            // modal is reopened only when the branding keeps tenants without a bank.
            if (form.hasErrors()) {
                SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT_USERS);
                Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
                boolean showModifyTenantModal = !Branding.getBranding().doTenantsWithBank();
                return ok(tenantform.render(form, sorting, TenantForm.getUsersForTenant(tenant, bank, sorting), SchedulerForm.getSelectableUsers(messages, bank), false, showModifyTenantModal, tenantId, -1 /*userId*/, addForm, request, messages));
            }

            // Only a null result counts as success. When isNewUserError is set, the user modal is
            // opened instead of the modify modal.
            List<ValidationError> errors = form.get().validateAndSave(tenant, user, clusterFetchScheduler, messages.lang().locale());
            if (errors != null) {
                boolean showUserModal = form.get().isNewUserError();
                boolean showModifyTenantModal = !showUserModal && !Branding.getBranding().doTenantsWithBank();
                SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT_USERS);
                Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
                return ok(tenantform.render(GeneralUtils.formWithErrors(form, errors), sorting, TenantForm.getUsersForTenant(tenant, bank, sorting), SchedulerForm.getSelectableUsers(messages, bank), showUserModal, showModifyTenantModal, tenantId, -1 /*userId*/, addForm, request, messages));
            }
            int currentUserCount = User.getNonLocalUserCountForTenant(tenant, true);
            // Example: a limit of 5 with 7 non-local users adds a warning naming both numbers,
            // while the tenant is still saved.
            if (tenant.getUserCount() != null && tenant.getUserCount() < currentUserCount) {
                flashMap.put("warning", messages.at("tenants.userCountWarning", tenant.getName(), currentUserCount, tenant.getUserCount()));
            }
            String tenantUserName = form.get().getNameWithSuffix();
            // Without a name from getNameWithSuffix this was a plain update, and the redirect
            // carries the success message plus any warning.
            if (tenantUserName == null || tenantUserName.isEmpty()) {
                return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("success", messages.at("tenants.updated", tenant.getName())).flashing(flashMap);
            }
            // check if the user should be directly redirected to the WebAuthn page
            if (Branding.getBranding().createUserWithWebAuthn()) {
                User tenantUser = User.getUser(tenantUserName);
                if (tenantUser != null) {
                    return redirect(routes.Tenants.addWebAuthnPage(tenantUser.getId(), tenantId)).flashing("newUser", tenantUserName);
                }
            }
            return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("newUser", tenantUserName).flashing(flashMap);
            
        }, executionContext.current());
    }
    
    
    /**
     * Shows the WebAuthn registration page for one user of the tenant. Failures return to that
     * tenant's edit page, not to the list.
     */
    public Result addWebAuthnPage(Http.Request request, int userId, int tenantId) {
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
        }
        // The user must belong to the given tenant, so an id from another tenant is treated as
        // unknown.
        User keyUser = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
        if (keyUser == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing("error", messages.at("users.unknown"));
        }
        return ok(yubikeyAddWebAuthnView.render(Yubikeys.buildWebAuthnScript(keyUser), keyUser, false, tenantId, request, messages));
    }
    
    
    /**
     * Verifies the WebAuthn registration posted by the page that addWebAuthnPage rendered, for the
     * same user and tenant.
     */
    public Result addWebAuthn(Http.Request request, int userId, int tenantId) {
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
        }
        User keyUser = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
        if (keyUser == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing("error", messages.at("users.unknown"));
        }
        // Without a challenge from User.getChallenge the response cannot be checked, so the
        // request fails before verification.
        byte[] challenge = User.getChallenge(keyUser);
        if (challenge == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing("error", messages.at("yubikeys.addWebauthnError"));
        }
        String flashKey;
        String flashMessage;
        try {
            // A non-null credential id means the key was accepted. A null result and any exception
            // both produce the same error message, and only the exception is logged.
            String credentialId = Yubikeys.checkWebAuthnRegistration(request, keyUser, challenge);
            if (credentialId != null) {
                flashKey = "success";
                flashMessage = messages.at("tenants.tokenAdded", keyUser.getName());
            } else {
                flashKey = "error";
                flashMessage = messages.at("yubikeys.addWebauthnError");
            }
        } catch (Exception e) {
            BLLoggerPlay.error("Could not validate WebAuthn key", e);
            flashKey = "error";
            flashMessage = messages.at("yubikeys.addWebauthnError");
        }
        return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashKey, flashMessage);
    }
    
    
    public Result prepareDeleteTenant(Http.Request request, int id) {
        return prepareDeleteTenantPage(request, id, false);
    }
    
    
    public Result prepareDeleteTenantDetails(Http.Request request, int id) {
        return prepareDeleteTenantPage(request, id, true);
    }
    
    
    /**
     * inDetails decides where refusals return: to the tenant's edit page when true, to the list
     * otherwise.
     */
    public Result prepareDeleteTenantPage(Http.Request request, int id, boolean inDetails) {
        Call redirectTo;
        if (inDetails) {
            redirectTo = routes.Tenants.editTenant(id);
        } else {
            redirectTo = routes.Tenants.index();
        }
        
        Messages messages = messagesApi.preferred(request);
        // check permission
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Deletion is governed by the same ALLOW_TENANT_CREATION preference that controls
        // creation.
        boolean canDeleteTenants = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, id, flashMap);
        if (tenant == null) {
            // A permission failure always goes to the list, whatever inDetails says.
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        if (!canDeleteTenants) {
            return redirect(redirectTo).flashing("error", messages.at("tenants.error.noPermissionToDelete"));
        }
        
        List<String> deleteInfo = null;
        // collect delete information, or refuse while banks or users without other tenants remain
        if (Branding.getBranding().doTenantsWithBank()) {
            // With banks per tenant, the question lists what deleting the tenant's banks involves.
            // The result is extended later, so it has to be a modifiable list.
            deleteInfo = BankDeleteHandler.prepareDeleteQuestion(BankSettings.findBanksForTenants(Collections.singletonList(tenant)), messages.lang().toLocale());
        } else {
            List<BankSettings> banks = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
            if (!banks.isEmpty()) {
                // Example: banks "A" and "B" give "A, B" and the count 2 in the refusal message.
                StringBuilder bankNames = new StringBuilder();
                for (BankSettings bank : banks) {
                    if (!bankNames.isEmpty()) {
                        bankNames.append(", ");
                    }
                    bankNames.append(bank.getDisplayName());
                }
                return redirect(redirectTo).flashing(
                    "error",
                    messages.at(
                        "tenants.delete.notempty",
                        new Object[]{ tenant.getName(), banks.size(), bankNames}
                    )
                );
            }
            
            // Users returned here would be left without any tenant, so deletion is refused while
            // any remain.
            List<User> users = TenantUtils.prepareDeleteCheckForEmptyUsers(tenant);
            if (!users.isEmpty()) {
                StringBuilder userNames = new StringBuilder();
                for (User u : users) {
                    if (!userNames.isEmpty()) {
                        userNames.append(", ");
                    }
                    userNames.append(u.getName());
                }
                
                return redirect(redirectTo).flashing(
                    "error",
                    messages.at(
                        "tenants.delete.emptyusers",
                        new Object[]{ tenant.getName(), users.size(), userNames}
                    )
                );
            }
        }
        
        // add other elements
        if (deleteInfo != null) {
            // Tenant-level items always follow any bank items in the question shown to the user.
            deleteInfo.addAll(TenantUtils.prepareDeleteQuestion(tenant, messages));
        } else {
            deleteInfo = TenantUtils.prepareDeleteQuestion(tenant, messages);
        }
        return ok(tenantdeletequestion.render(tenant, deleteInfo, inDetails, request, messages));
    }
    
    
    public CompletionStage<Result> deleteTenant(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // The permission preference is read before the async step, on the request thread.
        boolean canDeleteTenants = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
            
        return CompletableFuture.supplyAsync(() -> {
            Messages messages = messagesApi.preferred(request);
            // The tenant id comes from the single selection sent in the text field, not from the
            // URL.
            int id = GeneralUtils.getSingleSelectionId(formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text);
            
            Map<String, String> flashMap = new HashMap<>();
            Tenant tenant = checkPermission(request, id, flashMap);
            if (tenant == null) {
                return redirect(routes.Tenants.index()).flashing(flashMap);
            }
            if (!canDeleteTenants) {
                return redirect(routes.Tenants.index()).flashing("error", messages.at("tenants.error.noPermissionToDelete"));
            }
            
            try {
                // Failures are logged with the tenant name and reported in the flash; success and
                // failure both return to the list.
                TenantUtils.deleteTenant(tenant, user);
                flashMap.put("success", messages.at("tenants.deleted"));
            } catch (Exception e) {
                BLLoggerPlay.error("Failed to delete tenant " + tenant.getName(), e);
                flashMap.put("error", messages.at("tenants.delete.failed", tenant.getName()));
            }
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }, executionContext.current());
    }
    
    
    public Result addUser(Http.Request request, int tenantId) {
        Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        Form<TenantsUsersAddForm> form = formFactory.form(TenantsUsersAddForm.class).bindFromRequest(request);
        // When binding fails nothing changes and the redirect carries no message.
        if (!form.hasErrors()) {
            Messages messages = messagesApi.preferred(request);
            User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
            AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
            // Only a user that is not marked deleted can be added, and at most one row is read.
            User user = DB.find(User.class).where().eq("id", form.get().userId).eq("deleted", false).setMaxRows(1).findOne();
            if (user == null) {
                flashMap.put("error", messages.at("users.unknown"));
            } else {
                user.getTenants().add(tenant);
                // Managing rights are granted only to non-admins, only when requested, and only
                // when not already held; the matching log entry follows the same condition.
                boolean grantManagingPrivileges = !user.isAdmin() && form.get().isManagingUser && !user.getManagedTenants().contains(tenant);
                if (grantManagingPrivileges) {
                    user.getManagedTenants().add(tenant);
                }
                user.save();
                flashMap.put("success", messages.at("tenants.users.added.done", user.getName()));
                logger.logTenantAddedUser(operatingUser, user, tenant);
                if (grantManagingPrivileges) {
                    logger.logTenantGrantManagingUserPrivileges(operatingUser, user, tenant);
                }
            }
        }
        return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
    }
    
    
    public Result dropUser(Http.Request request, int tenantId) {
        Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        Messages messages = messagesApi.preferred(request);
        String userIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        // Each selected id is handled on its own, and messages accumulate through addToFlash, so
        // one request can report several successes and errors.
        for (int userId : GeneralUtils.getSelectionIds(userIds)) {
            User user = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
            if (user == null) {
                Utils.addToFlash(flashMap, "error", messages.at("users.unknown"));
            } else {
                // A user whose only tenant is this one is refused, so no user is left without a
                // tenant.
                if (user.getTenants().size() <= 1) {
                    Utils.addToFlash(flashMap, "error", messages.at("tenants.users.delete.noothertenants", user.getName()));
                    continue;
                }
                // A user who still holds a bank of this tenant is also refused.
                if (hasBanksOfTenant(user, tenant)) {
                    Utils.addToFlash(flashMap, "error", messages.at("tenants.users.delete.hasbankoftenant", user.getName()));
                    continue;
                }
                user.getTenants().remove(tenant);
                // Leaving the tenant also removes any managing rights for it.
                user.getManagedTenants().remove(tenant);
                user.save();
                Utils.addToFlash(flashMap, "success", messages.at("tenants.users.delete.done", user.getName()));
                User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
                new AdminLogger(BLLoggerAdmin.getLogger()).logTenantDroppedUser(operatingUser, user, tenant);
            }
        }
        return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
    }
    
    
    /**
     * True as soon as any bank of the user belongs to the tenant; a user without banks gives
     * false.
     */
    private boolean hasBanksOfTenant(User user, Tenant tenant) {
        for (BankSettings bank : BankSettings.findBanksForUser(user)) {
            if (bank.getTenant().equals(tenant)) {
                return true;
            }
        }
        return false;
    }
    
    
    public CompletionStage<Result> toggleUserPermission(Http.Request request, int userId, int tenantId) {
        // Toggles the user's managing rights and redirects back to the edit page.
        return toggleUserPermission(request, userId, tenantId, false);
    }
    
    
    public CompletionStage<Result> toggleManagingUserPermission(Http.Request request, int userId, int tenantId) {
        // Passes the same arguments as toggleUserPermission above, so the outcome is also a
        // redirect.
        return toggleUserPermission(request, userId, tenantId, false);
    }
    
    
    /**
     {@code modal} renders the tenant page directly instead of redirecting to it. */
    private CompletionStage<Result> toggleUserPermission(Http.Request request, int userId, int tenantId, boolean modal) {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, String> flashMap = new HashMap<>();
            Tenant tenant = checkPermission(request, tenantId, flashMap);
            if (tenant == null) {
                return redirect(routes.Tenants.index()).flashing(flashMap);
            }
            Messages messages = messagesApi.preferred(request);
            User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
            AdminLogger adminLogger = new AdminLogger(BLLoggerAdmin.getLogger());
            User user = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
            if (user == null) {
                flashMap.put("error", messages.at("users.unknown"));
            } else if (user.getManagedTenants().contains(tenant)) {
                // Example: with one manager left, a non-admin operator cannot remove them, while
                // an admin can, leaving the tenant without managers.
                if (tenant.getManagingUsers().size() <= 1 && !operatingUser.isAdmin()) {
                    flashMap.put("error", messages.at("tenants.users.permission.remove.nomoreadmins", user.getName(), tenant.getName()));
                } else {
                    user.getManagedTenants().remove(tenant);
                    user.save();
                    flashMap.put("success", messages.at("tenants.users.permission.removed", user.getName(), tenant.getName()));
                    adminLogger.logTenantRemoveManagingUserPrivileges(operatingUser, user, tenant);
                }
            } else {
                user.getManagedTenants().add(tenant);
                user.save();
                flashMap.put("success", messages.at("tenants.users.permission.added", user.getName(), tenant.getName()));
                adminLogger.logTenantGrantManagingUserPrivileges(operatingUser, user, tenant);
            }
            if (modal) {
                // render the tenant page, an error is shown as global error of the add form
                SortingHandler sorting = new SortingHandler(operatingUser, Sorting.Table.TENANT_USERS);
                BankSettings bank = TenantForm.getBankForTenant(tenant);
                List<TenantUser> users = TenantForm.getUsersForTenant(tenant, bank, sorting);
                TenantForm form = new TenantForm();
                form.fill(tenant);
                Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
                if (flashMap.containsKey("error")) {
                    // The view shows the error through the add form because no redirect carries
                    // the flash on this path.
                    addForm = addForm.withGlobalError(flashMap.get("error"));
                }
                return ok(tenantform.render(formFactory.form(TenantForm.class).fill(form), sorting, users, SchedulerForm.getSelectableUsers(messages, bank), false, false /*showModifyTenantModal*/, tenant.getId(), userId, addForm, request, messages));
            }
            return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
        }, executionContext.current());
    }
    
    
    /**
     * Same toggle, but the tenant page is rendered directly with the user id passed to the view.
     */
    public CompletionStage<Result> toggleTenantUserPermissionModal(Http.Request request, int userId, int tenantId) {
        return toggleUserPermission(request, userId, tenantId, true);
    }
    
    
    public CompletionStage<Result> moveBankToTenant(Http.Request request, int bankId, int tenantId) {
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            Map<String, String> flashMap = new HashMap<>();
            Tenant tenant = checkPermission(request, tenantId, flashMap);
            if (tenant == null) {
                // Every outcome of this action returns to the bank list, not to the tenant pages.
                return redirect(routes.Banks.index()).flashing(flashMap);
            }
            BankSettings bank = BankSettings.getById(bankId);
            User operator = User.getUser(request.attrs().get(Security.USERNAME));
            // Rejects an unknown bank, a bank that already belongs to the target tenant, and a
            // bank whose current tenant the operator cannot manage. Together with checkPermission,
            // the operator needs rights on both sides.
            if (bank == null || bank.getTenant().equals(tenant) || !operator.getManageableTenants().contains(bank.getTenant())) {
                flashMap.put("error", "bank.error.noSuchBank");
                return redirect(routes.Banks.index()).flashing(flashMap);
            }
            // Moving the bank is left to TenantUtils.moveBankToTenant, and only afterwards is the
            // success message built.
            TenantUtils.moveBankToTenant(bank, tenant, operator);
            return redirect(routes.Banks.index()).flashing("success", messages.at("tenants.movedbank", new Object[]{ bank.getDisplayName(), tenant.getName() }));
        }, executionContext.current());
    }
    
    
    /**
     * Writes one CSV row per selected tenant that has a bank, with customer ID, name, non-local
     * user count and one column per scheduler type. The file is then returned as a download.
     */
    public Result exportCustomer(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        String idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        List<Integer> ids = GeneralUtils.getSelectionIds(idsString);
        List<Tenant> tenants;
        // No selection exports every tenant the user can manage; otherwise findByIds resolves the
        // selected ids for this user.
        if (ids.isEmpty()) {
            tenants = user.getManageableTenants();
        } else {
            tenants = Tenant.findByIds(ids, user, true);
        }
        Collator collator = Collator.getInstance(messagesApi.preferred(request).lang().toLocale());
        // Tenants are ordered by name using the collator of the preferred language.
        tenants.sort((tenant, t1) -> collator.compare(tenant.getName(), t1.getName()));

        try {
            File tmpFile = Util.createTempFile("tenant_export_customer", ".csv", true);
            // The temporary file is written through EncryptData's output stream and returned
            // through supplyWorkspaceFile.
            OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            // No line break is written after this header text, so the type labels written below
            // continue the same first line.
            writer.write(messages.at("tenants.exportCustomer.header"));
            HashMap<Tenant, BankSettings> banks = new HashMap<>();
            HashMap<BankSettings, Map<FetchSchedule.SchedulerType, List<Scheduler>>> allScheduler = new HashMap<>();
            // The TreeSet gathers each scheduler type once across all tenants in its natural
            // order, so every row gets the same columns in the same order as the header.
            Set<FetchSchedule.SchedulerType> types = new TreeSet<>();
            for (Tenant t : tenants) {
                BankSettings bank = TenantForm.getBankForTenant(t);
                // Tenants whose bank has no bank id are left out, and the row loop skips them as
                // well because they never enter the banks map.
                if (bank.getBankId() == null) {
                    continue;
                }
                banks.put(t, bank);
                List<Scheduler> list = Scheduler.findByBank(bank);
                // group schedulers by type
                HashMap<FetchSchedule.SchedulerType, List<Scheduler>> map = new HashMap<>();
                for (Scheduler s : list) {
                    // Schedulers are grouped per bank by the type looked up from their order or
                    // file type.
                    FetchSchedule.SchedulerType type = FetchSchedule.SchedulerType.getByClassname(s.getOrderOrFileType());
                    types.add(type);
                    List<Scheduler> tmp = map.computeIfAbsent(type, k -> new ArrayList<>());
                    tmp.add(s);
                }
                allScheduler.put(bank, map);
            }
            // Write table header
            for (FetchSchedule.SchedulerType type : types) {
                writer.write(type.getLabel(messages));
                writer.write(';');
            }
            writer.newLine();
            for (Tenant t : tenants) {
                BankSettings bank = banks.get(t);
                if (bank == null) {
                    continue;
                }
                if (bank.getCustomerId() != null) {
                    writer.write(bank.getCustomerId());
                } else {
                    writer.write(NO_VALUE);
                }
                writer.write(';');
                writer.write(t.getName());
                writer.write(';');
                writer.write(String.valueOf(User.getNonLocalUserCountForTenant(t, false)));
                writer.write(';');
                // Each type column lists that type's schedulers separated by spaces, or stays
                // empty. Example: "C1;Acme;4;alice (u1) bob (u2);;" for a tenant with two
                // schedulers of the first type and none of the second.
                for (FetchSchedule.SchedulerType type : types) {
                    List<Scheduler> list = allScheduler.get(bank).get(type);
                    if (list != null) {
                        boolean first = true;
                        for (Scheduler s : list) {
                            if (!first) {
                                writer.write(' ');
                            }
                            if (s.getLoginUser() == null) {
                                // no login user: the user is assigned automatically
                                writer.write(messages.at("fetchschedule.userAssignedAutomatically"));
                            } else {
                                writer.write(s.getLoginUser() != null ? s.getLoginUser().getName() : NO_VALUE);
                                writer.write(" (");
                                writer.write(s.getBankUser() != null ? s.getBankUser().getDefaultUser() : NO_VALUE);
                                writer.write(")");
                            }
                            first = false;
                        }
                    }
                    writer.write(';');
                }
                writer.newLine();
            }
            // Closing flushes the buffered writer before the file is handed out; the response
            // would otherwise miss buffered rows.
            writer.close();

            return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(messages.at("tenants.exportCustomer.name") + ".csv"));
        } catch (IOException | GeneralSecurityException e) {
            Map<String, String> flashMap = new HashMap<>();
            flashMap.put("error", messages.at("tenants.exportCustomer.fails"));
            BLLoggerPlay.warning("Exception occurred while exporting a customer", e);
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
    }
    
    
    /**
     * Writes one CSV row per bank user of each selected tenant's bank. Tenant selection, sorting
     * and the encrypted temporary file work as in exportCustomer.
     */
    public Result exportUser(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        String idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        List<Integer> ids = GeneralUtils.getSelectionIds(idsString);
        List<Tenant> tenants;
        if (ids.isEmpty()) {
            tenants = user.getManageableTenants();
        } else {
            tenants = Tenant.findByIds(ids, user, true);
        }
        Collator collator = Collator.getInstance(messagesApi.preferred(request).lang().toLocale());
        tenants.sort((tenant, t1) -> collator.compare(tenant.getName(), t1.getName()));

        try {
            File tmpFile = Util.createTempFile("tenant_export_user", ".csv", true);
            OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(messages.at("tenants.exportUser.header"));
            writer.newLine();
            // Last logins are formatted with a medium date and a short time in the user's
            // language.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, messages.lang().locale());
            for (Tenant t : tenants) {
                BankSettings bank = TenantForm.getBankForTenant(t);
                if (bank.getBankId() == null) {
                    continue;
                }
                // Passing every UserState includes bank users in any state, so the state column
                // can show each of them.
                for (BankUser bu : BankUser.findForBankAndStates(bank, BankUser.UserState.values())) {
                    if (bank.getCustomerId() != null) {
                        writer.write(bank.getCustomerId());
                    } else {
                        writer.write(NO_VALUE);
                    }
                    writer.write(';');
                    if (bu.getDefaultUser() != null) {
                        writer.write(bu.getDefaultUser());
                    } else {
                        writer.write(NO_VALUE);
                    }
                    writer.write(';');
                    // Deactivated bank users show the deactivated text instead of their stored
                    // state.
                    if (bu.isDeactivated()) {
                        writer.write(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bank.state.deactivated"));
                    } else {
                        writer.write(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bank.state." + bu.getState().name()));
                    }
                    writer.write(';');
                    writer.write(bu.getUser().getName());
                    writer.write(';');
                    if (bu.getUser().getLastLogin() != null) {
                        writer.write(df.format(bu.getUser().getLastLogin()));
                    } else {
                        writer.write(NO_VALUE);
                    }
                    writer.write(';');
                    // These two columns hold SELECTED for admins or tenant admins and for users
                    // with at least one registered key, and stay empty otherwise.
                    if (bu.getUser().isAdminOrTenantAdmin()) {
                        writer.write(SELECTED);
                    }
                    writer.write(';');
                    if (Yubikey.hasAnyKeys(bu.getUser())) {
                        writer.write(SELECTED);
                    }
                    writer.newLine();
                }
            }
            writer.close();

            return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(messages.at("tenants.exportUser.name") + ".csv"));
        } catch (IOException | GeneralSecurityException e) {
            Map<String, String> flashMap = new HashMap<>();
            flashMap.put("error", messages.at("tenants.exportUser.fails"));
            BLLoggerPlay.warning("Exception occurred while exporting a user", e);
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
    }
 
 
    /**
     Deactivates the user filter and redirects to the user administration of the given tenant.
     */
    public Result switchToUserAdministration(Http.Request request, Integer tenantId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
        // The filter is saved only when it was active, so an inactive filter causes no write.
        if (filter.isFilterActive()) {
            filter.setFilterActive(false);
            filter.save();
        }
        return redirect(routes.Users.switchTenant(tenantId));
    }
    
    
    /**
     * Returns the tenant when the user is an admin or manages it. Otherwise it adds the
     * no-permission error to flashMap and returns null, which callers turn into a redirect
     * carrying that map.
     */
    private Tenant checkPermission(Http.Request request, int id, Map<String, String> flashMap) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Tenant tenant = Tenant.findById(id);
        if (!user.isAdmin() && !user.getManagedTenants().contains(tenant)) {
            Utils.addToFlash(flashMap, "error", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
            return null;
        }
        return tenant;
    }
    
    
    /**
     * Packs the view's start parameters into an ASCII JSON object with the key
     * openNewTenantModalDirectly and Base64-encodes it for the page.
     */
    public static String loadJsParameters(boolean openModalNewTenantDirectly) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("openNewTenantModalDirectly", openModalNewTenantDirectly);
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
    
}
