/*
 * Serves the value balances of a user's cash-management accounts as an HTML page, a PDF printout
 * and a CSV download, and triggers their recalculation. Each action takes the user from the
 * username the authenticator stores in the request attributes and reads a preference that decides
 * whether only accounts with payment permissions are listed. It then resolves the account through
 * findAccount, redirecting to the account overview when the user has no accounts and to the first
 * account (id -1) when the id is unknown. Balance queries come from sortedPagedBalances, and a
 * SortingHandler keeps per-user sort and page state for the value-balances table. The sort and
 * page-size actions only update that state and redirect, so the next page load reads it.
 */
package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.BalancesCsvExport;
import de.businesslogics.banking.mt940.api.ValueBalanceCalculator;
import de.businesslogics.banking.mt940.api.ValueBalanceViewPrinter;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.persistence.DBType;
import de.businesslogics.util.Currency;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.cm.balances;

/**
 * Only requests passing the CM authenticator reach these actions, which is why every action can
 * read Security.USERNAME from the request attributes.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class Balances extends Controller {
	/**
	 * Gives each action the request's preferred language for flash texts, the view and the
	 * exports.
	 */
	private final MessagesApi messagesApi;

	/**
	 * Passes sort 0, which falls to the value-date branch, so the result is always ordered by
	 * value date ascending, whatever the user's stored column. Only the handler's page size is
	 * used, as a row limit from the first row, giving the earliest N balances.
	 */
	public static List<CmBalance> getBalancesForAccount(Account account, SortingHandler sorting) {
		return sortedPagedBalances(Expr.eq("account", account), 0, true)
				.setMaxRows(sorting.getPageSize())
				.findList();
	}

	@Inject
	public Balances(MessagesApi messagesApi) {
		this.messagesApi = messagesApi;
	}

	public Result balances(Http.Request request, Integer accountId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES);
		// When true, findAccounts is limited to accounts the user may make payments from.
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		Messages messages = messagesApi.preferred(request);
		List<Account> accs = Account.findAccounts(user, null, null, checkPermission);
		if (accs.isEmpty()) {
			return redirect(routes.CmAccountOverview.index()).flashing("warning", messages.at("balances.warning.noAccounts"));
		} else {
			// findAccount also filters and sorts accs in place, so the account list handed to the
			// view holds only accounts with statements or advices, sorted by display name.
			Account acc = findAccount(accs, accountId);
			if (acc == null)
				return redirect(routes.Balances.balances(-1)).flashing("warning", messages.at("cm.error.noSuchAccount"));
			else {
				Currency currency = Currency.getInstance(acc.getCurrency());
				// The handler receives the ordered query before it runs, so its stored page
				// settings apply to the list shown.
				Query<CmBalance> query = sortedPagedBalances(Expr.eq("account", acc), sorting.getSortingColumn(), sorting.isSortingAscending());
				sorting.computeForQuery(query);
				// Booking balances keyed by value date go to the view next to the value balances.
				Map<java.sql.Date, BigDecimal> bookingBalanceMap = CmStatement.findBookingBalanceValueDateMap(acc);
				List<CmBalance> list;
				try {
					list = query.findList();
				} catch (PersistenceException e) {
					// Load failures are passed on with the table and the route of this page, so
					// the shared handler can react for this overview.
					return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_VALUE_BALANCES, routes.Balances.balances(accountId));
				}
				return ok(balances.render(acc, currency, accs, list, bookingBalanceMap, sorting, request, messages));
			}
		}
	}

	public Result balances_sort(Http.Request request, Integer accountId, int sort, boolean asc) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Stores column and direction for this user's table; the redirect makes balances rebuild
		// its query from them.
		new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES).updateSort(sort, asc);
		return redirect(routes.Balances.balances(accountId));
	}

	public Result balances_pageSize(Http.Request request, Integer accountId, int page, int pageSize) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Same pattern for page number and page size.
		new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES).updatePage(page, pageSize);
		return redirect(routes.Balances.balances(accountId));
	}

	/**
	 * Repeats the account resolution of balances and builds the query with the same ordering and
	 * handler, then renders it to PDF instead of HTML.
	 */
	public Result print(Http.Request request, Integer accountId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES);
		boolean printAccountOwner = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.PRINT_ACCOUNT_OWNER);
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		Messages messages = messagesApi.preferred(request);
		List<Account> accs = Account.findAccounts(user, null, null, checkPermission);
		if (accs.isEmpty()) {
			return redirect(routes.CmAccountOverview.index()).flashing("warning", messages.at("balances.warning.noAccounts"));
		} else {
			Account acc = findAccount(accs, accountId);
			if (acc == null)
				return redirect(routes.Balances.balances(-1)).flashing("warning", messages.at("cm.error.noSuchAccount"));
			else {
				Currency currency = Currency.getInstance(acc.getCurrency());
				Query<CmBalance> query = sortedPagedBalances(Expr.eq("account", acc), sorting.getSortingColumn(), sorting.isSortingAscending());
				sorting.computeForQuery(query);
				try {
					List<CmBalance> balanceToPrint = query.findList();
					File pdfFile = new ValueBalanceViewPrinter(user, messages.lang().locale(), acc, currency, BLLoggerPlay.getLogger()).print(balanceToPrint, true, printAccountOwner);
					return GeneralUtils
							.supplyWorkspaceFile(pdfFile, true, true)
							.as("application/pdf")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(pdfFile.getName()));
				} catch (PDFException | IOException | GeneralSecurityException e) {
					// PDF, I/O and security failures are logged and shown on the balances page as
					// an HTML flash that contains the localized exception text.
					BLLoggerPlay.error("Failed to print value balance to PDF file!", e);
					return redirect(routes.Balances.balances(accountId)).flashing("HTMLerror", messages.at("balances.error.failedtoprint", Utils.getLocalizedMessage(e, messages)));
				} catch (PersistenceException e) {
					return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_VALUE_BALANCES, routes.Balances.balances(accountId));
				}
			}
		}
	}

	/**
	 * Unlike balances and print, computeForQuery is never called here, so the CSV holds every
	 * balance of the account in the stored sort order.
	 */
	public Result createCSVExport(Http.Request request, Integer accountId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES);
		List<Account> accs = Account.findAccounts(user, null, null, checkPermission);
		if (accs.isEmpty()) {
			return redirect(routes.CmAccountOverview.index()).flashing("warning", messages.at("balances.warning.noAccounts"));
		} else {
			Account acc = findAccount(accs, accountId);
			if (acc == null)
				return redirect(routes.Balances.balances(-1)).flashing("warning", messages.at("cm.error.noSuchAccount"));
			else {
				Map<java.sql.Date, BigDecimal> bookingBalanceMap = CmStatement.findBookingBalanceValueDateMap(acc);
				Query<CmBalance> query = sortedPagedBalances(Expr.eq("account", acc), sorting.getSortingColumn(), sorting.isSortingAscending());
				try {
					// Localized title plus account name, e.g. title "Balances" and account "Main"
					// give "Balances_Main.csv"; the same name prefixes the temp file and becomes
					// the download name.
					String fileName = messages.at("balances.title") + "_" + acc.getName() + ".csv";
					File tmpFile = Util.createTempFile(fileName, ".tmp", true);
					// The temp file is written through the EncryptData stream; try-with-resources
					// closes it before the file is served.
					try (OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile)) {
						new BalancesCsvExport(bookingBalanceMap, acc, Currency.getInstance(acc.getCurrency()), messages.lang().locale()).write(outputStream, query.findList());
					}
					return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fileName));
				} catch (IOException | GeneralSecurityException e) {
					BLLoggerPlay.error("Failed to export balances overview to CSV file!", e);
					// Redirects with the resolved account's id rather than accountId, so a request
					// made with -1 returns to the account that was actually exported.
					return redirect(routes.Balances.balances(acc.getId())).flashing("HTMLerror", messages.at("error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
				}
			}
		}
	}

	/**
	 * Recalculates the value balances of the given account.
	 * Calls are redirected back to the referrer.
	 */
	public Result recalculateValueBalances(Http.Request request, Integer accountId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		// Null when the header is missing or does not point into this application.
		String referer = refererWithinApplication(request, Utils.getHeaderValue(request, "referer"));
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		List<Account> accs = Account.findAccounts(user, null, null, checkPermission);
		if (accs.isEmpty()) {
			return redirect(routes.CmAccountOverview.index()).flashing("warning", messages.at("balances.warning.noAccounts"));
		} else {
			Account account = findAccount(accs, accountId);
			if (account == null)
				return redirect(routes.Balances.balances(-1)).flashing("warning", messages.at("cm.error.noSuchAccount"));
		
			// Without a referer header pointing into this application, fall back to the balances overview of the account
			String redirectTo = referer != null ? referer : routes.Balances.balances(account.getId()).url();
				
			try {
				// Any exception, checked or not, is turned into an error flash that names the
				// account; a success flash follows only if recalculate returns normally.
				ValueBalanceCalculator.recalculate(account);
			} catch (Exception e) {
				return redirect(redirectTo).flashing("error", messages.at("balances.recalculateValueBalances.failed", account.getName(), e));
			}	
			return redirect(redirectTo).flashing("success", messages.at("balances.recalculateValueBalances.success", account.getName()));
		}
	}
	
	/**
	 * Returns the referer unchanged when it is safe to redirect to, otherwise null. Relative
	 * references pass only with an absolute path: "/cm/balances/5" passes, while "//host/x" and
	 * "balances/5" give null. Absolute ones need an http or https scheme and an authority equal to
	 * the request's Host value.
	 */
	private static String refererWithinApplication(Http.Request request, String referer) {
		if (referer == null)
			return null;
		try {
			URI uri = new URI(referer);
			// No scheme and no authority means a relative reference; its path decides alone.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				String path = uri.getRawPath();
				// A leading "//" is excluded because browsers resolve it against another host.
				return path != null && path.startsWith("/") && !path.startsWith("//") ? referer : null;
			}
			String scheme = uri.getScheme();
			if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
				return null;
			String host = request.host();
			// The whole raw authority, including any port or user info, must equal the Host value
			// ignoring case, so "user@host" never matches.
			return host != null && host.equalsIgnoreCase(uri.getRawAuthority()) ? referer : null;
		} catch (URISyntaxException e) {
			// Referers that cannot be parsed as URIs are treated as missing.
			return null;
		}
	}

	/**
	 * Picks the account with the given id, or the first account when the id is negative. Returns
	 * null if nothing matches. It also changes the caller's list: accounts with no statements or
	 * advices are removed, and the rest are sorted by display name. A negative id picks the first
	 * account of the sorted list if any remain; otherwise the pick is made before this filtering,
	 * so the returned account may no longer be in the list.
	 */
	private Account findAccount(List<Account> accs, Integer accountId) {
		Account acc = null;

		if (accs.isEmpty())
			return null;

		// Picked before filtering; replaced after sorting when any account remains.
		if (accountId < 0)
			acc = accs.get(0);

		final Iterator<Account> iterator = accs.iterator();
		while (iterator.hasNext()) {
			Account a = iterator.next();
			// Integer equals compares values, so ids outside the small cached range still match.
			if (a.getId().equals(accountId))
				acc = a;

			int countStatements = CmStatement.findCountStatementsAndAdvices(a, null, null);
			// Removal goes through the iterator, which is needed to change the list while looping
			// over it.
			if (countStatements == 0)
				iterator.remove();
		}
		// Uses String.compareTo, so the ordering is case-sensitive: upper-case names sort before
		// lower-case ones.
		accs.sort((Comparator<de.businesslogics.banking.database.vo.Account>) (de.businesslogics.banking.database.vo.Account a1, de.businesslogics.banking.database.vo.Account a2) -> Account.getDefaultDisplayName(a1).compareTo(Account.getDefaultDisplayName(a2)));
		if (accountId < 0 && !accs.isEmpty())
			acc = accs.get(0);
		return acc;
	}

  /**
   * Builds the balance query for an expression with an ordering only: sort 1 orders by
   * valueBalance, 2 by valueBalanceWithAdvice, and any other value by valueDate. No row limit is
   * set here; callers or the SortingHandler apply it.
   */
  private static Query<CmBalance> sortedPagedBalances(Expression expr, int sort, boolean asc) {
    Query<CmBalance>q = DB.find(CmBalance.class).where(expr);
    String dateSortDirection;
    // On PostgreSQL, balances without a value date come first ascending and last descending, so
    // they act as the earliest date in both directions; other databases keep their own null
    // placement.
    if(DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
      dateSortDirection = asc ? "ASC NULLS FIRST" : "DESC NULLS LAST";
    }
    else {
      dateSortDirection = asc ? "ASC" : "DESC";
    }
    // Only the value-date branch uses dateSortDirection; the balance columns get plain asc or
    // desc.
    switch (sort) {
      case 1:
        if (asc) {
          q = q.order("valueBalance asc");
        } else {
          q = q.order("valueBalance desc");
        }
        break;
      case 2:
        if (asc) {
          q = q.order("valueBalanceWithAdvice asc");
        } else {
          q = q.order("valueBalanceWithAdvice desc");
        }
        break;
      default:
      	q = q.order("valueDate " + dateSortDirection);
        break;
    }
    return q;
  }


}
