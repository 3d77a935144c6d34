/*
 * Serves the authenticated cash-management account overview and the actions reached from it:
 * rendering the account list, keeping the view state, managing folders, marking data as read,
 * deleting statements, printing, exporting, importing, and computing balance sums. The view state
 * is kept per user outside the request: the sort column and direction and a "folder" property in
 * the CM_STATEMENT sorting record, plus the CM_OVERVIEW text filter. The small state actions save
 * it and redirect to index, which reads it back through getFolder and loadAccounts. Any account ID
 * list taken from a form is narrowed by getAccounts or Account.findAllowedAccountsByIds before
 * use. Longer work runs in supplyAsync on the class loader execution context, after the form and
 * request data have been bound on the calling thread.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BigDecimalFormatter;
import controllers.util.CsvImport;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.CmDeleter;
import de.businesslogics.banking.api.CsvColumnSeparator;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmCheck;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.SimpleTextFilter;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.mt940.PrintBaseAction;
import de.businesslogics.banking.mt940.StatementsPeriodProvider;
import de.businesslogics.banking.mt940.api.AutomaticExporter;
import de.businesslogics.banking.mt940.api.AutomaticExporterApi;
import de.businesslogics.banking.mt940.api.BalanceSumHandler;
import de.businesslogics.banking.mt940.api.CMAccount;
import de.businesslogics.banking.mt940.api.CmOverviewCsvExport;
import de.businesslogics.banking.mt940.api.CmReporterApi;
import de.businesslogics.banking.mt940.api.Converter;
import de.businesslogics.banking.mt940.api.EclipseFreeHelper;
import de.businesslogics.banking.mt940.api.StatementExporter;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.io.Streams;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import de.businesslogics.util.Currency;
import de.businesslogics.zkasecurity.InvalidPasswordException;

import io.ebean.Expression;
import io.ebean.PagedList;
import io.ebean.Update;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.util.concurrent.CompletableFuture.supplyAsync;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.CmDateRangeForm;
import models.CmFolderIdForm;
import models.CmFolderNameForm;
import models.CsvImportInfo;
import models.DeleteForm;
import models.ImportGroupsForm;
import models.ImportStatementsForm;
import models.SimpleTextForm;
import models.cm.BookingExportForm;
import models.cm.CmExportForm;
import models.cm.CmUtils;
import models.cm.MarkAsReadForm;

import org.apache.pekko.stream.javadsl.Flow;

import play.data.DynamicForm;
import play.data.DynamicForm.Dynamic;
import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Http.Request;
import play.mvc.Result;
import play.mvc.Security;
import play.mvc.WebSocket;
import play.twirl.api.Html;

import views.Utils;
import views.cm.CMAccountWithBalances;
import views.html.cm.cmOverview;
import views.html.cm.importgroupscolumns;
import views.html.cm.importgroupsform;
import views.html.cm.importstatementsform;

/**
 * Every action in this controller goes through the AuthenticatorFor.CM authenticator, which is how
 * request.attrs() holds the Security.USERNAME attribute that each action turns into a User.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class CmAccountOverview extends Controller {

	/**
	 * Key of the sorting property that holds the selected folder. The value "-1" means all
	 * accounts and "-2" means accounts without a folder; any other number is a folder ID that
	 * getFolder resolves for the user.
	 */
	private final static String PROPS_FOLDER = "folder";

	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	/**
	 * Executor passed as the second argument to every supplyAsync call here, so the asynchronous
	 * blocks run with the class loader captured by executionContext.current() rather than in the
	 * common pool.
	 */
	private final ClassLoaderExecutionContext executionContext;

	/**
	 * Builds the settings for the overview page script. One flag per modal form is "true" only
	 * when that form was handed back with errors. The balance sums route is built for the ID
	 * string "999", and the label comes from the request messages. Json.asciiStringify escapes
	 * non-ASCII characters, so encoding the text as US-ASCII loses nothing before it is turned
	 * into Base64.
	 */
	public static String loadJsParameters(Form<CmFolderNameForm> newFolderForm, Form<CmFolderNameForm> renameFolderForm, Form<CmFolderIdForm> moveToFolderForm, Form<CmExportForm> exportForm, Messages messages) {
		ObjectNode resultJson = Json.newObject();
		resultJson.put("show_newfolderform", String.valueOf(newFolderForm != null && newFolderForm.hasErrors()));
		resultJson.put("show_renamefolderform", String.valueOf(renameFolderForm != null && renameFolderForm.hasErrors()));
		resultJson.put("show_movetofolderform", String.valueOf(moveToFolderForm != null && moveToFolderForm.hasErrors()));
		resultJson.put("show_exportform", String.valueOf(exportForm != null && exportForm.hasErrors()));
		resultJson.put("balanceSumsLink", routes.CmAccountOverview.getBalanceSums("999").toString());
		resultJson.put("conversion_unknown_label", messages.at("payment.amountconversion.unknown"));
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The BigDecimal and Date formatters are registered on the injected Formatters when the
	 * controller is built, so later form binding through that Formatters instance parses those
	 * field types with them.
	 */
	@Inject
	public CmAccountOverview(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
		this.formFactory = formFactory;
		formatters.register(BigDecimal.class, new BigDecimalFormatter());
		formatters.register(Date.class, new DateFormatter());
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
	}

	/**
	 * Public entry point. Passing null for all six forms makes the private overload build each
	 * form fresh with its default values.
	 */
	public Result index(Request request) {
		return index(request, null, null, null, null, null, null);
	}

	/**
	 * Renders the overview. It reads the stored folder selection, loads and sorts the accounts,
	 * finds those with CmCheck marks, loads the folders, and computes the balances. Forms passed
	 * in non-null are shown as given, so their validation errors appear and loadJsParameters can
	 * reopen their modals; null forms get defaults. The extraLogs branding switch only adds timing
	 * log lines and changes nothing else.
	 */
	private Result index(Request request, Form<CmFolderNameForm> newFolderForm, Form<CmFolderNameForm> renameFolderForm, Form<CmFolderIdForm> moveToFolderForm, Form<CmFolderNameForm> deleteFolderForm, Form<CmExportForm> exportForm, Form<DeleteForm> deleteForm) {
		boolean extraLogs = Branding.getBranding().writePerformanceLogsForCmOverview();
		// The request hash code only tags the log lines of one call so they can be matched up. It
		// is not guaranteed to differ between requests.
		String requestId = String.valueOf(request.hashCode());
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: Start loading CM account overview page ...");
		}

		Messages messages = this.messagesApi.preferred(request);
		double duration;
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
		// The stored property is parsed as an int, so a value that is not a number throws
		// NumberFormatException. When nothing is stored, the default "-1" selects all accounts.
		int folderId = Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1"));
		CmFolder folder = getFolder(user, folderId);

		List<CMAccountWithBalances> displayedAccounts;
		Set<CMAccountWithBalances> accountsWithUnreadData;
		List<CmFolder> cmFolders;

		try {
			long starttime = 0;
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... start loading accounts from database ...");
				starttime = System.currentTimeMillis();
			}
			displayedAccounts = loadAccounts(user, sorting, folder);
			// loadAccounts already returns the list in sort order. What the page shows is the
			// result of passing that sorted list through sorting.computeForList.
			displayedAccounts = sorting.computeForList(displayedAccounts);
			if (extraLogs) {
				duration = (System.currentTimeMillis() - starttime) / 1000.;
				BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading accounts from database ... SECONDS: " + duration);
			}
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... start loading CM check infos from database ...");
				starttime = System.currentTimeMillis();
			}
			// This set holds the same objects as displayedAccounts, restricted to those for which
			// CmCheck.isChecked is true for statement and advice types, so the template can test
			// each displayed row by membership.
			accountsWithUnreadData = displayedAccounts.stream().filter(a -> CmCheck.isChecked(user, a.getAccount(), CmStatement.StatementAndAdviceTypes)).collect(Collectors.toSet());
			if (extraLogs) {
				duration = (System.currentTimeMillis() - starttime) / 1000.;
				BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading CM check infos from database ... SECONDS: " + duration);
			}
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... start loading folders from database ...");
				starttime = System.currentTimeMillis();
			}
			cmFolders = CmFolder.findAll(user);
			if (extraLogs) {
				duration = (System.currentTimeMillis() - starttime) / 1000.;
				BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading folders from database ... SECONDS: " + duration);
			}
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... start preparing balances information for accounts ...");
				starttime = System.currentTimeMillis();
			}
			// Balances are computed only after the list passed through computeForList, so only the
			// accounts actually shown are computed, using the locale of the request.
			displayedAccounts.forEach(a -> a.calculateBalances(user, messages.lang().locale()));
			if (extraLogs) {
				duration = (System.currentTimeMillis() - starttime) / 1000.;
				BLLoggerPlay.info("[Request " + requestId + "]: ... finished preparing balances information for accounts ... SECONDS: " + duration);
			}
		}
		catch (PersistenceException e) {
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... error while loading accounts from database.");
			}
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_STATEMENT, routes.CmAccountOverview.index());
		}
		if (newFolderForm == null) {
			newFolderForm = this.formFactory.form(CmFolderNameForm.class);
		}
		if (renameFolderForm == null) {
			// The rename form is pre-filled with the selected folder's ID, name, and tenant when a
			// folder is selected. With no selection (folder null), an empty form is used.
			CmFolderNameForm f = new CmFolderNameForm();
			if (folder != null) {
				f.folderId = folder.getId();
				f.name = folder.getName();
				if (folder.getTenant() != null) {
					f.tenantId = folder.getTenant().getId();
				}
			}
			renameFolderForm = this.formFactory.form(CmFolderNameForm.class).fill(f);
		}
		if (deleteFolderForm == null) {
			// The delete form is pre-filled exactly like the rename form, so both modals act on
			// the currently selected folder.
			CmFolderNameForm f = new CmFolderNameForm();
			if (folder != null) {
				f.folderId = folder.getId();
				f.name = folder.getName();
				if (folder.getTenant() != null) {
					f.tenantId = folder.getTenant().getId();
				}
			}
			deleteFolderForm = this.formFactory.form(CmFolderNameForm.class).fill(f);
		}
		// The move-to-folder form preselects the current folder when one is chosen, and otherwise
		// starts with the no-argument CmFolderIdForm.
		if (moveToFolderForm == null) {
			CmFolderIdForm values;
			if (folder != null) {
				values = new CmFolderIdForm(folder.getId());
			}
			else {
				values = new CmFolderIdForm();
			}
			moveToFolderForm = this.formFactory.form(CmFolderIdForm.class).fill(values);
		}
		if (exportForm == null) {
			CmExportForm exportDateValues = new CmExportForm();
			// The default export range runs from one month ago to now, computed in the system
			// default time zone. For example, on 31 March the start becomes the last day of
			// February.
			exportDateValues.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
			exportDateValues.toDate = new Date();
			exportForm = this.formFactory.form(CmExportForm.class).fill(exportDateValues);
		}
		if (deleteForm == null) {
			deleteForm = this.formFactory.form(DeleteForm.class);
		}

		// The print form gets its own one-month default range. It does not depend on the export
		// form, even when that form was handed back with errors.
		CmDateRangeForm dateValues = new CmDateRangeForm();
		dateValues.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
		dateValues.toDate = new Date();
		Form<CmDateRangeForm> printForm = this.formFactory.form(CmDateRangeForm.class).fill(dateValues);
		SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.CM_OVERVIEW);
		SimpleTextForm filterValue = new SimpleTextForm();
		// The stored filter text fills the filter box even when the filter is off, but filterText
		// is passed to the template only while the filter is active.
		filterValue.text = filter.getFilterText();
		Form<SimpleTextForm> filterForm = this.formFactory.form(SimpleTextForm.class).fill(filterValue);
		String filterText = filter.isFilterActive() ? filter.getFilterText() : null;

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading tenants from database ...");
		}
		boolean userHasMultipleTenants = user.getVisibleTenants().size() > 1;
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading tenants from database ...");
		}

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading automatic exports from database ...");
		}
		boolean userHasAnyAutomaticExports = CmAccountOverview.areAnyAutomaticExports(user);
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading automatic exports from database ...");
		}

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading schedulers from database ...");
		}
		// setMaxRows(1) with findOne only tests whether at least one scheduler exists for the
		// user's banks, so at most one row is read.
		boolean userHasAnySchedulers = Scheduler.findForBanksOfUser(user).setMaxRows(1).findOne() != null;
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading schedulers from database ...");
		}

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading balance sum handler ...");
		}
		DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
		// The balance sums cover only the displayed accounts. Each CMAccountWithBalances is passed
		// as a CMAccount, and the advice preference decides which balances are summed.
		BalanceSumHandler balanceSumHandler = new BalanceSumHandler(displayedAccounts.stream().map(a -> (CMAccount) a).toList(), preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO), true, messages.lang().locale());
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading balance sum handler ...");
		}

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start rendering the CM account overview page ...");
		}
		Html page = cmOverview.render(displayedAccounts, accountsWithUnreadData, cmFolders, sorting, folder, balanceSumHandler, userHasMultipleTenants, userHasAnyAutomaticExports, userHasAnySchedulers, printForm, newFolderForm, renameFolderForm, moveToFolderForm, deleteFolderForm, filterForm, filterText, exportForm, deleteForm, request, messages);
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished rendering the CM account overview page ...");
		}
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: Returning the finished CM account overview page to the browser.");
		}
		return ok(page);
	}

	/**
	 * Saves the chosen sort column and direction for the CM_STATEMENT table and redirects, so a
	 * reload of the overview does not repeat the change. The column numbers are the cases handled
	 * in loadAccounts.
	 */
	@SuppressWarnings("deprecation")
	public Result index_sort(Request request, int sort, boolean asc) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Sorting sorting = Sorting.getSorting(user, Sorting.Table.CM_STATEMENT);
		sorting.setSortingColumn(sort);
		sorting.setSortAscending(asc);
		sorting.save();
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	@SuppressWarnings("deprecation")
	public Result index_pageSize(Request request, int page, int pageSize) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.CM_STATEMENT).updatePage(page, pageSize);
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * With active true, a non-empty submitted text becomes the active filter, and a null or empty
	 * text clears and deactivates it. With active false, only the active flag is cleared, so the
	 * stored text stays in the filter box for later.
	 */
	public Result index_filter(Request request, boolean active) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.CM_OVERVIEW);
		if (active) {
			Form<SimpleTextForm> filterForm = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request);
			String filterText = filterForm.get().text;
			if (filterText != null && !filterText.isEmpty()) {
				filter.setFilterText(filterText);
				filter.setFilterActive(true);
			}
			else {
				filter.setFilterText(null);
				filter.setFilterActive(false);
			}
		}
		else {
			filter.setFilterActive(false);
		}
		filter.save();
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	@SuppressWarnings("deprecation")
	public Result index_folder(Request request, int folderId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
		sorting.setProperty(PROPS_FOLDER, String.valueOf(folderId));
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	@SuppressWarnings("deprecation")
	public Result index_newFolder(Request request) {
		Map<String, String> flashMap = new HashMap<>();
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<CmFolderNameForm> form = this.formFactory.form(CmFolderNameForm.class).bindFromRequest(request);
		Messages messages = this.messagesApi.preferred(request);
		if (!form.hasErrors()) {
			form = form.get().validateFolderChanges(form, user, messages.lang().locale(), true);
		}
		if (!form.hasErrors()) {
			String folderName = form.get().saveNewFolder();
			flashMap.put("success", messages.at("cm.acc.folders.created", folderName));

			// Reset the folder selection to show all accounts
			SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
			sorting.setProperty(PROPS_FOLDER, String.valueOf(-1));
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}
		else {
			flashMap.put("error", messages.at("cm.importGroups.done", 0));
			return index(request, form, null, null, null, null, null);
		}
	}

	@SuppressWarnings("deprecation")
	public Result index_renameFolder(Request request) {
		Map<String, String> flashMap = new HashMap<>();
		Form<CmFolderNameForm> form = this.formFactory.form(CmFolderNameForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = this.messagesApi.preferred(request);
		if (!form.hasErrors()) {
			form = form.get().validateFolderChanges(form, user, messages.lang().locale(), false);
		}
		if (!form.hasErrors()) {
			String folderName = form.get().changeFolderName();
			flashMap.put("success", messages.at("cm.acc.folders.renamed", folderName));
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}
		else {
			flashMap.put("error", messages.at("cm.acc.folders.changedname.fail"));
			return index(request, null, form, null, null, null, null);
		}
	}

	/**
	 * Validates the delete request with validateFolderDelete, then hands deleteFolder the
	 * SortingHandler that holds the stored folder selection. The success message uses the folder
	 * name from the submitted form; a failure re-renders the overview with the form in the
	 * delete-folder position.
	 */
	public Result index_deleteFolder(Request request) {
		Map<String, String> flashMap = new HashMap<>();
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<CmFolderNameForm> form = this.formFactory.form(CmFolderNameForm.class).bindFromRequest(request);
		Messages messages = this.messagesApi.preferred(request);

		if (!form.hasErrors()) {
			form = form.get().validateFolderDelete(form, user);
		}
		if (!form.hasErrors()) {
			SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
			form.get().deleteFolder(sorting);
			flashMap.put("success", messages.at("cm.acc.folders.deleted", form.get().name));
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}
		else {
			return index(request, null, null, null, form, null, null);
		}
	}

	/**
	 * Load CM statements accounts (assigned to user and optional given folder) for display in overview.
	 *
	 * @param user   The (portal) user
	 * @param sorting {@link SortingHandler} object with information about the current sort order
	 * @param folder The currently selected folder or <code>null</code> (to display all accounts) or {@link CmFolder#NULL_FOLDER} to display accounts without folder
	 * @return List of {@link CMAccountWithBalances} objects with folder assignment (if any)
	 */
	private static List<CMAccountWithBalances> loadAccounts(User user, SortingHandler sorting, CmFolder folder) {
		// Three per-user settings shape the list: the HTD preference widens what is shown, the
		// payment-permission preference narrows which accounts Account.findAccounts returns, and
		// an active CM_OVERVIEW filter becomes a query expression.
		DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
		boolean displayAllHTDAccounts = preferences.getBoolean(CmPreferenceConstants.DISPLAY_ALL_HTD_ACCOUNTS);
		boolean checkPermission = preferences.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.CM_OVERVIEW);
		Expression filterExpression = null;
		if (filter.isFilterActive()) {
			filterExpression = Account.getFilterExpression(filter.getFilterText(), true);
		}
		List<CMAccountWithBalances> accounts = new ArrayList<>();
		for (Account a : Account.findAccounts(user, filterExpression, folder, checkPermission)) {
			// Statements and advices are counted with one query per account returned by
			// findAccounts, with no date limits (both dates null).
			int countStatements = CmStatement.findCountStatementsAndAdvices(a, null, null);
			//Display all accounts from HTD selected in the preferences
			if (countStatements > 0 || displayAllHTDAccounts && (a.isHTDAccount() || a.getIgnoreAccountInformation())) {
				accounts.add(new CMAccountWithBalances(a, user));
			}
		}
		boolean withAdvices = preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);

		boolean sortAsc = sorting.isSortingAscending();
		// The switch is evaluated on each comparison and reads the sort column from sorting at
		// that moment. Any column number without a case, including 0, sorts by the CMAccount
		// display name.
		Comparator<CMAccount> sortComparator = (o1, o2) -> switch (sorting.getSortingColumn()) {
			case 1 -> Account.getCmDisplayName(o1.getAccount()).compareTo(Account.getCmDisplayName(o2.getAccount()));
			// In ascending order, missing descriptions come before all others, and two missing
			// descriptions count as equal. The same rule applies to account holders in case 3 and
			// to folders in case 14.
			case 2 -> {
				String desc1 = o1.getAccount().getDescription();
				String desc2 = o2.getAccount().getDescription();
				if (desc1 != null && desc2 != null) {
					yield desc1.compareTo(desc2);
				} else if (desc1 == null && desc2 == null) {
					yield 0;
				} else if (desc1 == null) {
					yield -1;
				} else {
					yield 1;
				}
			}
			case 3 -> {
				String accHolder1 = o1.getAccount().getAccountHolder();
				String accHolder2 = o2.getAccount().getAccountHolder();
				if (accHolder1 != null && accHolder2 != null) {
					yield accHolder1.compareTo(accHolder2);
				} else if (accHolder1 == null && accHolder2 == null) {
					yield 0;
				} else if (accHolder1 == null) {
					yield -1;
				} else {
					yield 1;
				}
			}
			// Cases 4 to 13 compare values of the newest statement or the value balances through
			// the null-first helpers below, so accounts without a statement or without the value
			// come first in ascending order.
			case 4 -> compareDate(o1.getNewestStatement(), o2.getNewestStatement());
			case 5 -> compareAmount(o1.getNewestStatement(), o2.getNewestStatement());
			case 6 -> compareBigDecimal(o1.getAccount().getCreditLimit(), o2.getAccount().getCreditLimit());
			case 7 -> compareBigDecimal(o1.getFreeLiquidity(), o2.getFreeLiquidity());
			case 8 -> compareBalance(o1.getVbToday(), o2.getVbToday(), withAdvices);
			case 9 -> compareBalance(o1.getVbTomorrow(), o2.getVbTomorrow(), withAdvices);
			case 10 -> compareBalance(o1.getVbAfterTomorrow(), o2.getVbAfterTomorrow(), withAdvices);
			case 11 -> compareOpeningBalance(o1.getNewestStatement(), o2.getNewestStatement());
			case 12 -> compareSumDebit(o1.getNewestStatement(), o2.getNewestStatement());
			case 13 -> compareSumCredit(o1.getNewestStatement(), o2.getNewestStatement());
			case 14 -> {
				CmFolder group1 = o1.getAccount().getFolder();
				CmFolder group2 = o2.getAccount().getFolder();
				if (group1 != null && group2 != null) {
					yield group1.getName().compareTo(group2.getName());
				} else if (group1 == null && group2 == null) {
					yield 0;
				} else if (group1 == null) {
					yield -1;
				} else {
					yield 1;
				}
			}
			// Sorts by the tenant name of the account's bank, then by account name within a
			// tenant.
			case 15 -> {
				int compareTenants = o1.getAccount().getBank().getTenant().getName().compareTo(o2.getAccount().getBank().getTenant().getName());
				if (compareTenants == 0) {
					yield o1.getAccount().getName().compareTo(o2.getAccount().getName());
				} else {
					yield compareTenants;
				}
			}
			// Boolean.compareTo orders false before true, and negating the result puts accounts
			// with a CmCheck mark first in ascending order. For example, true against false gives
			// 1, then -1, so the marked account leads. Ties fall back to the account name.
			case 98 -> {
				Boolean acc1 = CmCheck.isChecked(user, o1.getAccount(), CmStatement.StatementAndAdviceTypes);
				Boolean acc2 = CmCheck.isChecked(user, o2.getAccount(), CmStatement.StatementAndAdviceTypes);
				int compareNewData = acc1.compareTo(acc2);
				compareNewData = compareNewData * -1;
				if (compareNewData == 0) {
					yield o1.getAccount().getName().compareTo(o2.getAccount().getName());
				} else {
					yield compareNewData;
				}
			}
			// Sorts by the bank's display name, then by account name within a bank.
			case 99 -> {
				int compareBanks = o1.getAccount().getBank().getDisplayName().compareTo(o2.getAccount().getBank().getDisplayName());
				if (compareBanks == 0) {
					yield o1.getAccount().getName().compareTo(o2.getAccount().getName());
				} else {
					yield compareBanks;
				}
			}
			default -> o1.getDisplayName().compareTo(o2.getDisplayName());
		};

		// When the chosen column ties, the bank ID breaks the tie, then the default display name,
		// and finally the account ID. Since account IDs differ, the final order does not depend on
		// the order the database returned the accounts in.
		Comparator<CMAccountWithBalances> comparator = Comparator.comparing((CMAccountWithBalances a) -> a, Comparator.nullsLast(sortComparator))
				.thenComparing(a -> a.getAccount().getBank().getBankId(), Comparator.nullsLast(Integer::compareTo))
				.thenComparing(a -> Account.getDefaultDisplayName(a.getAccount()), Comparator.nullsLast(String::compareTo))
				.thenComparingInt(a -> a.getAccount().getId());

		// Descending order reverses the whole chain, tie-breakers included. For example, two
		// accounts with equal values and IDs 3 and 7 come out as 3, 7 ascending and 7, 3
		// descending.
		if (sortAsc) {
			accounts.sort(comparator);
		}
		else {
			accounts.sort(comparator.reversed());
		}
		return accounts;
	}

	/**
	 * Compare two {@link BigDecimal} values.
	 * <p>
	 * Either may be <code>null</code>.
	 *
	 * @param a The first {@link BigDecimal} or <code>null</code>
	 * @param b The second {@link BigDecimal} or <code>null</code>
	 * @return -1 (if <code>a</code> is <code>null</code> or less than <code>b</code>), 0 (if both are <code>null</code> or <code>a</code> is equal to <code>b</code>) or 1 (if <code>a</code> is more than <code>b</code> or <code>b</code> is <code>null</code>)
	 */
	private static int compareBigDecimal(BigDecimal a, BigDecimal b) {
		if (a != null && b != null) {
			// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare as equal here.
			return a.compareTo(b);
		}
		else if (a == null && b != null) {
			return -1;
		}
		else if (a != null) {
			return 1;
		}
		else {
			// a is null and b is null
			return 0;
		}
	}

	/**
	 * A missing balance object, or one for which EclipseFreeHelper.getBalance returns null with
	 * the given advice flag, counts as empty. Empty sorts before any value, and two empty values
	 * count as equal. Only when both are present is the balance looked up again and compared.
	 */
	private static int compareBalance(CmBalance stmt1, CmBalance stmt2, boolean withAdvices) {
		boolean stmt1Null = stmt1 == null || EclipseFreeHelper.getBalance(stmt1, withAdvices) == null;
		boolean stmt2Null = stmt2 == null || EclipseFreeHelper.getBalance(stmt2, withAdvices) == null;
		if (stmt1Null) {
			return stmt2Null ? 0 : -1;
		}
		else if (stmt2Null) {
			return 1;
		}
		else {
			return EclipseFreeHelper.getBalance(stmt1, withAdvices).compareTo(EclipseFreeHelper.getBalance(stmt2, withAdvices));
		}
	}

	/**
	 * Emptiness is judged by the statement's own getOpeningBalance, while the values actually
	 * compared come from EclipseFreeHelper.getOpeningBalance. Missing values come first, as in the
	 * other helpers.
	 */
	private static int compareOpeningBalance(CmStatement stmt1, CmStatement stmt2) {
		boolean stmt1Null = stmt1 == null || stmt1.getOpeningBalance() == null;
		boolean stmt2Null = stmt2 == null || stmt2.getOpeningBalance() == null;
		if (stmt1Null) {
			return stmt2Null ? 0 : -1;
		}
		else if (stmt2Null) {
			return 1;
		}
		else {
			return EclipseFreeHelper.getOpeningBalance(stmt1).compareTo(EclipseFreeHelper.getOpeningBalance(stmt2));
		}
	}

	/**
	 * Follows the opening-balance pattern: null checks use getSumDebit, and the comparison uses
	 * EclipseFreeHelper.getSumDebit.
	 */
	private static int compareSumDebit(CmStatement stmt1, CmStatement stmt2) {
		boolean stmt1Null = stmt1 == null || stmt1.getSumDebit() == null;
		boolean stmt2Null = stmt2 == null || stmt2.getSumDebit() == null;
		if (stmt1Null) {
			return stmt2Null ? 0 : -1;
		}
		else if (stmt2Null) {
			return 1;
		}
		else {
			return EclipseFreeHelper.getSumDebit(stmt1).compareTo(EclipseFreeHelper.getSumDebit(stmt2));
		}
	}

	/**
	 * Follows the same pattern for the credit sum, using getSumCredit for the null checks and
	 * EclipseFreeHelper.getSumCredit for the comparison.
	 */
	private static int compareSumCredit(CmStatement stmt1, CmStatement stmt2) {
		boolean stmt1Null = stmt1 == null || stmt1.getSumCredit() == null;
		boolean stmt2Null = stmt2 == null || stmt2.getSumCredit() == null;
		if (stmt1Null) {
			return stmt2Null ? 0 : -1;
		}
		else if (stmt2Null) {
			return 1;
		}
		else {
			return EclipseFreeHelper.getSumCredit(stmt1).compareTo(EclipseFreeHelper.getSumCredit(stmt2));
		}
	}

	/**
	 * Compares closing dates directly. A missing statement or closing date sorts first.
	 */
	private static int compareDate(CmStatement stmt1, CmStatement stmt2) {
		boolean stmt1Null = stmt1 == null || stmt1.getClosingDate() == null;
		boolean stmt2Null = stmt2 == null || stmt2.getClosingDate() == null;
		if (stmt1Null) {
			return stmt2Null ? 0 : -1;
		}
		else if (stmt2Null) {
			return 1;
		}
		else {
			return stmt1.getClosingDate().compareTo(stmt2.getClosingDate());
		}
	}

	/**
	 * Compares closing balances directly with BigDecimal.compareTo. A missing statement or closing
	 * balance sorts first.
	 */
	private static int compareAmount(CmStatement stmt1, CmStatement stmt2) {
		boolean stmt1Null = stmt1 == null || stmt1.getClosingBalance() == null;
		boolean stmt2Null = stmt2 == null || stmt2.getClosingBalance() == null;
		if (stmt1Null) {
			return stmt2Null ? 0 : -1;
		}
		else if (stmt2Null) {
			return 1;
		}
		else {
			return stmt1.getClosingBalance().compareTo(stmt2.getClosingBalance());
		}
	}

	/**
	 * Marks data as read by deleting this user's CmCheck rows for the collected pages and
	 * statements. Page, booking, and account ID lists may arrive together. Each non-empty list
	 * overwrites the flash message, so the last one handled wins. For example, with page and
	 * account IDs both given, the message reports the account count. With no IDs at all, the
	 * warning stays.
	 */
	public Result markStatementsAsRead(Request request) {
		String referer = Utils.getHeaderValue(request, "referer");
		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<MarkAsReadForm> form = this.formFactory.form(MarkAsReadForm.class).bindFromRequest(request);

		String bookingIds = form.get().bookingIds;
		String accountIds = form.get().accountIds;
		String pageIds = form.get().pageIds;
		Set<CmPage> pagesToCheck = new HashSet<>();
		Set<CmStatement> statementsToCheck = new HashSet<>();
		String flashType = "warning";
		String flashMessage = messages.at("cm.markasread.failed");
		if (pageIds != null && !pageIds.isEmpty()) {
			List<Integer> ids = GeneralUtils.getSelectionIds(pageIds);
			// Pages are loaded straight by their IDs, and findSet drops duplicate rows.
			pagesToCheck.addAll(DB.find(CmPage.class).where().in("id", ids).findSet());
			flashType = "success";
			flashMessage = messages.at("cm.markasread.success.pages", ids.size());
		}
		if (bookingIds != null && !bookingIds.isEmpty()) {
			List<Integer> ids = GeneralUtils.getSelectionIds(bookingIds);
			// Get the pages for all selected bookings.
			// Group after the page and later delete each entry in cm_check for user and this page.
			pagesToCheck.addAll(ids.stream().map(CmBooking::findById).filter(Objects::nonNull).map(CmBooking::getPage).filter(Objects::nonNull).collect(Collectors.toSet()));
			// Get the statements for all selected bookings which do not have a page assigned.
			// Group after the statement and later delete each entry in cm_check for user and this statement.
			statementsToCheck.addAll(ids.stream().map(CmBooking::findById).filter(Objects::nonNull).filter(booking -> booking.getPage() == null).map(CmBooking::getStatement).collect(Collectors.toSet()));
			flashType = "success";
			flashMessage = messages.at("cm.markasread.success.bookings", ids.size());
		}
		if (accountIds != null && !accountIds.isEmpty()) {
			List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);

			Set<CmStatement.Type> statementTypes = new HashSet<>();
			statementTypes.addAll(CmStatement.StatementAndAdviceTypes);
			statementTypes.addAll(CmStatement.DtiTypes);

			// Account IDs are first narrowed by getAccounts. Then every statement, advice, and DTI
			// statement of those accounts is collected for marking.
			statementsToCheck.addAll(CmAccountOverview.getAccounts(ids, user).stream().filter(Objects::nonNull).map(account -> CmStatement.findByAccount(account, statementTypes, true, null, null)).flatMap(Collection::stream).collect(Collectors.toSet()));
			flashType = "success";
			flashMessage = messages.at("cm.markasread.success.accounts", ids.size());
		}

		// Deletion happens only after all three lists are collected. Because the targets are sets,
		// a page or statement reached through both a booking and a page ID is handled once.
		pagesToCheck.forEach(page -> CmCheck.deleteForUserAndPage(user, page));
		statementsToCheck.forEach(statement -> CmCheck.deleteForUserAndStatement(user, statement));

		// The redirect goes back to the referring page rather than to the overview.
		return redirect(referer).flashing(flashType, flashMessage);
	}

	/**
	 * Delete all CM statements belonging to accounts identified by the IDs in the give selection IDs string.
	 * Only deletes statements of accounts the user is permitted to, and only if deleting statements is allowed in the banking preferences.
	 * <p>
	 * Cash management accounts without statements after the deletion are deleted themselves if the user may delete them.
	 *
	 * @param request The browser request
	 * @return The HTTP result for the browser
	 */
	public Result delete(Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The permission switch is read from the BANKING preferences, not the CM preferences used
		// elsewhere in this controller.
		boolean allowToDelete = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
		if (!allowToDelete) {
			return redirect(controllers.routes.CmAccountOverview.index()).flashing("error", this.messagesApi.preferred(request).at("cm.deletedAccounts.nopermission"));
		}

		String accountIds = this.formFactory.form(DeleteForm.class).bindFromRequest(request).get().selectionIds;
		List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);

		Set<CmStatement.Type> types = new HashSet<>();
		types.addAll(CmStatement.StatementAndAdviceTypes);
		types.addAll(CmStatement.DtiTypes);

		// One prepared DELETE statement is reused for each account with a new account parameter.
		Update<CmBalance> update = DB.createUpdate(CmBalance.class, "DELETE FROM CmBalance WHERE account=:account");
		int statementsDeleted = 0;
		int cmAccountsDeleted = 0;
		for (Account account : CmAccountOverview.getAccounts(ids, user)) {
			// Statements are deleted one at a time through CmDeleter, and each one adds to the
			// count shown in the message.
			for (CmStatement stmt : CmStatement.findByAccount(account, types, true, null, null)) {
				CmDeleter.delete(stmt);
				statementsDeleted++;
			}
			update.setParameter("account", account.getId());
			// All CmBalance rows of the account are removed, even when no statement was found for
			// it.
			update.execute();

			// A cash-management account is removed as well only when no statements of any type
			// remain and the user may delete it. Its removal does not change the statement count
			// in the message.
			if (Account.Type.CASH_MANAGEMENT.equals(account.getType()) && CmStatement.findTotalCountForAccount(account) == 0 && account.canBeDeletedByUser(user)) {
				if (CmDeleter.deleteAccount(account, user, true, ProgressMonitorDummy.getInstance())) {
					cmAccountsDeleted++;
				}
			}

		}

		String flashKey;
		// Zero deleted statements give a warning instead of a success message, for example when
		// all selected IDs belong to accounts the user may not see.
		if (statementsDeleted == 0) {
			flashKey = "warning";
		}
		else {
			flashKey = "success";
		}
		return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashKey, this.messagesApi.preferred(request).at("cm.deletedAccounts", statementsDeleted));
	}

	/**
	 * Turns the stored folder number into the selection: -1 gives null (all accounts), -2 gives
	 * the shared NULL_FOLDER (accounts without folder), and any other value is looked up by ID for
	 * this user.
	 */
	private static CmFolder getFolder(User user, int folderId) {
		if (folderId == -1) {
			return null;
		}
		else if (folderId == -2) {
			return CmFolder.NULL_FOLDER;
		}
		else {
			return CmFolder.findById(folderId, user);
		}
	}

	@SuppressWarnings("deprecation")
	public Result moveToFolderPost(Request request) {
		Messages messages = this.messagesApi.preferred(request);
		Form<CmFolderIdForm> form = this.formFactory.form(CmFolderIdForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		if (!form.hasErrors()) {
			form = form.get().validate(form, user);
		}
		if (form.hasErrors()) {
			return index(request, null, null, form, null, null, null);
		}
		String referer = Utils.getHeaderValue(request, "referer");
		CmFolder folder = form.get().getFolder();
		// Moving to NULL_FOLDER skips the tenant check and picks the message key for removing
		// accounts from their folders.
		boolean isNullFolder = CmFolder.NULL_FOLDER.equals(folder);
		String accountIds = form.get().accountIds;
		List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);
		List<Account> selectedAccounts = CmAccountOverview.getAccounts(ids, user);
		List<String> failedAccounts = new ArrayList<>();
		int counter = 0;
		for (Account a : selectedAccounts) {
			if (!isNullFolder && !a.getBank().getTenant().equals(folder.getTenant())) {
				failedAccounts.add(Account.getCmDisplayName(a));
				continue;
			}
			a.setFolder(folder);
			counter++;
			a.save();
		}
		Map<String, String> flashMap = new HashMap<>();
		String flashKey;
		if (counter > 0) {
			flashKey = "success";
		}
		else {
			flashKey = "warning";
		}
		String messageKey = isNullFolder ? "cm.movetofolder.done.nullFolder" : "cm.movetofolder.done";
		// The folder name is read even for NULL_FOLDER, whose own name then appears in the
		// message.
		flashMap.put(flashKey, messages.at(messageKey, counter, folder.getName()));
		if (!failedAccounts.isEmpty()) {
			StringBuilder failedAccountsString = new StringBuilder();
			for (String account : failedAccounts) {
				// The names of accounts that could not be moved are joined with ", ", without a
				// separator before the first name.
				if (!failedAccountsString.isEmpty()) {
					failedAccountsString.append(", ");
				}
				failedAccountsString.append(account);
			}
			Utils.addToFlash(flashMap, "warning", messages.at("cm.movetofolder.wrongtenant", failedAccounts.size(), failedAccountsString.toString()));
		}
		return redirect(referer).flashing(flashMap);
	}

	public CompletionStage<Result> runExports(Request request) {
		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<CmDateRangeForm> form = this.formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
		String referer = Utils.getHeaderValue(request, "referer");
		// The form is bound and the referer read on the request thread. The query and export work
		// runs inside the asynchronous block.
		return supplyAsync(() -> {
			if (form.hasErrors()) {
				return redirect(referer);
			}
			List<Integer> ids = GeneralUtils.getSelectionIds(form.get().accountIds);
			List<Account> accounts = CmAccountOverview.getAccounts(ids, user);
			// The form dates become java.sql.Date with the same milliseconds. A missing date stays
			// null, leaving that end of the period open.
			java.sql.Date start = form.get().fromDate == null ? null : new java.sql.Date(form.get().fromDate.getTime());
			java.sql.Date end = form.get().toDate == null ? null : new java.sql.Date(form.get().toDate.getTime());
			Set<CmStatement> statements = new HashSet<>();
			for (Account a : accounts) {
				// Only statement types are collected, not advices. A Set keeps a statement from
				// being exported twice.
				statements.addAll(CmStatement.findByAccount(a, CmStatement.StatementTypes, false, start, end));
			}
			if (statements.isEmpty()) {
				return redirect(referer).flashing("info", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.noStatementsFound"));
			}
			List<AutomaticExport> exports = new ArrayList<>();
			// Active automatic exports from all of the user's tenants run together against the
			// collected statements.
			for (Tenant tenant : user.getTenants()) {
				exports.addAll(AutomaticExport.findActive(tenant));
			}
			if (exports.isEmpty()) {
				return redirect(referer).flashing("info", messages.at("cm.runexports.noexports"));
			}

			Map<String, String> flashMap = new HashMap<>();
			try {
				AutomaticExporter exporter = new AutomaticExporterApi(exports, new ArrayList<>(statements), Collections.emptyList(), "", BLLoggerPlay.getLogger(), EncryptData.getInstance(), user);
				exporter.doExport(true);
				// Each exception the exporter gathered becomes its own error flash entry, and a
				// success message is added only when there are none.
				if (exporter.getExceptions() != null && !exporter.getExceptions().isEmpty()) {
					for (Exception e : exporter.getExceptions()) {
						Utils.addToFlash(flashMap, "error", e.toString());
					}
				}
				else {
					flashMap.put("success", messages.at("cm.runexports.success", statements.size(), exports.size()));
				}
			}
			catch (Exception e) {
				// An exception thrown by the exporter itself turns into an error redirect to the
				// referring page.
				return redirect(referer).flashing("error", e.toString()).flashing(flashMap);
			}
			return redirect(referer).flashing(flashMap);
		}, executionContext.current());
	}

	/**
	 * Returns at the first tenant with an active automatic export, so later tenants are not
	 * queried.
	 */
	public static boolean areAnyAutomaticExports(User user) {
		for (Tenant tenant : user.getTenants()) {
			if (!AutomaticExport.findActive(tenant).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public CompletionStage<Result> print(Request request) {
		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<CmDateRangeForm> form = this.formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
		// Binding happens before the asynchronous block. Invalid dates lead back to the overview,
		// and a valid form hands the permitted accounts and dates to directStatementPdfExport.
		return supplyAsync(() -> {
			if (form.hasErrors()) {
				return redirect(controllers.routes.CmAccountOverview.index());
			}

			List<Account> accounts = getAccounts(GeneralUtils.getSelectionIds(form.get().accountIds), user);
			Date start = form.get().fromDate;
			Date end = form.get().toDate;

			return directStatementPdfExport(accounts, start, end, user, messages);
		}, executionContext.current());
	}

	/**
	 * Start export of currently filtered accounts to PDF.
	 *
	 * @param request Current HTTP request
	 * @return PDF with all filtered accounts and their balances as document to download or error page
	 */
	@Deprecated
	public CompletionStage<Result> printOverview(Request request) {
		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
		// The text field holds the selection ID string for the accounts to print.
		String accountIds = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		return supplyAsync(() -> {
			SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
			CmFolder folder = getFolder(user, Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1")));
			List<CMAccount> accountsToPrint;
			// Explicitly selected accounts skip the filter, folder, and HTD rules of loadAccounts
			// and keep the order getAccounts returned. Without a selection, the overview's current
			// list and sort order are printed.
			if (accountIds != null && !accountIds.isEmpty()) {
				accountsToPrint = new ArrayList<>();
				for (Account a : getAccounts(GeneralUtils.getSelectionIds(accountIds), user)) {
					accountsToPrint.add(new CMAccount(a, user));
				}
			}
			else {
				accountsToPrint = loadAccounts(user, sorting, folder).stream().map(a -> (CMAccount) a).collect(Collectors.toList());
			}
			String accountGroupName = folder != null ? folder.getName() : null;
			Map<String, String> flashMap = new HashMap<>();
			try {
				// The PDF is written to a temporary file and closed before applyPreferencesToPdf
				// post-processes that file with the footer lines and logo setting.
				java.io.File temp = Util.createTempFile("cm_acc_overview", ".pdf", true);
				FileOutputStream fos = new FileOutputStream(temp);
				boolean printLogo = GeneralUtils.printLogo(user);
				String[] additionalFooter = Branding.getBranding().getPrintedStatementFooter();
				BLDocument document = Util.createBLDocument(fos, BLDocument.PageLayout.A4_LANDSCAPE, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOverview"), printLogo, messages.lang().locale(), additionalFooter != null);
				PrintBaseAction.addAccountTable(document, accountsToPrint, accountGroupName, messages.lang().locale(), store);
				document.close();
				fos.close();
				// The branding footer array supplies at most two lines. An array with one entry
				// leaves the second footer null.
				String footer1 = additionalFooter != null && additionalFooter.length > 0 ? additionalFooter[0] : null;
				String footer2 = additionalFooter != null && additionalFooter.length > 1 ? additionalFooter[1] : null;
				Util.applyPreferencesToPdf(temp, user, null, messages.lang().locale(), footer1, footer2, printLogo);
				return GeneralUtils.supplyWorkspaceFile(temp, true, true)
						.as("application/pdf")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOverview") + ".pdf"));
			}
			catch (IOException | PDFException | GeneralSecurityException e) {
				BLLoggerPlay.warning("An exception occurred while trying to print cm overview!", e);
				flashMap.put("error", messages.at("cm.error.printUnsuccessful"));
			}
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}, executionContext.current());
	}

	/**
	 * Export of currently filtered accounts to PDF.
	 *
	 * @param exportingUser      The exporting user
	 * @param messages           {@link Messages} instance
	 * @param sorting            {@link SortingHandler} instance
	 * @param selectedAccountIds Selected account identifiers
	 * @return Result stream with PDF with all filtered accounts and their balances as document to download or error page
	 * @throws NoSuchElementException If no accounts
	 * @throws IOException            If an error happens
	 * @throws PDFException           If an error happens
	 * @throws GeneralSecurityException If an error happens
	 */
	public static Result exportPdf(User exportingUser, Messages messages, SortingHandler sorting, String selectedAccountIds) throws NoSuchElementException, IOException, PDFException, GeneralSecurityException {
		DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, exportingUser);
		CmFolder folder = getFolder(exportingUser, Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1")));
		List<CMAccount> accountsToPrint;
		if (selectedAccountIds != null && !selectedAccountIds.isEmpty()) {
			accountsToPrint = new ArrayList<>();
			for (Account a : getAccounts(GeneralUtils.getSelectionIds(selectedAccountIds), exportingUser)) {
				accountsToPrint.add(new CMAccount(a, exportingUser));
			}
		}
		else {
			accountsToPrint = loadAccounts(exportingUser, sorting, folder).stream().map(a -> (CMAccount) a).collect(Collectors.toList());
		}
		// An empty account list throws NoSuchElementException before any file is created, so the
		// caller decides how to report it.
		if (accountsToPrint.isEmpty()) {
			throw new NoSuchElementException();
		}
		String accountGroupName = folder != null ? folder.getName() : null;
		java.io.File temp = Util.createTempFile("cm_acc_overview", ".pdf", true);
		FileOutputStream fos = new FileOutputStream(temp);
		boolean printLogo = GeneralUtils.printLogo(exportingUser);
		String[] additionalFooter = Branding.getBranding().getPrintedStatementFooter();
		BLDocument document = Util.createBLDocument(fos, BLDocument.PageLayout.A4_LANDSCAPE, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOverview"), printLogo, messages.lang().locale(), additionalFooter != null);
		// Same layout as printOverview. The group name is the selected folder's name, or null when
		// no folder is selected.
		PrintBaseAction.addAccountTable(document, accountsToPrint, accountGroupName, messages.lang().locale(), preferences);
		document.close();
		fos.close();
		String footer1 = additionalFooter != null && additionalFooter.length > 0 ? additionalFooter[0] : null;
		String footer2 = additionalFooter != null && additionalFooter.length > 1 ? additionalFooter[1] : null;
		Util.applyPreferencesToPdf(temp, exportingUser, null, messages.lang().locale(), footer1, footer2, printLogo);
		return GeneralUtils.supplyWorkspaceFile(temp, true, true)
				.as("application/pdf")
				.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOverview") + ".pdf"));
	}

	/**
	 * Export of currently filtered accounts to CSV.
	 *
	 * @param request HTTP request
	 * @return CSV with all filtered accounts and their balances as document to download or error page
	 */
	@Deprecated
	public CompletionStage<Result> exportOverview(Request request) {
		String accountIds = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		return supplyAsync(() -> {
			// Here the user is looked up inside the asynchronous block, and only the selection
			// text was bound beforehand.
			User user = User.getUser(request.attrs().get(Security.USERNAME));
			List<CMAccount> accountsToExport;
			if (accountIds != null && !accountIds.isEmpty()) {
				List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);
				List<Account> accounts = getAccounts(ids, user);
				accountsToExport = new ArrayList<>();
				for (Account a : accounts) {
					accountsToExport.add(new CMAccount(a, user));
				}
			}
			else {
				SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
				int folderId = Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1"));
				// Without an explicit selection, the export uses the same filtered and sorted list
				// as the overview for the stored folder.
				accountsToExport = loadAccounts(user, sorting, getFolder(user, folderId)).stream().map(a -> (CMAccount) a).toList();
			}
			return this.createCSV(request, accountsToExport);
		}, executionContext.current());
	}

	/**
	 * Create CSV for currently filtered accounts.
	 *
	 * @param request          Current HTTP request
	 * @param accountsToExport The {@link CMAccount} objects to export to CSV
	 * @return CSV with all filtered accounts and their balances as document to download or error page
	 */
	@Deprecated
	private Result createCSV(Request request, Collection<CMAccount> accountsToExport) {
		Messages messages = this.messagesApi.preferred(request);
		Map<String, String> flashMap = new HashMap<>();
		try {
			// Create file
			java.io.File tmpFile = Util.createTempFile("cm_acc_overview", ".csv", true);

			// The CSV is written through the encrypted stream. A failure while writing or closing
			// is logged and passed on, so the error redirect below is returned.
			try (OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile)) {
				// Uses the locale-only CmOverviewCsvExport, so the default columns and number
				// format of that class apply.
				new CmOverviewCsvExport(messages.lang().locale()).write(outputStream, accountsToExport);
			}
			catch (IOException e) {
				BLLoggerPlay.warning("Failed to close output stream on temporary file " + tmpFile.getAbsolutePath() + "!", e);
				throw e;
			}

			return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true)
					.as("text/comma-separated-values")
					.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOverview") + ".csv"));
		}
		catch (IOException | GeneralSecurityException e) {
			BLLoggerPlay.warning("CSV export of statement(s) failed!", e);
			flashMap.put("error", messages.at("cm.error.exportUnsuccessful"));
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);

		}
	}

	/**
	 * Export of currently filtered accounts to CSV.
	 *
	 * @param exportingUser         The exporting user
	 * @param messages              {@link Messages} instance
	 * @param sorting               {@link SortingHandler} instance
	 * @param selectedAccountIds    Selected account identifiers
	 * @param columnIdsToExport     The IDs of columns that should be exported
	 * @param decimalSeparator      The decimal separator (de = comma)
	 * @param columnSeparator       The column separator
	 * @param encoding              The name of the file character encoding
	 * @return Result stream with CSV with all filtered accounts and their balances as document to download or error page
	 * @throws NoSuchElementException If no accounts
	 * @throws IOException            If an error happens
	 * @throws GeneralSecurityException If an error happens
	 */
	public static Result exportCsv(User exportingUser, Messages messages, SortingHandler sorting, String selectedAccountIds, List<Integer> columnIdsToExport, String decimalSeparator, String columnSeparator, String encoding) throws NoSuchElementException, IOException, GeneralSecurityException {
		// The folder is resolved only when there is no explicit selection, because selected IDs
		// take precedence.
		int folderId = Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1"));
		List<CMAccount> accountsToExport;
		if (selectedAccountIds != null && !selectedAccountIds.isEmpty()) {
			accountsToExport = new ArrayList<>();
			for (Account a : getAccounts(GeneralUtils.getSelectionIds(selectedAccountIds), exportingUser)) {
				accountsToExport.add(new CMAccount(a, exportingUser));
			}
		}
		else {
			accountsToExport = loadAccounts(exportingUser, sorting, getFolder(exportingUser, folderId)).stream().map(a -> (CMAccount) a).toList();
		}
		if (accountsToExport.isEmpty()) {
			throw new NoSuchElementException();
		}
		// The temporary file name and the download name both come from the localized table name of
		// the sorting handler.
		java.io.File tmpFile = Util.createTempFile(sorting.getTableName(messages), ".csv", true);
		try (OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile)) {
			DatabasePreferenceStore cmPreferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, exportingUser);
			boolean balancesWithAdvices = cmPreferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
			Locale localeForNumbers;
			boolean useDecimalGrouping;
			// "de" gives German number formatting with grouping, "en" gives English with grouping,
			// and any other value, including null, gives English without grouping.
			if ("de".equals(decimalSeparator)) {
				localeForNumbers = Locale.GERMAN;
				useDecimalGrouping = true;
			}
			else if ("en".equals(decimalSeparator)) {
				localeForNumbers = Locale.ENGLISH;
				useDecimalGrouping = true;
			}
			else {
				localeForNumbers = Locale.ENGLISH;
				useDecimalGrouping = false;
			}
			// Column selection, separator, and charset are set on the exporter before write, which
			// runs inside the try-with-resources, so the encrypted stream is closed before the
			// file is supplied.
			CmOverviewCsvExport exporter = new CmOverviewCsvExport(columnIdsToExport, messages.lang().locale(), localeForNumbers, balancesWithAdvices);
			exporter.setColumnSeparator(columnSeparator);
			exporter.setCharset(encoding);
			exporter.setUseDecimalGrouping(useDecimalGrouping);
			exporter.write(outputStream, accountsToExport);
		}
		return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true)
				.as("text/comma-separated-values")
				.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(sorting.getTableName(messages) + ".csv"));
	}

	/**
	 * Check given ID list for values identifying CM accounts and return all those the given user is permitted to.
	 *
	 * @param accountIds List of IDs to check
	 * @param user       The {@link User} instance
	 * @return List of matching accounts or empty list
	 */
	private static List<Account> getAccounts(List<Integer> accountIds, User user) {
		// The payment-permission preference decides whether findAllowedAccountsByIds also checks
		// payment permissions. The same rule filters loadAccounts, so explicit selections cannot
		// reach accounts the overview would hide for that reason.
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		return Account.findAllowedAccountsByIds(accountIds, user, checkPermission);
	}

	/**
	 * Groups accounts by their BankSettings using its equals and hashCode. A null collection gives
	 * an empty map, and because a HashMap is used, the order of the bank groups is unspecified.
	 */
	private Map<BankSettings, Set<Account>> splitPerBank(Collection<Account> accounts) {
		Map<BankSettings, Set<Account>> map = new HashMap<>();
		if (accounts != null) {
			for (Account account : accounts) {
				BankSettings bank = account.getBank();
				Set<Account> set = map.computeIfAbsent(bank, k -> new HashSet<>());
				set.add(account);
			}
		}
		return map;
	}

	/**
	 * Display form to start bulk import of folder assignment.
	 *
	 * @param request The HTTP request
	 * @return Show folder assignment import form
	 */
	public Result importGroupsForm(Request request) {
		ImportGroupsForm form = new ImportGroupsForm();
		// Builds an ImportGroupsForm with default parameters and shows it as a DynamicForm filled
		// from its data map.
		form.setDefaultParameters();
		return ok(importgroupsform.render(formFactory.form().fill(form.buildDataMap()), request, this.messagesApi.preferred(request)));
	}

	/**
	 * Start bulk import of folder assignment and display assignment page.
	 *
	 * @param request The HTTP request
	 * @return Show folder assignment import page
	 */
	public CompletionStage<Result> importGroups(Request request) {
		// First step of the group import: read and check the uploaded file, store the parsed rows
		// under a file ID, and show the column mapping page. The multipart body is read before the
		// asynchronous block.
		Form<ImportGroupsForm> form = formFactory.form(ImportGroupsForm.class).bindFromRequest(request);

		//Get the file from the request
		Http.MultipartFormData<Files.TemporaryFile> fileFormData = request.body().asMultipartFormData();
		Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = fileFormData.getFile("groups_file");

		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		return supplyAsync(() -> {
			java.io.File formFile = null;
			try {
				List<ValidationError> errors = new ArrayList<>();
				String[][] importData;
				// A missing upload adds the required-file error and skips the form's own errors,
				// so only that message is shown until a file is sent.
				if (filePart == null || filePart.getRef() == null || filePart.getRef().path() == null) {
					errors.add(new ValidationError("groups_file", "error.required"));
					importData = null;
				}
				else if (!form.hasErrors()) {
					formFile = filePart.getRef().path().toFile();
					// The uploaded file is read with true for the fourth argument, and readFile
					// reports its problems into errors instead of throwing.
					importData = form.get().readFile(formFile, user, messages, true, errors);
				}
				else {
					importData = null;
					errors.addAll(form.errors());
				}
				if (!errors.isEmpty()) {
					// On errors, the form page is shown again from the raw submitted values, with
					// every message added as a global error.
					DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
					for (ValidationError error : errors) {
						dynamicForm = dynamicForm.withGlobalError(error.message());
					}
					return ok(importgroupsform.render(dynamicForm, request, messages));
				}
				String fileId;
				try {
					// The parsed rows are stored through CsvImport, and the returned file ID is
					// carried to importGroupsStore by the column mapping page.
					fileId = CsvImport.writeDataToFile(importData);
				}
				catch (IOException | GeneralSecurityException e) {
					BLLoggerPlay.error("Failed to store CSV file with account groups to import!", e);
					Form<Dynamic> dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
					for (ValidationError error : errors) {
						dynamicForm = dynamicForm.withError(error);
					}
					return ok(importgroupsform.render(dynamicForm.withGlobalError(Utils.getLocalizedMessage(e, messages)), request, messages));
				}

				// Store the values in the dynamic form
				Map<String, Object> dynamicData = new HashMap<>(form.rawData());
				form.get().setDefaultImportConfigParameters(dynamicData, importData);
				// The mapping page gets the raw values plus the defaults that
				// setDefaultImportConfigParameters derived from the rows, along with the tenant,
				// the file ID, the format columns, and the rows.
				return ok(importgroupscolumns.render(formFactory.form().fill(dynamicData), form.get().tenantId, fileId, ImportGroupsForm.getFormatColumns(), importData, request, messages));
			}
			finally {
				// The uploaded temporary file is removed whichever way the block ends. If deletion
				// fails, it is scheduled for deletion when the JVM exits.
				if (formFile != null && formFile.isFile() && !formFile.delete()) {
					formFile.deleteOnExit();
				}
			}
		}, executionContext.current());
	}

	/**
	 * Finish bulk import of folder assignment and display assignment page.
	 *
	 * @param request  The HTTP request
	 * @param tenantId The selected tenant identifier
	 * @param fileId   The identifier of the uploaded temporary file to import
	 * @return Show folder assignment import page
	 */
	public CompletionStage<Result> importGroupsStore(Request request, Integer tenantId, String fileId) {
		Form<ImportGroupsForm> form = formFactory.form(ImportGroupsForm.class).bindFromRequest(request);
		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		return supplyAsync(() -> {

			// Second step of the group import: the rows stored by importGroups are found again by
			// their file ID.
			WorkspaceFile file = CsvImport.getFileById(fileId);
			java.io.File f = WorkspaceFileSystem.getFile(file);
			// A missing stored file leads back to the overview with an error, so a stale or reused
			// file ID cannot continue.
			if (!f.isFile()) {
				BLLoggerPlay.error("Groups import file " + f.getAbsolutePath() + " was not found!");
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("error", messages.at("recipients.importfilenotfound"));
			}
			String[][] importData;
			if (!form.hasErrors()) {
				form.get().tenantId = tenantId;
				// The stored import file is always reread with semicolons, the JVM default charset
				// and no headline (it holds the rows only), whatever was chosen on upload.
				form.get().separator = CsvColumnSeparator.SEMICOLON.name();
				form.get().encoding = Charset.defaultCharset().name();
				form.get().hasHeadline = false;
				List<ValidationError> errors = new ArrayList<>();
				// The stored file is read again with false for the fourth argument, and any errors
				// send the user back to the first form.
				importData = form.get().readFile(f, user, messages, false, errors);

				if (!errors.isEmpty()) {
					Form<Dynamic> dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
					for (ValidationError error : errors) {
						dynamicForm = dynamicForm.withError(error);
					}

					return ok(importgroupsform.render(dynamicForm, request, messages));
				}
			}
			else {
				// When binding failed, an empty row array leads to zero groups, and the form
				// errors are shown on the mapping page below.
				importData = new String[0][0];
			}

			Map<String, String> flashMap = new HashMap<>();
			int groupsCreated;
			if (importData == null || importData.length <= 0 || form.hasErrors()) {
				groupsCreated = 0;
			}
			else {
				List<ValidationError> errors = new ArrayList<>();
				// storeGroups returns the number of groups created and may add flash entries and
				// errors. Errors keep the user on the mapping page with the same file ID.
				groupsCreated = form.get().storeGroups(form, messages, user, importData, errors, flashMap);
				if (!errors.isEmpty()) {
					Form<Dynamic> dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
					for (ValidationError error : errors) {
						dynamicForm = dynamicForm.withError(error);
					}
					return ok(importgroupscolumns.render(dynamicForm, tenantId, fileId, ImportGroupsForm.getFormatColumns(), importData, request, messages));
				}
			}
			// Something went wrong
			if (form.hasErrors()) {
				Form<Dynamic> dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
				for (ValidationError error : form.errors()) {
					dynamicForm = dynamicForm.withError(error);
				}
				return ok(importgroupscolumns.render(dynamicForm, tenantId, fileId, ImportGroupsForm.getFormatColumns(), importData, request, messages));
			}

			// The stored file is deleted only on the success path. Error pages above keep it, so
			// the file ID they render still resolves on a retry.
			WorkspaceFileSystem.delete(file);

			String flashKey;
			if (groupsCreated > 0) {
				flashKey = "success";
			}
			else {
				flashKey = "warning";
			}
			// The count is added with addToFlash, so entries storeGroups already put into flashMap
			// are not simply overwritten.
			Utils.addToFlash(flashMap, flashKey, messages.at("cm.importGroups.done", groupsCreated));
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}, executionContext.current());
	}

	/**
	 * Progress monitor for bulk CSV import.
	 *
	 * @return Communication socket
	 */
	public WebSocket csvImportController() {
		// One CsvImportInfo is created when this method runs and shared by the flow built in
		// accept. Each incoming text message is passed to handleRequest, and an empty string is
		// sent back for it.
		CsvImportInfo info = new CsvImportInfo();
		return WebSocket.Text.accept(request -> {
			return Flow.fromFunction((String in) -> {
				info.handleRequest(in);
				return "";
			}).watchTermination((in, stage) -> {
				// When the socket stream ends, normally or with an error, info.closed runs five
				// seconds later on a delayed executor.
				stage.whenCompleteAsync((result, throwable) -> info.closed(),
						CompletableFuture.delayedExecutor(5000, TimeUnit.MILLISECONDS));
				return "";
			});
		});
	}

	/**
	 * Show CM statement import form.
	 *
	 * @param request The HTTP request
	 * @return next page of workflow: import statements form
	 */
	public Result importStatementsForm(Request request) {
		// Shows an unbound ImportStatementsForm, so it opens without values or errors.
		return ok(importstatementsform.render(this.formFactory.form(ImportStatementsForm.class), request, this.messagesApi.preferred(request)));
	}


	/**
	 * Process CM statement import form and start the import of the uploaded files.
	 *
	 * @param request The HTTP request
	 * @return Overview with import result message or import form with errors
	 */
	@SuppressWarnings("deprecation")
	public CompletionStage<Result> importStatements(Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<ImportStatementsForm> form = this.formFactory.form(ImportStatementsForm.class).bindFromRequest(request);

		Http.MultipartFormData<Files.TemporaryFile> fileFormData = request.body().asMultipartFormData();
		// All uploaded file parts are taken from the multipart body before the asynchronous block.
		List<Http.MultipartFormData.FilePart<Files.TemporaryFile>> fileParts = fileFormData.getFiles();
		Messages messages = this.messagesApi.preferred(request);

		return supplyAsync(() -> {
			if (form.hasErrors()) {
				return ok(importstatementsform.render(form, request, messages));
			}

			ImportStatementsForm importObject = form.get();
			List<File> files = new ArrayList<>();
			for (Http.MultipartFormData.FilePart<Files.TemporaryFile> part : fileParts) {
				File file = part.getRef().path().toFile();
				// Empty uploads are skipped, so the success message counts only files that had
				// content.
				if (file.length() > 0) {
					// The import keeps the file under the name it was uploaded with.
					File named = new File(Util.createTempFile("import", "", true).getPath() + ".d", new File(part.getFilename()).getName());
					named.getParentFile().mkdirs();
					// deleteOnExit runs in the reverse order of registration, so at exit the file
					// is removed before its directory, which can then be deleted while empty.
					named.getParentFile().deleteOnExit();
					named.deleteOnExit();
					part.getRef().copyTo(named, true);
					files.add(named);
				}
			}
			// importAll returns an error text or null. An error shows the form again with that
			// text as a global error.
			String error = importObject.importAll(user, files, messages);
			if (error != null) {
				return ok(importstatementsform.render(form.withGlobalError(error), request, messages));
			}
			else {
				CmReporterApi reporter = importObject.getReporter();
				// The success message reports the number of non-empty files and the new statements
				// counted by the form's reporter.
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("success", messages.at("cm.import.success", files.size(), reporter.getNewStatementsCount()));
			}
		}, executionContext.current());
	}

	/**
	 * Export selected CM accounts either to CSV or PDF depending on the selected export format in the modal popup.
	 *
	 * @param request The HTTP request
	 * @return Download of a CSV/PDF file
	 */
	public CompletionStage<Result> exportAccounts(Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<CmExportForm> form = this.formFactory.form(CmExportForm.class).bindFromRequest(request);
		Messages messages = this.messagesApi.preferred(request);
		return supplyAsync(() -> {
			Map<String, String> flashMap = new HashMap<>();
			Form<CmExportForm> formWithoutErrors = form;
			if (form.hasErrors()) {
				// discardingErrors allows reading isExportAll even though binding produced errors.
				if (form.discardingErrors().get().isExportAll()) {
					// When exporting all, errors on the start and end date alone are ignored
					boolean hasRealErrors = false;
					for (ValidationError error : form.errors()) {
						// Any error keyed other than toDate or fromDate counts as real. One such
						// error keeps all errors and leads to the zero-exported warning.
						if (!error.key().equals("toDate") && !error.key().equals("fromDate")) {
							hasRealErrors = true;
							break;
						}
					}
					if (!hasRealErrors) {
						formWithoutErrors = form.discardingErrors();
					}
				}
				if (formWithoutErrors.hasErrors()) {
					return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.export.exported", 0));
				}
			}
			// With a conversion configured, each allowed account is converted into one temporary
			// file, which is sent as CSV under the conversion's name. The PDF and raw-file paths
			// below are then skipped.
			Conversion conversion = formWithoutErrors.get().getConversion(user);
			java.io.File tmpFile;
			try {
				if (conversion != null) {
					tmpFile = Util.createTempFile("export", "tmp", true);
					Converter converter = new Converter(conversion, tmpFile, true, new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale());
					for (Account account : Account.findAllowedAccountsByIds(GeneralUtils.getSelectionIds(formWithoutErrors.get().exportIds), user, true)) {
						// The export form itself serves as the StatementsPeriodProvider that tells
						// the converter which statement period to use.
						converter.convert(new CMAccount(account, user), (StatementsPeriodProvider) formWithoutErrors.get());
					}
					return ok(tmpFile).as("text/csv").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName()));
				}
				List<Account> accounts = Account.findAllowedAccountsByIds(GeneralUtils.getSelectionIds(formWithoutErrors.get().exportIds), user, true);
				java.sql.Date fromDate = formWithoutErrors.get().getStatementsPeriodStartDate();
				java.sql.Date toDate = formWithoutErrors.get().getStatementsPeriodEndDate();
				// For PDF, the period dates become java.util.Date with the same milliseconds, and
				// a missing date stays null.
				if (formWithoutErrors.get().isPdfExport()) {
					Date start = null;
					if(fromDate != null) {
						start = new Date(fromDate.getTime());
					}
					Date end = null;
					if(toDate != null) {
						end = new Date(toDate.getTime());
					}
					return directStatementPdfExport(accounts, start, end, user, messages);
				}
				List<CmStatement> statementsToExport = new ArrayList<>();
				for (Account account : accounts) {
					int page = 0;
					PagedList<CmStatement> list;
					// Statements are fetched in pages of 100, starting at page 0, until hasNext is
					// false. For example, 250 statements take pages 0, 1, and 2 with 100, 100, and
					// 50 entries.
					do {
						list = CmStatement.findStatements(account, page++, 100, true, fromDate, toDate);
						statementsToExport.addAll(list.getList());
					} while(list.hasNext());
				}
				if (statementsToExport.isEmpty()) {
					return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.export.exported", 0));
				}
				return directStatementExport(statementsToExport, user);
			}
			catch (IOException | InvalidPasswordException e) {
				BLLoggerPlay.warning("CSV export of statement(s) failed!", e);
				Utils.addToFlash(flashMap, "error", messages.at("cm.error.exportUnsuccessful"));
				Utils.addToFlash(flashMap, "warning", messages.at("cm.export.exported", 0));
			}
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}, executionContext.current());
	}

	/**
	 * Export selected CM statements either to CSV or PDF depending on the selected export format in the modal popup.
	 *
	 * @param request The HTTP request
	 * @return Download of a CSV/PDF file
	 */
	public CompletionStage<Result> exportStatements(Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<BookingExportForm> form = this.formFactory.form(BookingExportForm.class).bindFromRequest(request);
		Messages messages = this.messagesApi.preferred(request);
		return supplyAsync(() -> {
			if (form.hasErrors()) {
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.export.exported", 0));
			}
			Conversion conversion = form.get().getConversion(user);
			List<Integer> ids = GeneralUtils.getSelectionIds(form.get().exportIds);
			// The permitted account IDs come from the same findAccounts call as the overview,
			// without filter or folder. Statement IDs are then matched only within those accounts.
			boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
			List<Integer> permittedAccountIds = new ArrayList<>();
			for (Account account : Account.findAccounts(user, null, null, checkPermission)) {
				permittedAccountIds.add(account.getId());
			}
			// A statement must match a selected ID and belong to a permitted account. IDs that
			// fail either test are dropped without notice.
			List<CmStatement> statementsToExport = DB.find(CmStatement.class).where().in("id", ids).in("account.id", permittedAccountIds).findList();
			if (statementsToExport.isEmpty()) {
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.export.exported", 0));
			}
			java.io.File tmpFile;
			try {
				if (conversion != null) {
					tmpFile = Util.createTempFile("export", "tmp", true);
					Converter converter = new Converter(conversion, tmpFile, true, new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale());
					for (CmStatement statement : statementsToExport) {
						converter.convert(statement);
					}
					return ok(tmpFile).as("text/csv").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName()));
				}
				// PDF output for a single statement is delegated by redirect to the booking print
				// actions: the page action when a page ID was sent, otherwise the statement
				// action.
				if (form.get().isPdfExport()) {
					Integer accountId = GeneralUtils.getSingleSelectionId(form.get().accountId);
					Integer statementId = GeneralUtils.getSingleSelectionId(form.get().exportIds);
					Integer cmPageId = null;
					if (form.get().cmPageId != null && !form.get().cmPageId.isEmpty()) {
						cmPageId = GeneralUtils.getSingleSelectionId(form.get().cmPageId);
					}
					if (cmPageId != null) {
						return redirect(controllers.routes.Bookings.printPage(accountId, null, statementId, cmPageId));
					}
					return redirect(controllers.routes.Bookings.printStatement(accountId, null, statementId));
				}
				return directStatementExport(statementsToExport, user);
			}
			catch (IOException | InvalidPasswordException e) {
				BLLoggerPlay.warning("Export of booking(s) failed!", e);
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("error", messages.at("cm.error.exportUnsuccessful"));
			}
		}, executionContext.current());
	}

	/**
	 * Create PDF document from selected accounts and statement period and return it as download.
	 *
	 * @param accounts The accounts to export as PDF
	 * @param start    The start date for the periods to export or <code>null</code> for all to end
	 * @param end      The end date of the periods to export or <code>null</code> for all from start
	 * @param user     The current {@link User}
	 * @param messages The internationalization {@link Messages} object
	 * @return The download result or a redirect to the overview
	 */
	private Result directStatementPdfExport(List<Account> accounts, Date start, Date end, User user, Messages messages) {
		Map<String, String> flashMap = new HashMap<>();
		try {
			java.io.File temp;
			// When the per-bank preference is on, each bank's accounts are printed into their own
			// PDF. Banks that produce nothing (a null file) are skipped.
			if (new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK)) {
				List<java.io.File> fileList = new ArrayList<>();
				for (Set<Account> s : splitPerBank(accounts).values()) {
					temp = CmUtils.printAccounts(s, start, end, user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement"), messages.lang().locale());
					if (temp != null) {
						fileList.add(temp);
					}
				}
				// The number of printed files decides the result: none gives the nothing-to-print
				// warning, one is sent as a PDF, and more are sent together in a ZIP.
				if (fileList.isEmpty()) {
					return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.print.nothingtoprint"));
				}
				else if (fileList.size() == 1) {
					temp = fileList.get(0);
					return GeneralUtils.supplyWorkspaceFile(temp, true, true)
							.as("application/pdf")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".pdf"));
				}
				else {
					return GeneralUtils.supplyZipFile(fileList, true, true)
							.as("application/zip")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".zip"));
				}
			}
			else {
				// Otherwise all accounts are printed into one PDF, and a null result means there
				// was nothing to print.
				temp = CmUtils.printAccounts(accounts, start, end, user, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement"), messages.lang().locale());
			}
			if (temp == null) {
				return redirect(routes.CmAccountOverview.index()).flashing("warning", messages.at("cm.print.nothingtoprint"));
			}
			else {
				return GeneralUtils.supplyWorkspaceFile(temp, true, true)
						.as("application/pdf")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".pdf"));
			}
		}
		catch (Exception e) {
			// An exception whose message contains "The document has no pages." becomes a warning
			// that names the account count. Any other exception becomes a general print error, and
			// both are logged.
			if (e.getMessage() != null && e.getMessage().contains("The document has no pages.")) {
				flashMap.put("warning", messages.at("cm.print.nopages", accounts.size()));
			}
			else {
				flashMap.put("error", messages.at("cm.error.printUnsuccessful"));
			}
			BLLoggerPlay.warning("An exception occurred during printing", e);
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}
	}

	/**
	 * Create output stream from selected statements as MT940, CSV or DTI file.
	 *
	 * @param statementsToExport All selected statements to export
	 * @param user               The current {@link User}
	 * @return The download result
	 * @throws InvalidPasswordException If the application password is currently not valid
	 * @throws IOException              If an error happens
	 */
	private Result directStatementExport(List<CmStatement> statementsToExport, User user) throws InvalidPasswordException, IOException {
		// A TreeMap keyed by File removes duplicate files and orders them by path. The value is
		// the original filename, or null for PDF pages.
		Map<java.io.File, String> filesToExport = new TreeMap<>();
		boolean batchedTransactionFiles = false;
		boolean allFilesAreMT940 = true;
		for (CmStatement statement : statementsToExport) {
			if (statement.getFile() == null) {
				// An entry without a file means this is a statement without xml like a pdf statement
				// We should download all pdf pages belonging to this statements
				for (CmPage page : CmPage.findByStatement(statement, false)) {
					filesToExport.put(WorkspaceFileSystem.getFile(page.getFile()), null);
				}
			}
			else {
				filesToExport.put(WorkspaceFileSystem.getFile(statement.getFile()), statement.getOriginalFilename());
			}
			// The DTI flag becomes true as soon as any statement is a DTI file. The MT940 flag
			// stays true only while every statement is an MT94x statement.
			batchedTransactionFiles |= statement.isDtiFile();
			allFilesAreMT940 = allFilesAreMT940 && statement.isStatement() && statement.isMT94xFormat();
		}

		// A single file is streamed decrypted under its stored name, and the text type comes from
		// the part after the last dot. For example, "abc.sta" is sent as "text/sta". A name
		// without a dot uses the whole name as the type.
		if (filesToExport.size() == 1) {
			java.io.File stmtFile = filesToExport.entrySet().stream().findFirst().get().getKey();
			String originalFileName = stmtFile.getName();
			String[] fileNameParts = originalFileName.split("\\.");
			String fileExtension = fileNameParts[fileNameParts.length - 1];
			return ok(EncryptData.getInstance().openInputStream(stmtFile)).as("text/" + fileExtension).withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(originalFileName));
		}
		if (allFilesAreMT940) {
			// When every statement is MT94x, the decrypted files are joined in TreeMap order into
			// one MT940.STA file instead of a ZIP.
			java.io.File stmtFile = Util.createTempFile("MT940", ".STA", true);
			BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(stmtFile));
			for (Map.Entry<java.io.File, String> e : filesToExport.entrySet()) {
				InputStream in = EncryptData.getInstance().openInputStream(e.getKey());
				Streams.copy(in, bout, false);
				in.close();
			}
			bout.close();
			return ok(stmtFile).as("text/mt940").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("MT940.STA"));
		}
		EncryptData encrypt = EncryptData.getInstance();
		java.io.File zipFile = Util.createTempFile("export", "tmp", true);
		boolean convertEbcdicToAscii = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.CONVERT_EBCDIC_TO_ASCII);
		BLLogger logger = BLLoggerPlay.getLogger();
		// The mixed case becomes a ZIP written by StatementExporter, which gets the original
		// names, the DTI flag, and the EBCDIC-to-ASCII preference.
		StatementExporter.doZipExport(encrypt, zipFile, false, filesToExport, batchedTransactionFiles, convertEbcdicToAscii, logger);
		return ok(zipFile).as("application/zip").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("statements.zip"));
	}

	/**
	 * Returns a JSON response with balance sums for the currencies of the given account IDs.
	 * 
	 * @param request The web request
	 * @param selectedAccountIds A comma-separated list of account IDs
	 * @return The JSON data or a HTTP 400 error if the input is invalid
	 */
	public Result getBalanceSums(Request request, String selectedAccountIds) {
		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// A missing ID string or unknown user gives HTTP 400 before anything is calculated.
		if (selectedAccountIds == null || user == null) {
			return badRequest();
		}
		try {
			ObjectNode resultJson = Json.newObject();
			List<Integer> accountIds = GeneralUtils.getSelectionIds(selectedAccountIds);
			
			List<Account> accounts = Account.findAllowedAccountsByIds(accountIds, user, false);
			// When no allowed account remains, the response is the empty JSON object "{}" with
			// status 200, not an error. The same applies when none of the accounts have statements
			// or advices.
			if (accounts.isEmpty()) {
				return ok(Json.asciiStringify(resultJson));
			}
			List<CMAccount> cmaccounts = new ArrayList<>();
			for(Account account: accounts) {
				// Only accounts with statements or advices are summed, which matches the
				// overview's rule without the HTD exception.
				int countStatements = CmStatement.findCountStatementsAndAdvices(account, null, null);
				if(countStatements > 0) {
					cmaccounts.add(new CMAccount(account, user));
				}
			}
			if(cmaccounts.isEmpty()) {
				return ok(Json.asciiStringify(resultJson));
			}
			DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
			BalanceSumHandler balanceSumHandler = new BalanceSumHandler(cmaccounts, preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO), true, messages.lang().locale());

			// The JSON holds one object per currency code with the value and booking balances,
			// each as given and converted to EUR, plus the two overall EUR sums.
			ObjectNode currenciesNode = resultJson.putObject("currencies");
			for (Currency currency : balanceSumHandler.getCurrencies()) {
				ObjectNode currencyNode = currenciesNode.putObject(currency.getCurrencyCode());
				currencyNode.put("valueBalance", balanceSumHandler.getVbBalanceString(currency));
				currencyNode.put("valueBalanceConverted", balanceSumHandler.getVbBalanceStringConvertedToEUR(currency));
				currencyNode.put("bookingBalance", balanceSumHandler.getBookingBalanceString(currency));
				currencyNode.put("bookingBalanceConverted", balanceSumHandler.getBookingBalanceStringConvertedToEUR(currency));
			}
			resultJson.put("valueBalanceSum", balanceSumHandler.getVbBalanceSumStringEUR());
			resultJson.put("bookingBalanceSum", balanceSumHandler.getBookingBalanceSumStringEUR());

			return ok(Json.asciiStringify(resultJson));
		}
		catch (Exception e) {
			// Any failure while calculating is logged with the requested IDs and turns into HTTP
			// 400.
			BLLoggerPlay.warning("Failed to calculate balance sums for account IDs '" + selectedAccountIds + "'", e);
			return badRequest();
		}
	}

	public Result downloadNewStatements(Request request) {
		Messages messages = this.messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		try {
			EncryptData encrypt = EncryptData.getInstance();
			java.io.File zipFile = Util.createTempFile("export", "tmp", true);
			boolean found = false;
			// Only the first tenant of the user is searched. A user without tenants raises an
			// exception, and the catch below turns it into an error redirect.
			List<CmCheck> list = CmCheck.findAllByTenant(user.getTenants().get(0));
			// Only the user's own marks (and those for all users) of accounts the user may see.
			boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
			list.removeIf(c -> (c.getUser() != null && !c.getUser().getId().equals(user.getId()))
					|| (c.getStatement() != null && !Account.isAccountAllowed(c.getStatement().getAccount(), user, checkPermission)));
			// Statements of one file, or marked for several users, share the file: it is zipped once.
			Set<Integer> zipped = new HashSet<>();
			Set<String> entryNames = new HashSet<>();
			if (!list.isEmpty()) {
				found = true;
				// The try-with-resources closes the ZIP before the response is built, so the file
				// is complete when it is sent.
				try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile))) {
					for (CmCheck cmCheck : list) {
						CmStatement stmt = cmCheck.getStatement();
						// CmCheck rows without a statement or statement file, or of a file zipped
						// already, add nothing to the zip. They are still deleted below together
						// with the others.
						if (stmt != null && stmt.getFile() != null && zipped.add(stmt.getFile().getId())) {
							java.io.File file = WorkspaceFileSystem.getFile(stmt.getFile());
							// The zip entry uses the statement's original filename if it has one. A
							// name already used in the zip gets the file ID as prefix.
							String entryName = stmt.getOriginalFilename() != null ? stmt.getOriginalFilename() : file.getName();
							// A name already used gets the file ID added in front until it is
							// unique. For example, two files both named "a.sta" with IDs 5 and 9
							// become "a.sta" and "9_a.sta"; a third name clash would give
							// "9_9_a.sta".
							while (!entryNames.add(entryName)) {
								entryName = stmt.getFile().getId() + "_" + entryName;
							}
							ZipEntry entry = new ZipEntry(entryName);
							zipOut.putNextEntry(entry);
							InputStream in = encrypt.openInputStream(file);
							Streams.copy(in, zipOut, false);
							in.close();
							zipOut.closeEntry();
						}
					}
				}
			}
			if (found) {
				// The filtered CmCheck rows are deleted only after the ZIP was written without an
				// exception. A failure while zipping therefore leaves the marks in place.
				DB.deleteAll(list);
				return ok(zipFile).as("application/zip").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("statements.zip"));
			}
			// With no remaining marks, the user is sent to the application start page with a
			// warning rather than back to the overview.
			return redirect(controllers.routes.Application.index()).flashing("warning", messages.at("fetched.error.noFilesToZip"));
		}
		catch (Exception e) {
			// Any exception, including one from the tenant lookup or the file copies, ends on the
			// start page with the exception text in the error message.
			return redirect(controllers.routes.Application.index()).flashing("error", messages.at("general.errorcode", e.toString()));
		}
	}

}
