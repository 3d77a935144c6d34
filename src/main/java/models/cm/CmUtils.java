package models.cm;

import controllers.branding.Branding;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.ExportFile;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.EclipseFreeHelper;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import views.Utils;

/**
 * Helpers of the cash management views: ids and names for links and labels, and the printing of
 * account statements and bookings to PDF.
 */
public final class CmUtils {

	/**
	 * The value of an export format choice that asks for PDF instead of a conversion.
	 */
	public static final String PDF_EXPORT = "PDF";

	private CmUtils() {
	}

	/**
	 * The id of the account, or null for no account (all accounts).
	 */
	public static Integer accountId(Account account) {
		return account == null ? null : account.getId();
	}

	/**
	 * The id of the statement, or null for no statement.
	 */
	public static Integer stmtId(CmStatement statement) {
		return statement == null ? null : statement.getId();
	}

	/**
	 * The name of the user's account folder with the given id; empty if the user has no such
	 * folder.
	 */
	public static String getCmFolderName(Integer folderId, User user) {
		CmFolder folder = folderId == null ? null : CmFolder.findById(folderId, user);
		return folder == null ? "" : withTenant(folder.getName(), folder.getTenant(), user);
	}

	/**
	 * The name of the user's balance list group with the given id; empty if the user has no such
	 * group.
	 */
	public static String getGroupName(Integer groupId, User user) {
		CmValueGroup group = groupId == null ? null : CmValueGroup.findById(groupId, user);
		return group == null ? "" : withTenant(group.getName(), group.getTenant(), user);
	}

	/**
	 * Users of several tenants see the tenant after the name, since folders and groups of different
	 * tenants may share a name.
	 */
	private static String withTenant(String name, Tenant tenant, User user) {
		if (tenant != null && user != null && user.getTenants().size() > 1) {
			return name + " (" + tenant.getName() + ")";
		}
		return name;
	}

	/**
	 * How a statement, advice or transaction file is named in lists and menus: its kind, the
	 * statement number for statements, and its closing date and balance.
	 */
	public static String getStatementText(CmStatement statement, Locale locale) {
		String key;
		if (statement.isStatement()) {
			key = "GeneralMessages.accountStatement";
		} else if (statement.isDtiFile()) {
			key = "GeneralMessages.dtiFile";
		} else {
			key = "GeneralMessages.advice";
		}
		StringBuilder text = new StringBuilder(BankingApiMessages.getString(locale, key));
		Integer number = statement.isStatement() ? statement.getStatementNumberToDisplay() : null;
		if (number != null) {
			text.append(' ').append(number);
		}
		String details = EclipseFreeHelper.getDisplayText(statement, locale);
		if (details != null && !details.isEmpty()) {
			text.append(" - ").append(details);
		}
		return text.toString();
	}

	/**
	 * The sum of the credits and debits given: credits count positive and debits negative, whatever
	 * sign the debit sum is given with. Sums of kinds without bookings are left out.
	 */
	public static BigDecimal getCreditandDebitSum(Integer countCredits, Integer countDebits, BigDecimal sumCredits, BigDecimal sumDebits) {
		BigDecimal total = BigDecimal.ZERO;
		if (countCredits != null && countCredits > 0 && sumCredits != null) {
			total = total.add(sumCredits);
		}
		if (countDebits != null && countDebits > 0 && sumDebits != null) {
			total = total.subtract(sumDebits.abs());
		}
		return total;
	}

	/**
	 * The address of the DTI view with the single bookings of a collective booking.
	 */
	public static String getDTILink(CmBooking booking) {
		return controllers.routes.DtiView.dtiByBooking(booking.getId()).url();
	}

	/**
	 * The file name of a file written by an automatic export.
	 */
	public static String nameForFile(ExportFile file) {
		return file.getPath() == null ? "" : new File(file.getPath()).getName();
	}

	/**
	 * The directory of a file written by an automatic export.
	 */
	public static String directoryForFile(ExportFile file) {
		String parent = file.getPath() == null ? null : new File(file.getPath()).getParent();
		return parent == null ? "" : parent;
	}

	/**
	 * The conversion chosen in an export form: the value is the id of a conversion of the user's
	 * tenants (or of no tenant). Any other value, such as {@link #PDF_EXPORT} or an empty choice,
	 * gives null.
	 */
	public static Conversion findConversion(String value, User user) {
		if (value == null || !value.trim().matches("\\d{1,9}")) {
			return null;
		}
		Conversion conversion = DB.find(Conversion.class, Integer.valueOf(value.trim()));
		if (conversion == null) {
			return null;
		}
		if (conversion.getTenant() != null && (user == null || !user.getVisibleTenants().contains(conversion.getTenant()))) {
			return null;
		}
		return conversion;
	}

	/**
	 * Prints the account statements of the accounts whose dates lie in the period (open at a null
	 * end), each with its bookings.
	 *
	 * @return the PDF file, or null if there is no statement to print
	 */
	public static File printAccounts(Collection<Account> accounts, Date start, Date end, User user, String title, Locale locale)
			throws IOException, PDFException, GeneralSecurityException {
		List<Account> sorted = new ArrayList<>(accounts);
		sorted.sort(Comparator.comparing(a -> Account.getDefaultDisplayName(a)));
		Map<CmStatement, Collection<CmBooking>> statements = new LinkedHashMap<>();
		for (Account account : sorted) {
			for (CmStatement statement : CmStatement.findByAccount(account, CmStatement.StatementTypes, false, start, end)) {
				statements.put(statement, bookingsOf(statement));
			}
		}
		if (statements.isEmpty()) {
			return null;
		}
		return print(statements, null, user, title, period(start, end, locale), locale);
	}

	/**
	 * Prints bookings grouped by their statement, in the order given. The period, if any, is named
	 * under the title.
	 *
	 * @return the PDF file, or null if there is no booking to print
	 */
	public static File printBookings(Map<CmStatement, Collection<CmBooking>> bookings, User user, String title, Date start, Date end, Locale locale)
			throws IOException, PDFException, GeneralSecurityException {
		boolean any = false;
		for (Collection<CmBooking> list : bookings.values()) {
			any |= list != null && !list.isEmpty();
		}
		if (!any) {
			return null;
		}
		return print(bookings, null, user, title, period(start, end, locale), locale);
	}

	/**
	 * Prints a statement with all its bookings.
	 */
	public static File printStatement(CmStatement statement, User user, String title, Locale locale)
			throws IOException, PDFException, GeneralSecurityException {
		Map<CmStatement, Collection<CmBooking>> map = new LinkedHashMap<>();
		map.put(statement, bookingsOf(statement));
		return print(map, null, user, title, null, locale);
	}

	/**
	 * Prints a page of a statement with its bookings.
	 */
	public static File printPage(CmPage page, User user, String title, Locale locale)
			throws IOException, PDFException, GeneralSecurityException {
		Map<CmStatement, Collection<CmBooking>> map = new LinkedHashMap<>();
		map.put(page.getStatement(), DB.find(CmBooking.class).where().eq("page", page).orderBy("pos asc, id asc").findList());
		return print(map, page, user, title, null, locale);
	}

	/**
	 * The bookings of a statement in their order on the statement: page by page, then those on no
	 * page.
	 */
	private static List<CmBooking> bookingsOf(CmStatement statement) {
		List<CmBooking> bookings = new ArrayList<>();
		if (statement.isHasPages()) {
			for (CmPage page : CmPage.findByStatement(statement, false)) {
				bookings.addAll(DB.find(CmBooking.class).where().eq("page", page).orderBy("pos asc, id asc").findList());
			}
			bookings.addAll(DB.find(CmBooking.class).where().eq("statement", statement).isNull("page").orderBy("pos asc, id asc").findList());
		} else {
			bookings.addAll(DB.find(CmBooking.class).where().eq("statement", statement).orderBy("pos asc, id asc").findList());
		}
		return bookings;
	}

	private static String period(Date start, Date end, Locale locale) {
		if (start == null && end == null) {
			return null;
		}
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		return BankingApiMessages.getString(locale, "GeneralMessages.period") + ": "
				+ (start == null ? "" : format.format(start)) + " - " + (end == null ? "" : format.format(end));
	}

	/**
	 * Writes the statements with their bookings into one PDF, finished with the branding's statement
	 * footer and the user's print preferences.
	 */
	private static File print(Map<CmStatement, Collection<CmBooking>> statements, CmPage page, User user, String title, String period, Locale locale)
			throws IOException, PDFException {
		DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
		boolean printLogo = GeneralUtils.printLogo(user);
		String[] footer = Branding.getBranding().getPrintedStatementFooter();
		File file = Util.createTempFile("cm_statements", ".pdf", true);
		try (OutputStream out = new FileOutputStream(file)) {
			BLDocument document = Util.createBLDocument(out, BLDocument.PageLayout.A4_LANDSCAPE, title, printLogo, locale, footer != null);
			if (period != null) {
				document.addTextln(period, BLFont.FONT_NORMAL, 0f);
			}
			BigDecimal total = BigDecimal.ZERO;
			String totalCurrency = null;
			boolean oneCurrency = true;
			for (Map.Entry<CmStatement, Collection<CmBooking>> entry : statements.entrySet()) {
				CmStatement statement = entry.getKey();
				String currency = statement.getAccount() == null ? null : statement.getAccount().getCurrency();
				BigDecimal sum = addStatement(document, statement, entry.getValue(), page, currency, locale, preferences);
				total = total.add(sum);
				if (totalCurrency == null) {
					totalCurrency = currency;
				} else if (currency != null && !currency.equals(totalCurrency)) {
					oneCurrency = false;
				}
			}
			// A total over different currencies would mean nothing, so it is left out then.
			if (oneCurrency && statements.size() > 1 && preferences.getBoolean(CmPreferenceConstants.PRINT_TOTAL_AMOUNT)) {
				document.addVSpace(6);
				document.addTextln(BankingApiMessages.getString(locale, "GeneralMessages.totalAmount") + ": "
						+ Utils.formatAmount(total, totalCurrency, locale), BLFont.FONT_BOLD, 0f);
			}
			document.close();
		}
		String footer1 = footer != null && footer.length > 0 ? footer[0] : null;
		String footer2 = footer != null && footer.length > 1 ? footer[1] : null;
		Util.applyPreferencesToPdf(file, user, null, locale, footer1, footer2, printLogo);
		return file;
	}

	/**
	 * Adds a statement: the account, the statement's name (and page), the opening balance, the
	 * bookings and the closing balance.
	 *
	 * @return the sum of the amounts of the bookings printed
	 */
	private static BigDecimal addStatement(BLDocument document, CmStatement statement, Collection<CmBooking> bookings, CmPage page, String currency,
			Locale locale, DatabasePreferenceStore preferences) throws PDFException {
		boolean alternating = preferences.getBoolean(CmPreferenceConstants.PRINT_ALTERNATING_BACKGROUND);
		boolean allDetails = preferences.getBoolean(CmPreferenceConstants.PRINT_ALL_BOOKING_DETAILS);
		Account account = statement.getAccount();
		document.addVSpace(6);
		if (account != null) {
			document.addHeadline(Account.getDefaultDisplayName(account) + (account.getIban() != null ? "  " + account.getIban() : ""),
					BLFont.FONT_BOLD, null, 2);
			if (preferences.getBoolean(CmPreferenceConstants.PRINT_ACCOUNT_OWNER) && account.getAccountHolder() != null) {
				document.addTextln(account.getAccountHolder(), BLFont.FONT_NORMAL, 0f);
			}
		}
		String name = getStatementText(statement, locale);
		if (page != null && page.getPageNumber() != null) {
			name += " - " + BankingApiMessages.getString(locale, "GeneralMessages.page") + " " + page.getPageNumber();
		}
		document.addTextln(name, BLFont.FONT_NORMAL, 0f);

		DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		BLTable<String> table = PDFCreator.getInstance().createTable(5);
		table.setWidth(100f);
		table.setWidths(new int[] {12, 12, 50, 13, 13});
		table.setSpacingBefore(4f);
		table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.booking"), BLFont.FONT_BOLD);
		table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.value"), BLFont.FONT_BOLD);
		table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.counterParty") + " / "
				+ BankingApiMessages.getString(locale, "GeneralMessages.purpose"), BLFont.FONT_BOLD);
		table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.amount"), BLFont.FONT_BOLD);
		table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.currentBalance"), BLFont.FONT_BOLD);
		// Opening and closing balances belong to the whole statement, so a single page leaves them
		// out.
		if (page == null && statement.isStatement() && statement.getOpeningBalance() != null) {
			balanceRow(table, BankingApiMessages.getString(locale, "GeneralMessages.openingBalance"), statement.getOpeningBalance(), currency, locale);
		}
		BigDecimal sum = BigDecimal.ZERO;
		int row = 0;
		for (CmBooking booking : bookings == null ? List.<CmBooking>of() : bookings) {
			table.setBackgroundColor(alternating && row++ % 2 == 1 ? new Color(235, 235, 235) : null);
			String bookingCurrency = booking.getCurrency() != null ? booking.getCurrency().getCurrencyCode() : currency;
			table.addCell(booking.getBookingDate() == null ? "" : dates.format(booking.getBookingDate()));
			table.addCell(booking.getValueDate() == null ? "" : dates.format(booking.getValueDate()));
			StringBuilder text = new StringBuilder();
			if (booking.getCounterParty() != null && !booking.getCounterParty().isBlank()) {
				text.append(booking.getCounterParty().trim());
			}
			String purpose = allDetails ? booking.getPurpose() : booking.getPurposeOverview();
			if (purpose != null && !purpose.isBlank()) {
				text.append(text.length() > 0 ? "\n" : "").append(purpose.trim());
			}
			table.addCell(text.toString());
			table.addCell(Utils.formatAmount(booking.getAmount(), bookingCurrency, locale));
			table.addCell(Utils.formatAmount(booking.getBalance(), bookingCurrency, locale));
			if (booking.getAmount() != null) {
				sum = sum.add(booking.getAmount());
			}
		}
		table.setBackgroundColor(null);
		if (preferences.getBoolean(CmPreferenceConstants.PRINT_TOTAL_AMOUNT_PER_STATEMENT)) {
			balanceRow(table, BankingApiMessages.getString(locale, "GeneralMessages.totalAmount"), sum, currency, locale);
		}
		if (page == null && statement.isStatement() && statement.getClosingBalance() != null) {
			balanceRow(table, BankingApiMessages.getString(locale, "GeneralMessages.closingBalance")
					+ (statement.getClosingDate() == null ? "" : " " + dates.format(statement.getClosingDate())),
					statement.getClosingBalance(), currency, locale);
		}
		document.addTable(table);
		return sum;
	}

	private static void balanceRow(BLTable<String> table, String label, BigDecimal amount, String currency, Locale locale) {
		table.addEmptyCell(2);
		table.addCell(label, BLFont.FONT_BOLD);
		table.addCell(Utils.formatAmount(amount, currency, locale), BLFont.FONT_BOLD);
		table.addEmptyCell(1);
	}
}
