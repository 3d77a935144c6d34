package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerAdmin;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.account.iban.SEPABankConnection;
import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BLZCache;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.CmDeleter;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AccountFilter;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.util.StringUtils;

import io.ebean.Query;
import io.ebean.Transaction;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AccountFilterForm;
import models.AccountForm;
import models.SimpleTextForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.settings.accounts;
import views.html.settings.deleteAccountQuestion;
import views.html.settings.editaccount;
import views.html.settings.newaccount;

/**
 * Controller for the list of accounts.
 * 
 */
@Security.Authenticated(AuthenticatorFor.BanksAndAccounts.class)
public class Accounts extends Controller {

	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	
	/**
	 * The different account types (domestic vs. foreign)
	 */
	public enum AccountType {
		DOMESTIC,
		FOREIGN
	}
	
	/**
	 * The different editing contexts: account list table, Cash Management table, Cash Management details.
	 */
	public enum EditContext {
		/**
		 * Names are passed as strings in routes and parsed with valueOf, so renaming a constant
		 * changes which URLs are accepted.
		 */
		ACCOUNT_LIST,
		CM,
		CM_DETAILS
	}
	
	/**
	 * Returns the IBAN or the German, French or national account number of an account.
	 * 
	 * @param account	Account.
	 * @return	IBAN, German, French or national account number.
	 */
	public static String getAccountNumber(Account account) {
		// Precedence is IBAN, then German, French and national number. Null and empty values are
		// both skipped, and "" is returned when nothing is set.
		if (account.getIban() != null && !account.getIban().isEmpty())
			return IbanUtil.formatIBAN(account.getIban());
		else if (account.getGermanAccountNumber() != null && !account.getGermanAccountNumber().isEmpty())
			return account.getGermanAccountNumber();
		else if (account.getFrenchAccountNumber() != null && !account.getFrenchAccountNumber().isEmpty())
			return account.getFrenchAccountNumber();
		else if (account.getNationalAccountNumber() != null && !account.getNationalAccountNumber().isEmpty())
			return account.getNationalAccountNumber();
		else
			return "";
	}
	
	/**
	 * Returns the BIC or the German, French or national bank code of an account.
	 * 
	 * @param account	Account.
	 * @return	BIC, German, French or national bank code.
	 */
	public static String getBankCode(Account account) {
		// Uses the same precedence as getAccountNumber. A French bank code is used only together
		// with its branch code, e.g. bank 12345 and branch 67890 give "12345/67890". The national
		// code is returned whenever it is non-null, even if empty.
		if (account.getBic() != null && !account.getBic().isEmpty())
			return account.getBic();
		else if (account.getGermanBankCode() != null && !account.getGermanBankCode().isEmpty())
			return account.getGermanBankCode();
		else if (account.getFrenchBankCode() != null && !account.getFrenchBankCode().isEmpty() && account.getFrenchBranchCode() != null && !account.getFrenchBranchCode().isEmpty())
			return account.getFrenchBankCode() + "/" + account.getFrenchBranchCode();
		else if (account.getNationalBankCode() != null)
			return account.getNationalBankCode();
		else
			return "";
	}
	
	
	/**
	 * Returns the title for the creation of a new account.
	 * 
	 * @param messages	Localized messages.
	 * @param type	Type of account (domestic/foreign).
	 * @return	title.
	 */
	public static String getNewTitle(Messages messages, AccountType type) {
		if (type == AccountType.DOMESTIC)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newGermanAccount");
		else if (type == AccountType.FOREIGN)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newForeignAccount");
		else
			return null;
	}
	
	
	/**
	 * Returns the lead text for the creation of a new account.
	 * 
	 * @param messages	Localized messages.
	 * @param type	Type of account (domestic/foreign).
	 * @return	lead text.
	 */
	public static String getNewLead(Messages messages, AccountType type) {
		if (type == AccountType.DOMESTIC)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newGermanAccountLead");
		else if (type == AccountType.FOREIGN)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newForeignAccountLead");
		else
			return null;
	}
	
	
	/**
	 * Returns the title for the editing of an account.
	 * 
	 * @param messages	Localized messages.
	 * @param type	Type of account (domestic/foreign).
	 * @param id	Database ID of the account.
	 * @return	title.
	 */
	public static String getEditTitle(Messages messages, AccountType type, Integer id) {
		// HTD and CM accounts get their own title whatever the type. The lookup is by ID only.
		// With no such account, the type decides, and null is returned only for a null type.
		Account account = DB.find(Account.class, id);
		if (account != null && account.isHTDAccount())
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editHTDAccount");
		else if (account != null && account.isCMAccount())
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editCMAccount");
		else if (type == AccountType.DOMESTIC)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editGermanAccount");
		else if (type == AccountType.FOREIGN)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editForeignAccount");
		else
			return null;
	}
	
	
	/**
	 * Returns the lead text for the editing of an account.
	 * 
	 * @param messages	Localized messages.
	 * @param type	Type of account (domestic/foreign).
	 * @param id	Database ID of the account.
	 * @return	lead text.
	 */
	public static String getEditLead(Messages messages, AccountType type, Integer id) {
		Account account = DB.find(Account.class, id);
		if (account != null && account.isHTDAccount())
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editHTDAccountLead");
		else if (account != null && account.isCMAccount())
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editCMAccountLead");
		else if (type == AccountType.DOMESTIC)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editGermanAccountLead");
		else if (type == AccountType.FOREIGN)
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editForeignAccountLead");
		else
			return null;
	}
	
	
	/**
	 *  Returns the bank IDs and user IDs of banks assigned to the current user.
	 *  
	 * @param user	Current user.
	 * @return	bank ID to user IDs mapping.
	 */
	public static Map<Integer,List<Integer>> getBankUsers(User user) {
		// Every bank of the user's tenants gets an entry, with an empty list if no users are
		// assigned. Entries are keyed by bank ID, so banks with equal IDs keep only the last list.
		Map<Integer,List<Integer>> result = new HashMap<>();
		for (BankSettings bank : BankSettings.findBanksForTenants(user.getTenants())) {
			List<Integer> userList = new ArrayList<>();
			for (BankUser bankUser : DB.find(BankUser.class).where().eq("bank", bank).findList())
				userList.add(bankUser.getUser().getId());
			result.put(bank.getBankId(), userList);
		}
		return result;
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param formFactory	Play form factory.
	 * @param messagesApi	Localized messages.
	 */
	@Inject
	public Accounts(FormFactory formFactory, MessagesApi messagesApi) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
	}
	
	
	/**
	 * Returns Base query for the accounts.
	 * 
	 * @param user	User, i.e. only return accounts the user is allowed to see.
	 * @param sorting	Sorting handler.
	 * @param filter	Account filter.
	 * @param tenant	Tenant or null if all tenants shall be shown.
	 * @return	query.
	 */
	private Query<Account> accountQuery(User user, SortingHandler sorting, AccountFilter filter, Tenant tenant) {
		Query<Account> query = Account.queryForPaymentAccounts(user);
		// A null tenant leaves all of the user's payment accounts in the query. Otherwise the
		// query is narrowed to banks of that tenant.
		if (tenant != null)
			query = query.where().eq("bank.tenant", tenant).query();
		
		// The stored filter is applied only when it is both switched on and has at least one
		// condition.
		if (filter.isAccountActive() && !filter.isEmpty())
			query.where(filter.getExpression());
		
		String[] sortColumnNames;
		// Maps the table column index to entity properties. Column 6 and any other index fall
		// through to the default: bank display name, then name, then the account number fields.
		if (sorting.getSortingColumn() == 1)
			sortColumnNames = new String[] {"name"};
		else if (sorting.getSortingColumn() == 8)
			sortColumnNames = new String[] {"accountHolder"};
		else if (sorting.getSortingColumn() == 2)
			sortColumnNames = new String[] {"description"};
		else if (sorting.getSortingColumn() == 3)
			sortColumnNames = new String[] {"iban", "germanAccountNumber", "frenchAccountNumber", "nationalAccountNumber"};
		else if (sorting.getSortingColumn() == 4)
			sortColumnNames = new String[] {"bic", "germanBankCode", "frenchBankCode", "frenchBranchCode", "nationalBankCode"};
		else if (sorting.getSortingColumn() == 5)
			sortColumnNames = new String[] {"currency"};
		else if (sorting.getSortingColumn() == 9)
			sortColumnNames = new String[] {"folder.name"};
		else if (sorting.getSortingColumn() == 7)
			sortColumnNames = new String[] {"bank.tenant"};
		else
			sortColumnNames = new String[] {"bank.displayName", "name", "iban", "germanAccountNumber", "frenchAccountNumber", "nationalAccountNumber"};
		// Resets the ordering so only the columns chosen below apply. The loop then adds the
		// columns in array order, all in the same direction. The later columns break ties between
		// rows that are equal on the earlier ones.
		query.orderBy(null);
		for (String sortColumnName : sortColumnNames) {
			if (sorting.isSortingAscending())
				query.orderBy().asc(sortColumnName);
			else
				query.orderBy().desc(sortColumnName);
		}
		
		return query;
	}
	
	
	/**
	 * Show the list of accounts filtered by the given tenant.
	 * 
	 * @param request	HTTP request.
	 * @param tenant	Tenant ID (database).
	 * @return	Result.
	 */
	public Result index_tenant(Http.Request request, Integer tenant) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler.setTenant(user, tenant);
		// The tenant is stored in the user's sorting state, and the redirect lets the list page
		// read it from there.
		return redirect(routes.Accounts.index());
	}
	
	
	/**
	 * Show the list of accounts.
	 * 
	 * @param request	HTTP request.
	 * @return	Result.
	 */
	public Result index(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		AccountFilter filter = AccountFilter.getFilter(user);
		Form<AccountFilterForm> filterForm = formFactory.form(AccountFilterForm.class).fill(new AccountFilterForm(filter));
		return internalIndex(request, user, filterForm, filter);
	}
	
	
	/**
	 * Internal method to show the overview page with accounts.
	 * 
	 * @param request	HTTP request.
	 * @param user	Current user.
	 * @param filterForm	Filter form.
	 * @param filter	Account filter object.
	 * @return	Result.
	 */
	private Result internalIndex(Http.Request request, User user, Form<AccountFilterForm> filterForm, AccountFilter filter) {
		Messages messages = messagesApi.preferred(request);
		
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.ACCOUNT);
		Tenant tenant = sorting.getTenant();
		
		Query<Account> query = accountQuery(user, sorting, filter, tenant);
		sorting.computeForQuery(query);
		List<Account> list;
		try {
			list = query.findList();
		}
		catch(PersistenceException e) {
			// A failing load is handed to the shared overview error handling instead of
			// propagating.
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.ACCOUNT, routes.Accounts.index());
		}
		
		return ok(accounts.render(list, sorting, filterForm, filter, tenant, request, messages));
	}
	
	
	/**
	 * Returns a one-line description of the current account filter.
	 * 
	 * @param filter	Filter to describe.
	 * @param messages	Localized messages.
	 * @return	filter description.
	 */
	public static String getFilterDescription(AccountFilter filter, Messages messages) {
	    // Parts are joined with ", " in a fixed order. The result is "" when no field is set. Any
	    // comparator other than the three named ones is described as "contains".
	    StringBuilder result = new StringBuilder();
	    
		if (filter.getBank() != null) {
			result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
		}
		
		if (filter.getName() != null) {
			if (result.length() > 0)
				result.append(", ");
			if (filter.getNameComparator() == FilterComparator.Text.STARTS_WITH)
				result.append(messages.at("filter.name.startswith", filter.getName()));
			else if (filter.getNameComparator() == FilterComparator.Text.ENDS_WITH)
				result.append(messages.at("filter.name.endswith", filter.getName()));
			else if (filter.getNameComparator() == FilterComparator.Text.CONTAINS_NOT)
				result.append(messages.at("filter.name.containsnot", filter.getName()));
			else
				result.append(messages.at("filter.name.contains", filter.getName()));
		}
		
		if (filter.getDescription() != null) {
			if (result.length() > 0)
				result.append(", ");
			if (filter.getDescriptionComparator() == FilterComparator.Text.STARTS_WITH)
				result.append(messages.at("filter.description.startswith", filter.getDescription()));
			else if (filter.getDescriptionComparator() == FilterComparator.Text.ENDS_WITH)
				result.append(messages.at("filter.description.endswith", filter.getDescription()));
			else if (filter.getDescriptionComparator() == FilterComparator.Text.CONTAINS_NOT)
				result.append(messages.at("filter.description.containsnot", filter.getDescription()));
			else
				result.append(messages.at("filter.description.contains", filter.getDescription()));
		}
		
		if (filter.getIban() != null) {
			if (result.length() > 0)
				result.append(", ");
			if (filter.getIbanComparator() == FilterComparator.Text.STARTS_WITH)
				result.append(messages.at("filter.iban.startswith", filter.getIban()));
			else if (filter.getIbanComparator() == FilterComparator.Text.ENDS_WITH)
				result.append(messages.at("filter.iban.endswith", filter.getIban()));
			else if (filter.getIbanComparator() == FilterComparator.Text.CONTAINS_NOT)
				result.append(messages.at("filter.iban.containsnot", filter.getIban()));
			else
				result.append(messages.at("filter.iban.contains", filter.getIban()));
		}
		
		if (filter.getBic() != null) {
			if (result.length() > 0)
				result.append(", ");
			if (filter.getBicComparator() == FilterComparator.Text.STARTS_WITH)
				result.append(messages.at("filter.bic.startswith", filter.getBic()));
			else if (filter.getBicComparator() == FilterComparator.Text.ENDS_WITH)
				result.append(messages.at("filter.bic.endswith", filter.getBic()));
			else if (filter.getBicComparator() == FilterComparator.Text.CONTAINS_NOT)
				result.append(messages.at("filter.bic.containsnot", filter.getBic()));
			else
				result.append(messages.at("filter.bic.contains", filter.getBic()));
		}
		
		if (filter.getAccountHolder() != null) {
			if (result.length() > 0)
				result.append(", ");
			if (filter.getAccountHolderComparator() == FilterComparator.Text.STARTS_WITH)
				result.append(messages.at("filter.accountholder.startswith", filter.getAccountHolder()));
			else if (filter.getAccountHolderComparator() == FilterComparator.Text.ENDS_WITH)
				result.append(messages.at("filter.accountholder.endswith", filter.getAccountHolder()));
			else if (filter.getAccountHolderComparator() == FilterComparator.Text.CONTAINS_NOT)
				result.append(messages.at("filter.accountholder.containsnot", filter.getAccountHolder()));
			else
				result.append(messages.at("filter.accountholder.contains", filter.getAccountHolder()));
		}
		
		if (filter.getCurrency() != null) {
			if (result.length() > 0)
				result.append(", ");
			result.append(messages.at("filter.currency", filter.getCurrency()));
		}
		
		return result.toString();
	}
	
	
	/**
	 * Update the column that is used for sorting the list of accounts and re-show the overview page.
	 * 
	 * @param request	HTTP request.
	 * @param sort	Index of sorting column.
	 * @param ascending	true for ascending sort direction, false for descending sort direction.
	 * @return	Result.
	 */
	public Result indexSort(Http.Request request, int sort, boolean ascending) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Sorting and paging are persisted per user and table, and the redirect re-renders the
		// list from that stored state.
		new SortingHandler(user, Sorting.Table.ACCOUNT).updateSort(sort, ascending);
		return redirect(routes.Accounts.index());
	}
	

	/**
	 * Change the number of the accounts page that is shown and/or its number of entries and re-show the overview page.
	 * 
	 * @param request	HTTP request.
	 * @param pageNumber	Page number.
	 * @param pageSize	Number of entries on a page.
	 * @return	Result.
	 */
	public Result indexWithPage(Http.Request request, int pageNumber, int pageSize) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.ACCOUNT).updatePage(pageNumber, pageSize);
		return redirect(routes.Accounts.index());
	}
	
	
	/**
	 * Toggle the filter between on or off, after validating a submitted filter form.
	 * 
	 * @param request	HTTP request.
	 * @param active	true to activate the filter, false to deactivate it.
	 * @return	Result.
	 */
	public Result indexWithFilter(Http.Request request, boolean active) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		AccountFilter accountFilter = AccountFilter.getFilter(user);
		
		if (active) {
			// The form's own validation runs only after binding succeeded. It gets the stored
			// filter so it can apply the submitted values to it.
			Form<AccountFilterForm> form = formFactory.form(AccountFilterForm.class).bindFromRequest(request);
			if (!form.hasErrors())
				form = form.get().validate(form, accountFilter);
			// On errors the filter is switched off in memory and the page is rendered directly.
			// The method returns before the save at the end, so the failed form stays visible with
			// its errors.
			if (form.hasErrors()) {
				accountFilter.setAccountActive(false);
				return internalIndex(request, user, form, accountFilter);
			}
			
			// Activating an empty filter leaves it inactive, so the list is never restricted by a
			// filter with no conditions.
			accountFilter.setAccountActive(!accountFilter.isEmpty());
		}
		else {
			accountFilter.setAccountActive(false);
		}
		
		accountFilter.save();
		return redirect(routes.Accounts.index());
	}
	
	
	/**
	 * Delete the selected (check-boxed) accounts.
	 * 
	 * @param request	HTTP request.
	 * @return	Result.
	 */
	public Result delete(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The text field holds the comma-separated account IDs of the selection.
		String accountIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		int nDeleted = 0;
		
		// All deletions share one transaction. It is committed only after the loop. If an
		// exception escapes, closing the uncommitted transaction rolls back every deletion in this
		// request.
		try (Transaction t = DB.beginTransaction()) {
			for (Account account : getSelectedAccounts(accountIds)) {
				// Accounts the user may not delete are skipped silently and are not counted.
				// nDeleted only counts accounts for which CmDeleter reports success.
				if (!account.canBeDeletedByUser(user))
					continue;
				if (CmDeleter.deleteAccount(account, user, true, ProgressMonitorDummy.getInstance()))
					nDeleted++;
			}
			
			t.commit();
		}

		Messages messages = messagesApi.preferred(request);
		Map<String, String> flashMap = new HashMap<>();
		String message = messages.at("accounts.deleted", nDeleted);
		if (nDeleted == 0)
			Utils.addToFlash(flashMap, "warning", message);
		else
			Utils.addToFlash(flashMap, "success", message);

		return redirect(routes.Accounts.index()).flashing(flashMap);
	}
	

	/**
	 * Ask the user if s/he really wants to delete a single account.
	 * 
	 * @param request	HTTP request.
	 * @param id	Database ID of that one account to be deleted.
	 * @return Result inside {@link CompletionStage}.
	 */
	public CompletionStage<Result> deleteSingleAccountQuestion(Http.Request request, Integer id) {
	    // Without an executor, supplyAsync runs on the common ForkJoin pool. The request is
	    // captured by the lambda and read there.
	    return CompletableFuture.supplyAsync(() -> {
	        return deleteAccountsQuestion(request, id, messagesApi, formFactory);
       });
	}
	

	/**
	 * Ask the user if s/he really wants to delete the selected accounts.
	 * 
	 * @param request	HTTP request.
	 * @return Result inside {@link CompletionStage}.
	 */
    public CompletionStage<Result> deleteQuestion(Http.Request request) {
        return CompletableFuture.supplyAsync(() -> {
            return deleteAccountsQuestion(request, null, messagesApi, formFactory);
       });
    }
	
	
	/**
	 * Ask the user if s/he really wants to delete the accounts.
	 * 
	 * @param request	HTTP request.
	 * @param bankId	Database ID of a single account to be deleted. If null, the selected account IDs are read from the form.
	 * @param messagesApi	Localized messages.
	 * @param formFactory	Play form factory. Not used if {@code bankId} is given.
	 * @return Result.
	 */
	public static Result deleteAccountsQuestion(Http.Request request, Integer bankId, MessagesApi messagesApi,
	        FormFactory formFactory) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		// Only admins and tenant admins may delete HTD accounts. For everyone else, HTD accounts
		// are left out of the question.
		boolean canDeleteHtdAccounts = user.isAdminOrTenantAdmin();
		
		String ids;
		boolean inDetails;
		// A single ID means the question comes from the details page. Otherwise the
		// comma-separated selection is read from the form.
		if (bankId != null) {
			ids = bankId.toString();
			inDetails = true;
		}
		else {
			ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
			inDetails = false;
		}
		
		List<Account> accountsToBeDeleted = new ArrayList<>();
		Map<String, String> flashMap = new HashMap<>();
		// IDs that do not exist or are not visible to the user are dropped without notice.
		for (Integer id : GeneralUtils.getSelectionIds(ids)) {
			Account account = Account.findAccountByIdAndUser(id, user);
			if (account != null && (canDeleteHtdAccounts || !account.isHTDAccount()))
				accountsToBeDeleted.add(account);
		}
		
		// When nothing deletable is left, no question is shown. The user gets the same warning as
		// a deletion that removed zero accounts.
		if (accountsToBeDeleted.isEmpty()) {
			Utils.addToFlash(flashMap, "warning", messages.at("accounts.deleted", 0));
			return redirect(routes.Accounts.index()).flashing(flashMap);
		}
		
		Map<Account,List<String>> bankInfo = new HashMap<>();
		int numberOfHtdAccounts = 0;
		for (Account account : accountsToBeDeleted) {
			numberOfHtdAccounts += account.isHTDAccount() ? 1 : 0;
			List<String> info = prepareDeleteQuestion(account, messages.lang().toLocale());
			bankInfo.put(account, info);
		}
		
		return ok(deleteAccountQuestion.render(accountsToBeDeleted, bankInfo, inDetails, numberOfHtdAccounts, flashMap, request, messages));
	}
	
	
	/**
	 * Collect a list of hints how many open payments, signed payments etc. will be affected by deleting an account.
	 * 
	 * @param account	Account to be deleted.
	 * @param locale	Localization to be used for the descriptions.
	 * @return	Descriptions.
	 */
	private static List<String> prepareDeleteQuestion(Account account, Locale locale) {
		List<String> result = new ArrayList<>();
		
    	// Every count is queried for every account. Only positive counts produce a hint, so the
    	// list is empty when nothing depends on the account.
    	int open = OpenPayment.countByAccount(account);
		int periodic = PeriodicPayment.countByAccount(account);
		int template = PaymentTemplate.countByAccount(account);
		int signed = SignedPayment.findCountByAccount(account);
		int statements = CmStatement.findTotalCountForAccount(account);
		int sendItems = Send.findCountByAccount(account);
		int dsOrderDetails = DsOrderDetails.findCountByAccount(account);
		if (open > 0)
			result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countOpenPayments"), open));
		if (periodic > 0)
			result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countPeriodicPayments"), periodic));
		if (template > 0)
			result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countPaymentTemplates"), template));
		if (signed > 0)
			result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countSignedPayments"), signed));
		if (statements > 0)
			result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countStatements"), statements));
		if (sendItems > 0)
			result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countSendItems"), sendItems));
		if (dsOrderDetails > 0)
			result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countDsOrderDetails"), dsOrderDetails));
		
		return result;
	}
	
	
	/**
	 * Creation of a new German or foreign account.
	 * 
	 * @param request	HTTP request.
	 * @param type	Account type - see {@link AccountType}.
	 * @return	Result.
	 */
	public Result create(Http.Request request, String type) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// AccountType.valueOf throws IllegalArgumentException for a type string that is not an
		// enum name. The same applies to every valueOf on type or context in this class.
		return ok(newaccount.render(formFactory.form(AccountForm.class).fill(AccountForm.getEmptyForm()), AccountType.valueOf(type),
				AccountForm.showUserPermissionsTab(user), request, messagesApi.preferred(request)));
	}
	
	
	/**
	 * Calculate the IBAN from bank code and account number and re-show the account page.
	 * 
	 * @param request	HTTP request.
	 * @param type	Account type - see {@link AccountType}.
	 * @param newAccount	true for an account to be created, false for an account to be edited.
	 * @param id	Database ID of an account to be edited.
	 * @param context	Enum name of the {@link EditContext}.
	 * @return	Result.
	 */
	public Result calculateIban(Http.Request request, String type, boolean newAccount, int id, String context) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
		
		EditContext editContext = EditContext.valueOf(context);
		String tab = AccountForm.getTabNameForEditContext(editContext);
		
		Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
		
		String bankCode = form.field("bankCode").value().orElse(null);
		String accountNumber = form.field("accountNumber").value().orElse(null);
		
		// The lookup needs both the bank code and the account number. Null and empty values are
		// treated alike.
		if (bankCode == null || bankCode.isEmpty() || accountNumber == null || accountNumber.isEmpty()) {
			if (newAccount)
				return ok(newaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.missingValues")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
			else
				return ok(editaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.missingValues")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
		}
		
		// Look up the IBAN for bank code and account number.
		SEPABankConnection sepaBankConnection = BLZCache.getSEPABankConnection(bankCode, accountNumber);
		if (sepaBankConnection == null) {
			if (newAccount)
				return ok(newaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.failed")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
			else
				return ok(editaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.failed")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
		}
		
		if (form.hasErrors() && !form.hasGlobalErrors())
			form.withGlobalError(messages.at("general.formerror"));
		
		// Replace the IBAN value and re-show the page.
		Map<String, String> data = new HashMap<>(form.rawData());
		data.put("bankCode", bankCode);
		data.put("accountNumber", accountNumber);
		data.put("iban", sepaBankConnection.getIban());
		data.put("bic", sepaBankConnection.getBic());
		// Rebinding validates the merged data again, so the re-shown form carries errors for these
		// values only.
		form = form.bind(messages.lang(), null, data);
		
		if (newAccount)
			return ok(newaccount.render(form, AccountType.valueOf(type), showUserPermissionsTab, request, messages));
		else
			return ok(editaccount.render(form, AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
	}
	
	
	/**
	 * Calculate the BIC from bank code and account number (from IBAN if not given otherwise) and re-show the account page.
	 * 
	 * @param request	HTTP request.
	 * @param type	Account type - see {@link AccountType}.
	 * @param newAccount	true for an account to be created, false for an account to be edited.
	 * @param id	Database ID of an account to be edited.
	 * @param context	Enum name of the {@link EditContext}.
	 * @return	Result.
	 */
	public Result calculateBic(Http.Request request, String type, boolean newAccount, int id, String context) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
		
		EditContext editContext = EditContext.valueOf(context);
		String tab = AccountForm.getTabNameForEditContext(editContext);
		
		Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
		
		String bankCode = form.field("bankCode").value().orElse(null);
		String accountNumber = form.field("accountNumber").value().orElse(null);
		String iban = form.field("iban").value().orElse(null);
		// Whitespace is removed before the length check, so an IBAN typed in groups of four still
		// counts as 22 characters.
		iban = StringUtils.removeAllWhitespace(iban);
		
		if (bankCode == null || bankCode.isEmpty() || accountNumber == null || accountNumber.isEmpty()) {
			// The IBAN is used only when bank code or account number is missing. Only a
			// 22-character IBAN starting with "DE" can be split, and anything else ends with the
			// missing-values error.
			if (iban == null || iban.length() != 22 || !iban.startsWith("DE")) {
				if (newAccount)
					return ok(newaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.missingValues")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
				else
					return ok(editaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.missingValues")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
			}
			
			// German IBAN: bank code at positions 4-11, account number from position 12.
			accountNumber = iban.substring(12);
			// A German IBAN without spaces has 22 characters: "DE", two check digits, the 8-digit
			// bank code at indexes 4 to 11, and the 10-digit account number at indexes 12 to 21.
			// These two substrings rely on the length and prefix check above. Other countries'
			// IBANs never reach this point.
			bankCode = iban.substring(4, 12);
		}
		
		// Look up the BIC for bank code and account number.
		SEPABankConnection sepaBankConnection = BLZCache.getSEPABankConnection(bankCode, accountNumber);
		if (sepaBankConnection == null) {
			if (newAccount)
				return ok(newaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.failed")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
			else
				return ok(editaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.failed")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
		}
		
		if (form.hasErrors() && !form.hasGlobalErrors())
			form.withGlobalError(messages.at("general.formerror"));
		
		// Replace the BIC value and re-show the page.
		Map<String, String> data = new HashMap<>(form.rawData());
		// Stores the bank code and account number actually used for the lookup. These are the
		// values taken from the IBAN when the fields were empty.
		data.put("bankCode", bankCode);
		data.put("accountNumber", accountNumber);
		data.put("iban", sepaBankConnection.getIban());
		data.put("bic", sepaBankConnection.getBic());
		form = form.bind(messages.lang(), null, data);
		
		if (newAccount)
			return ok(newaccount.render(form, AccountType.valueOf(type), showUserPermissionsTab, request, messages));
		else
			return ok(editaccount.render(form, AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
	}
	
	
	/**
	 * Validate the account creation form and save the new account.
	 * 
	 * @param request	HTTP request.
	 * @param type	Account type - see {@link AccountType}.
	 * @return	Result.
	 */
	public Result saveNew(Http.Request request, String type) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
		AccountType accountType = AccountType.valueOf(type);
		Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
		Map<String, String> flashMap = new HashMap<>();
		
		if (!form.hasErrors())
			form = form.get().validate(form, null, accountType, user, messages, true, flashMap);
		if (form.hasErrors()) {
			if (!form.hasGlobalErrors())
				return ok(newaccount.render(form.withGlobalError(messages.at("general.formerror")), accountType, showUserPermissionsTab, request, messages));
			else
				return ok(newaccount.render(form, accountType, showUserPermissionsTab, request, messages));
		}
		
		AccountForm accountForm = form.get();
		accountForm.save(new Account(), accountType, true, user);
		flashMap.put("success", messages.at("accounts.created"));
		
		return redirect(routes.Accounts.index()).flashing(flashMap);
	}
	
	
	/*
	 * Construct the "parameters"variable for the JavaScript block.
	 * 
	 * @param messages	Localized messages.
	 * @param user	User.
	 * @return	Base64-encoded parameter string.
	 */
	public static String loadJsParameters(Messages messages, User user) {
		ObjectNode resultJson = Json.newObject();

		resultJson.put("selectedAccounts", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.countSelectedAccounts", 999));
		resultJson.put("canDeleteHtdAccounts", user.isAdminOrTenantAdmin());
		
		// asciiStringify escapes non-ASCII characters, so encoding as US-ASCII loses nothing.
		// Base64 keeps the JSON intact when embedded in the page.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}


	/**
	 * Show the account with ID {@code id} in view mode.
	 * 
	 * @param request	HTTP request.
	 * @param id	Database ID of the account to be shown.
	 * @param context	Context from which to show - {@link EditContext}.
	 * @param tab	Tab to initially show.
	 * @return	Result.
	 */
	public Result view(Http.Request request, Integer id, String context, String tab) {
		return editWithMode(request, id, context, tab, false);
	}


	/**
	 * Show the account with ID {@code id} in edit mode.
	 * 
	 * @param request	HTTP request.
	 * @param id	Database ID of the account to be edited.
	 * @param context	Context from which to edit - {@link EditContext}.
	 * @param tab	Tab to initially show.
	 * @return	Result.
	 */
	public Result edit(Http.Request request, Integer id, String context, String tab) {
		return editWithMode(request, id, context, tab, true);
	}
	
	
	/**
	 * Show the account with ID {@code id} in view or edit mode.
	 * 
	 * @param request	HTTP request.
	 * @param id	Database ID of the account to be edited.
	 * @param context	Context from which to edit - {@link EditContext}.
	 * @param tab	Tab to initially show, or null for the default tab of the context.
	 * @param inEditMode	true to show the editable page, false to show the read-only page.
	 * @return	Result.
	 */
	private Result editWithMode(Http.Request request, Integer id, String context, String tab, boolean inEditMode) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		
		EditContext editContext = EditContext.valueOf(context);
		// Only the account list context returns to the account list. Both Cash Management contexts
		// return to the CM overview.
		Call redirectTo = (editContext == EditContext.ACCOUNT_LIST) ? routes.Accounts.index() : routes.CmAccountOverview.index();
		
		boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
		// The lookup is restricted to the user, so null means either missing or not permitted.
		// Both cases get the no-permission message.
		Account account = Account.findAccountByIdAndUser(id, user);
		if (tab == null)
			tab = AccountForm.getTabNameForEditContext(editContext);
		
		if (account == null)
			return redirect(redirectTo).flashing("error", messages.at("accounts.nopermission"));
		
		AccountType type;
		// A non-empty national account number marks the account as foreign. Every other account is
		// edited as domestic.
		if (account.getNationalAccountNumber() != null && !account.getNationalAccountNumber().isEmpty())
			type = AccountType.FOREIGN;
		else
			type = AccountType.DOMESTIC;
		Form<AccountForm> form = formFactory.form(AccountForm.class).fill(new AccountForm(account, type)).withLang(messages.lang());
		
		return ok(editaccount.render(form, type, editContext, id, showUserPermissionsTab, inEditMode, tab, request, messages));
	}
	
	
	/**
	 * Validate the account edit form and save the account data.
	 * 
	 * @param request	HTTP request.
	 * @param id	Database ID of the account to be edited.
	 * @param type	Account type - see {@link AccountType}.
	 * @param context	Context from which to edit - {@link EditContext}.
	 * @return	Result.
	 */
	public Result update(Http.Request request, Integer id, String type, String context) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Account account = Account.findAccountByIdAndUser(id, user);
		boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
		
		EditContext editContext = EditContext.valueOf(context);
		String tab = AccountForm.getTabNameForEditContext(editContext);
		
		// A missing or not permitted account redirects to the view page. That page then redirects
		// again with its own error.
		if (account == null)
			return redirect(routes.Accounts.view(id, context, tab)).flashing("error", messages.at("accounts.notfound"));
		
		Map<String, String> flashMap = new HashMap<>();
		AccountType accountType = AccountType.valueOf(type);
		Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
		if (!form.hasErrors())
			form = form.get().validate(form, account, accountType, user, messages, false, flashMap);
		
		if (form.hasErrors()) {
			flashMap.put("error", messages.at("accounts.", form.errors().size()));
			return ok(editaccount.render(form, accountType, editContext, id, showUserPermissionsTab, false, tab, request, messages)).flashing(flashMap);
		}
		
		// The success message is put before saving. If save throws, the redirect with this flash
		// is never sent. The change is logged only after the save.
		flashMap.put("success", messages.at("accounts.updated"));
		form.get().save(account, accountType, false, user);
		AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
		logger.logAccountModified(user, account.getId());

		return redirect(routes.Accounts.view(id, context, tab)).flashing(flashMap);
	}
	
	
	/**
	 * Return all accounts for the given comma-separated string of account IDs.
	 * 
	 * @param text	comma-separated list of account IDs.
	 * @return	list of accounts.
	 */
	private List<Account> getSelectedAccounts(String text) {
		// Does no permission check. Callers must filter the result, as delete does with
		// canBeDeletedByUser. IDs with no matching row are dropped silently. With several IDs, the
		// result order is whatever the IN query returns.
		List<Integer> ids = GeneralUtils.getSelectionIds(text);
		if (ids.isEmpty())
			return new ArrayList<>(0);
		
		// A single ID is loaded by primary key instead of running an IN query.
		if (ids.size() == 1) {
			ArrayList<Account> result = new ArrayList<>(1);
			Account account = DB.find(Account.class, ids.get(0));
			if (account != null)
				result.add(account);
			return result;
		}
		else {
			return DB.find(Account.class).where().in("id", ids).findList();
		}
	}
}
