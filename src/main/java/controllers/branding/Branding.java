package controllers.branding;

import controllers.Banks;
import controllers.Sent;
import controllers.Setup;
import controllers.routes;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.PrintUtil;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.dta.api.DtazvApi;
import de.businesslogics.banking.mt101.api.MT101Api;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.transfer.api.SendOrderHandler;
import de.businesslogics.format.dta.DtazvPaymentType;
import de.businesslogics.format.sepa.GeneralSEPAReportExtractor;
import de.businesslogics.format.sepa.RejectedSEPAOrder;
import de.businesslogics.format.sepa.pdf.StatusReportGenerator;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import models.LoginForm;
import models.TenantForm;
import models.payments.PaymentUtils;

import org.xml.sax.SAXException;

import play.Environment;
import play.data.Form;
import play.i18n.Messages;
import play.mvc.Call;
import play.mvc.Http;
import play.twirl.api.Html;

import scala.Option;

import views.html.branding.blbankingwebgreybox;
import views.html.branding.blbankingweblogo;

/**
 * Controlls custom features of special customizations.
 * 
 */
public class Branding
{
	/**
	 * Known branding flavors, mapped from their configuration value.
	 */
	private enum Flavor
	{
		DEFAULT(""),
		GEVA_DAIMLER("geva_daimler"),
		BAWAG("bawag"),
		SANTANDER("santander"),
		VWFS("vwfs"),
		ICICI("icici"),
		GEVA_DZ_BANK("geva_dz_bank"),
		KD_BANK("kdbank"),
		TEN31("ten31"),
		CFLOX("cflox"),
		PORAL("portal"),
		DKMBANK("dkm");
		
		private final String config;

		/**
		 * Maps a configuration value to a flavor by exact, case-sensitive match. Null returns
		 * DEFAULT without a warning. An empty string matches DEFAULT's "" directly. Any other
		 * unmatched value logs a warning and also returns DEFAULT.
		 */
		private static Flavor fromConfig(String config)
		{
			if (config != null)
			{
				for (Flavor flavor : Flavor.values())
				{
					if (config.equals(flavor.config))
					{
						return flavor;
					}
				}
				BLLoggerPlay.warning("Unknown branding:" + config);
			}
			return DEFAULT;
		}

		private Flavor(final String config)
		{
			this.config = config;
		}
	}
	
	// *** singleton ***

	private static Branding INSTANCE;

	/**
	 * Replaces the active branding on every call. An unknown or null value falls back to the
	 * default branding, so this never leaves INSTANCE unset.
	 */
	public static void setBranding(String config)
	{
		Flavor flavor = Flavor.fromConfig(config);
		
		// This switch expression has no default branch, so a new Flavor constant will not compile
		// until it gets a case here.
		Branding branding = switch (flavor)
		{
			case DEFAULT -> new Branding();
			case GEVA_DAIMLER -> new GevaDaimlerBranding();
			case BAWAG -> new BAWAGBranding();
			case SANTANDER -> new SantanderBranding();
			case VWFS -> new VwfsBranding();
			case ICICI -> new ICICIBranding();
			case GEVA_DZ_BANK -> new GevaDzBankBranding();
			case KD_BANK -> new KDBankBranding();
			case TEN31 -> new Ten31Branding();
			case CFLOX -> new CfloxBranding();
			case PORAL -> new PortalBranding();
			case DKMBANK -> new DKMBankBranding();
		};
		
		INSTANCE = branding;
	}
	
	/**
	 * Returns null until setBranding has run once.
	 */
	public static Branding getBranding()
	{
		return INSTANCE;
	}

	/**
	 * Public and mutable, null by default. Any caller may assign it, and the value stays with this
	 * instance until setBranding replaces the instance.
	 */
	public String SEPACreditorID = null;
	
	// *** user interface ***
	
	public String getOpenPaymentsLabel() {
		return "GeneralMessages.openPayments";
	}
	
	public boolean showSettingsMenuPref() {
		return true;
	}

	public boolean showOrderTypeInTitle()
	{
		return false;
	}

	public boolean useNewATXWording()
	{
		return false;
	}

	public String getSignedPaymentStateLabel() {
	    return "GeneralMessages.state";
    }

	public boolean autofillBICFromIBAN()
	{
		return false;
	}

	public Option<String> getAccountAfterOriginator() {
		return Option.empty();
	}

	/**
	 * Resolved through BankingApiMessages with the request's locale, not through Play's Messages
	 * like the send-logs labels.
	 */
	public String originatorAccountLabel(Messages messages) {
		return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.account");
	}

	public boolean showUltimateOriginatorAndRecipient(User user) {
		return true;
	}

	public boolean showBicInSepaPaymentForm() {
		return true;
	}

	public boolean showClearingSystemInSepaPaymentForm() {
		return true;
	}

	public boolean allowSepaPaymentCategories(User user) {
		return true;
	}

	public boolean allowSepaPaymentTypes(User user) {
		return true;
	}

	public boolean allowSepaInstructionPriority(User user) {
		return true;
	}

	public boolean allowSepaEndToEndReference(User user) {
		return true;
	}

	public boolean allowSepaSingleBooking(User user) {
		return true;
	}

	public boolean hideNavBarOrders(User user) {
		return false;
	}

	public boolean hideNavBarPayments(User user) {
		return false;
	}

	public boolean hideNavBarCm(User user) {
		return false;
	}

	public boolean showUserTableForOneBankAtStartpage() {
		return false;
	}

	/**
	 * Read from the banking preferences of the given user.
	 */
	public int getStartpageButtonsPreference(User user) {
		return new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getInt(PreferenceConstants.STARTPAGE_BUTTONS);
	}

	// *** initialization ***
	
	public String getUrl()
	{
		return null;
	}

	public String getHostId()
	{
		return null;
	}
	
	public String getCountryCode()
	{
		return "DE";
	}
	
	// *** payment validation ***
	
	public boolean showDiscountButton()
	{
		return true;
	}
	
	/**
	 * Should the third purpose line created automatically for SEPA payments
	 * (normal and foreign)?
	 * 
	 * @return true of single line purpose should be created, which contains
	 *         information like EndToEndId in it.
	 */
	public boolean doSEPAThreeLinesPurpose()
	{
		return false;
	}

	public boolean isPurposeMandatory()
	{
		return false;
	}
	
	/**
	 * Specifies a prefilled end to end id for normal sepa bookings.
	 */
	public Optional<String> prefillEndToEndId()
	{
		return Optional.empty();
	}
	
	/**
	 * Shows a warning in booking forms if this is a batch booking
	 * 
	 * @return true if the message should be shown
	 */
	public boolean showBatchBookingWarning()
	{
		return false;
	}
	
	public String originatorLabelForSEPADebit()
	{
		return "GeneralMessages.payee";
	}
	
	public Optional<String> SEPADebitPaymentCategory()
	{
		return Optional.empty();
	}
	
	public Optional<String> SEPADebitPurposeCode()
	{
		return Optional.empty();
	}
	
	/**
	 * Allows to set a SEPA CT PaymentCategory.
	 */
	public Optional<String> SEPACreditPaymentCategory(User user)
	{
		return Optional.empty();
	}
	
	/**
	 * Allows to set a SEPA CT purpose code.
	 */
	public Optional<String> SEPACreditPurposeCode(User user)
	{
		return Optional.empty();
	}
	
	/**
	 * An empty Optional means no SEPA payment type is excluded.
	 */
	public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes()
	{
		return Optional.empty();
	}
	
	public boolean showBatchBookingCheckboxForCDD()
	{
		return true;
	}

	public Option<String> reorderFieldsForDebitPayments()
	{
		return Option.empty();
	}
	
	public boolean hideOneDTAZVPurposeLine()
    {
		return false;
	}
	
	// *** statement processing ***
	
	/**
	 * If set to true, the menu button and other parts of the frontend will be
	 * disabled which allows to import all kinds of statement files and payment
	 * lists to OpenPayments.
	 */
	public boolean hidePaymentImport() {
		return false;
	}

	public boolean hidePDFStatements() {
		return false;
	}

	public boolean hideSaveInDes() {
		return false;
	}

	public boolean hidePrintInDes() {
		return false;
	}

	public boolean hideSaveInSentFiles()
	{
		return false;
	}

	// *** send logs ***

	public boolean showCategoryInSendLogs() {
		return false;
	}

	public boolean showResetPasswordInSendLogs()
	{
		return false;
	}

	public boolean showSendLogsButton() {
		return false;
	}

	public String getSendLogsButtonLabel() {
		return "main.help";
	}

	public String getSendLogsButtonIcon()
	{
		return "fa fa-circle-question";
	}

	public String sendLogsButtonLabel(Messages mes)
	{
		return mes.at("sendtraces");
	}

	public boolean hideOnlineHelpButton()
	{
		return false;
	}
	
	public String sendLogsSubmitButtonLabel(Messages mes)
	{
		return mes.at("sendlogs.send");
	}
	
	public boolean isSendLogsCommentMandatory()
	{
		return false;
	}

	// *** users and logins ***
	
	/**
	 * If set to true, the local user (OpenPayments internal user) will be used
	 * as the single user in the UI, no matter who has logged in.
	 */
	public boolean setLocalUserAsDefault() {
		return false;
	}
	
	/*
	 * In case show NewUserSetup page instead of startpage 
	 * call doBrandingSetup method with route to page
	 */
	public Call doBrandingSetup(Http.Request request) {
		// Null means setup goes to the normal start page. A non-null Call redirects to a
		// branding-specific setup page.
		return null;
	}
	
	/*
	 * Checks if custom branding forms need to be filled in
	 * before completing setup
	 */
	public boolean isSetupComplete(Environment environment) {
		// Returning false marks setup as incomplete until the branding's own forms are filled in.
		return true;
	}

	/**
	 * If an user tries to create a user from user interface, display user
	 * setup page.
	 * 
	 * @return Link to custom user page, or null if no custom user creation is
	 *         needed
	 */
	public Call getNewUserSetup() {
		// The base branding always returns the standard user setup route, never null.
		return controllers.routes.UserSetup.newUserSetup();
	}
	
	/**
	 * Appends a suffix to the account number.
	 * 
	 * @param acct
	 */
	public String getAccountSuffix(Account acct)
	{
		// Requires the account to have a bank. For a bank displayed as "Main Bank" this yields "
		// (Main Bank)", with a leading space.
		return " (" + acct.getBank().getDisplayName() + ")";
	}
	
	/**
	 * Branding-specific options and modifications for printing the send report.
	 */
	protected SendOrderHandler.SendReportPrintHelper getSendReportPrintHelper(SendOrderHandler handler,			User user, 		Messages messages, 		final boolean pageBreak)
	{
		return new SendOrderHandler.SendReportPrintHelper()
		{
			public void printDetails(BLDocument doc, Send send) throws PDFException
			{
				// Large send files get no per-payment details. The rest of the report is still
				// printed.
				if(PrintUtil.isFileTooLargeForDetails(send.getSize(), doc, user, messages.lang().locale()))
					return;

				Sent.printPaymentsToSendReport(handler.getDataFile(), doc, send.getPmtType(), user, messages.lang().locale(), pageBreak);				
			}
			
			/**
			 * The PDF also contains the ticket file. This method generates it.
			 * 
			 * @return The generated ticket
			 */
			@Override
			public String generateTicket(SendOrderHandler send, Locale locale) throws IOException
			{
				// Any failure is logged and yields null instead of propagating, so one bad ticket
				// does not abort the whole PDF.
				try {
					return Util.getDisplayMessage(send.getSend(), locale);
				}
				catch(Exception e){
					BLLoggerPlay.error("Failed to generate ticket for send order!", e);
					return null;
				}
			}
			
			@Override
			public String getOrderName(de.businesslogics.banking.database.vo.Send send, Locale locale)
			{
				// The order of checks matters. Credit types are resolved first. Then "CDB" or the
				// "pain.008.001.01.sbb" file type is tested before the generic debit check, so
				// those sends get the business-debit name instead of the base-debit one. Sends
				// that match nothing return null.
				PaymentTransferType.PmtType pmtType = send.getPmtType();

				if(pmtType != null && SepaApi.isCreditPmtType(pmtType))
				{
					if(SepaApi.isForeignPayment(pmtType))
					{
						String formatType = getFormat(send);

						// Only the foreign-credit branch handles a null format with a separate
						// message key. The other branches pass getFormat's result through
						// unchecked.
						if (formatType == null)
						{
							return BankingApiMessages.getString(locale, "GeneralMessages.orderName.foreignTransferOrderWithoutFormat");
						}

						return BankingApiMessages.getString(locale, "GeneralMessages.orderName.foreignTransferOrder", formatType);
					}
					else
						return BankingApiMessages.getString(locale, "GeneralMessages.orderName.transferOrder", getFormat(send));
				}
				else if("CDB".equals(send.getOrderType()) || "pain.008.001.01.sbb".equals(send.getFileType()))
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.businessDebitOrder", getFormat(send));
				else if(pmtType != null && SepaApi.isDebitPmtType(pmtType))
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.baseDebitOrder", getFormat(send));
				else if(DtazvApi.isDtazvOrderType(send.getOrderType()))
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.foreignTransferOrder", getFormat(send));
				else if(MT101Api.isMt101OrderType(send.getOrderType()))
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.transferOrder", getFormat(send));

				return null;
			}
			
			// Returns "SEPA" for both credit and debit SEPA types, "DTAZV" or "MT101" by order
			// type, and null otherwise.
			public String getFormat(de.businesslogics.banking.database.vo.Send send)
			{
				PaymentTransferType.PmtType pmtType = send.getPmtType();
				
				if(pmtType != null && (SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType)))
					return "SEPA";
				else if (DtazvApi.isDtazvOrderType(send.getOrderType()))
					return "DTAZV";
				else if (MT101Api.isMt101OrderType(send.getOrderType()))
					return "MT101";
				else
					return null;
			}

			public void printStatusReports(BLDocument doc, List<Notification> statusReports) throws PDFException
			{
				// The page size is set once before the loop, so every status report page is
				// landscape. Each report then starts on its own page.
				doc.setPageSize(BLDocument.PageLayout.A4_LANDSCAPE);

				for(Notification statusReport : statusReports)
				{
					doc.newPage();

					// Declared outside the try so the finally block can close it whether or not
					// opening or parsing failed.
					InputStream in = null;
					try
					{
						in = EncryptData.getInstance().openInputStream(WorkspaceFileSystem.getFile(statusReport.getFile()));

						List<RejectedSEPAOrder> orders = GeneralSEPAReportExtractor.getRejectedOrders(in);

						for(RejectedSEPAOrder order : orders)
						{
							// Every rejected order is relabelled with the original send type and
							// order number of the handler's send, instead of what the status file
							// itself carries.
							order.setOrderType(handler.getSend().getOriginalSendType());
							order.setOrderNumber(handler.getSend().getOrderNumber());
						}

						// Uses the JVM default locale, not the user's locale that the rest of the
						// report uses.
						StatusReportGenerator reportGen = new StatusReportGenerator(orders, Locale.getDefault());

						reportGen.addToDocument(StatusReportGenerator.getReportType(statusReport.getOrderType()), statusReport.getBank().getDisplayName(), doc);
					}
					catch(GeneralSecurityException | IOException | SAXException | PDFException e)
					{
						BLLoggerPlay.error("Error when printing status reports", e);
					}
					finally
					{
						Util.closeStream(in);
					}
				}
			}
		};
	}
	
	public File printSendReport(final Send send, final User user, final Messages messages)
	        throws IOException, PDFException
	{
		SendOrderHandler handler = new SendOrderHandler(send);
		
		final Tenant tenant = send.getBank().getTenant();
		// The page-break flag is read from the transfer preferences of the user in the tenant of
		// the send's bank, not from the banking preferences.
		final boolean pageBreak = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user, tenant).getBoolean(de.businesslogics.banking.transfer.gui.PreferenceConstants.SEND_REPORT_DETAILS_WITH_PAGE_BREAK);
		
		return handler.printSendReport(messages.lang().locale(), user, getSendReportPrintHelper(handler, user, messages, pageBreak), GeneralUtils.printLogo(user));
	}

	public boolean showHTDReport()
	{
		return false;
	}
	
	/**
	 * Returns a list of users to print in a Hashtotaldurchschnittserklärung. 
	 */
	public List<User> getUserForHTDReport(User currentUser)
	{
		// By default the HTD report covers only the current user.
		return Collections.singletonList(currentUser);
	}
	
	/**
	 * In this customization, tenants are created with the help of a bank
	 * 
	 */
	public boolean doTenantsWithBank()
	{
		return false;
	}
	
	/**
	 * Hides the lead sentence of a preferences page
	 * @return bool
	 */
	public boolean hidePreferencesLeadDescription()
	{
		return false;
	}
	
	/**
	 * Creates users with webauthn setup
	 * 
	 */
	public boolean createUserWithWebAuthn()
	{
		return false;
	}
	
	/**
	 * Allows to change or add features to a bank entity,
	 * which is later saved in the database
	 */
	public void fillBankData(BankSettings bank)
	{
		
	}
	
	/**
	 * If tenants are created with a bank, it is possible that they don't have
	 * a customer id yet, so we have to set this up.
	 */
	public void setupTenantCustomerIds() {
		// Does nothing unless this branding creates tenants with a bank.
		if (!doTenantsWithBank()) {
			return;
		}
		
		for (Tenant t : Tenant.getAllTenants()) {
			// Only tenants with a null or empty customer id are touched, and existing ids are
			// never overwritten. Each changed tenant is saved on its own. If the bank also has no
			// id, the tenant is picked up again on the next run.
			if (t.getCustomerId() == null || t.getCustomerId().isEmpty()) {
				// customer id not set yet, we have to take it from the bank
				String cstId = TenantForm.getBankForTenant(t).getCustomerId();
				t.setCustomerId(cstId);
				t.save();
			}
		}
	}
	
	/**
	 * In HTD report, show hash fields (for ini, user, ...) of the current tenant only if
	 * a bank is associated with the tenant.
	 * 
	 * @return true if hashes should only be shown if a bank is associated to the tenant
	 */
	public boolean hideHashesForBankInTenant()
	{
		return false;
	}
	
	/**
	 * Allows to add (or detect) custom data to be added to the HTD report.
	 *  
	 * @param pdf
	 * @param doc
	 * @param messages
	 * @throws PDFException
	 */
	public void addToHTDReport(PDFCreator pdf, BLDocument doc, Messages messages) throws PDFException
	{
		// override in subclass for custom impl 
	}
	
	/**
	 * Return the css files to be used, lowest priority first
	 */
	public List<String> getBootstrapCSS() {
		// Order matters: later entries take precedence over earlier ones.
		return Collections.singletonList("bootstrap.css");
	}
	
	/**
	 * Return the css files to be used, lowest priority first
	 */
	public List<String> getBrandingCSS()
	{
		// Order matters: later entries take precedence over earlier ones.
		return Collections.singletonList("default.css");
	}
	
	// *** login ***
	
	/**
	 * Has special additional logic in the getLoginBranding method.
	 */
	public boolean hasLoginBranding() {
		return false;
	}
	
	/**
	 * Return custom branded html for the login page body.
	 * Only used if hasLoginBranding() returns true.
	 * 
	 * @param loginForm
	 * @param request
	 * @param messages
	 */
	public Html getLoginBranding(Form<LoginForm> loginForm, Http.Request request, Messages messages)
	{
		return null;
	}
	
	public boolean showCreatedByBLText()
	{
		return true;
	}
	
	/**
	 * Returns the logo to show in the navbar.
	 * If empty is returned, this means that no logo is to be shown.
	 * If present return Optional, the logo is shown in a link to the index route.
	 */
	public Optional<Html> getLogoHtmlForNavbar()
	{
		// An empty Optional suppresses the navbar logo entirely.
		return Optional.of(blbankingweblogo.render());
	}
	
	public boolean hideMastheadOnLoginAndLogoff()
	{
		return false;
	}
	
	public boolean hideMastheadOnIndex()
	{
		return false;
	}
	
	public boolean hideUpdateAvailableBanner()
	{
		return false;
	}
	
	/**
	 * An empty Optional means no masthead is rendered.
	 */
	public Optional<Html> getMasthead(Messages messages)
	{
		return Optional.of(blbankingwebgreybox.render(messages));
	}

	protected Optional<String> getDefaultRemoteSupportURL() {
		return Optional.of("https://get.teamviewer.com/7qvsca3");
	}

	public Optional<String> getRemoteSupportURL() {
		// A configured Setup URL always overrides the branding's default. getRemoteSupportLabel
		// branches on the same field, so the URL and the label stay in step.
		if (Setup.REMOTESUPPORT_URL != null) {
			return Optional.of(Setup.REMOTESUPPORT_URL);
		} else {
			return getDefaultRemoteSupportURL();
		}
	}

	public String getRemoteSupportLabel() {
		if (Setup.REMOTESUPPORT_URL != null) {
			return "remotesupport2";
		} else {
			return "remotesupport";
		}
	}

	public boolean hasContactButton() {
		return false;
	}
	
	public String getContactButtonLabel() {
		return null;
	}
	
	public String getContactButtonLink() {
		return null;
	}
	
	public boolean showSendLogsMenu() {
		return true;
	}

	public boolean force2FARequired()
	{
		return false;
	}

	public static final String PREFERRED_2FA_TYPE_WEBAUTHN = "WEBAUTHN";
	public static final String PREFERRED_2FA_TYPE_OATH = "OATH";
	public static final String PREFERRED_2FA_TYPE_YUBIKEY = "YUBIKEY";

	public boolean hideYubikey2FAButton()
	{
		return false;
	}

	public boolean hideAdding2FAButtons()
	{
		// The 2FA add buttons are hidden exactly when admins are not allowed to add 2FA.
		return !Setup.ALLOW_ADMINS_TO_ADD_2FA;
	}
	
	public boolean hideAuthenticatorApp2FAButton() {
		return false;
	}
	
	public boolean hideWebAuthn2FAButton() {
		return false;
	}

	
	// *** user management ***
	

	public boolean hideUserImportButton()
	{
		return false;
	}

	public boolean showTenantMaxUserCount()
	{
		return true;
	}

	public boolean usersTable2FAColumnHasCreateButtons()
	{
		return false;
	}

	public boolean usersTable2FAColumnHasManageButtons()
	{
		return false;
	}

	public boolean alwaysSendSPRWhenResettingUser()
	{
		return false;
	}
	
	// *** initialization & configuration of backend code ***
	

	public void setupBlApi()
	{
		
	}
	
	// *** overview page ***
	

	public boolean hideEdsOverviewImportAsOpenPaymentButton()
	{
		return false;
	}

	/**
	 * Returns null, not an empty list, so callers must check for null before iterating.
	 */
	public List<DtazvPaymentType> excludedDtazvPaymentTypes()
	{
		return null;
	}

	public boolean allowTenantAdminUsernameUpdate() {
		return true;
	}

	public boolean allowTenantAdminCreationOfBanks() {
		return true;
	}

	public boolean allowTenantAdminDeletionOfBanks() {
		return true;
	}

	/**
	 * If empty, no suffix is appended to the username.
	 * 
	 * This string shall start with "@", so that the username
	 * suggestions use it before the at-sign.
	 */
	public Optional<String> getUsernameSuffix() {
		return Optional.empty();
	}

	public boolean showCustomerColumnInFetchSchedulesTables() {
		return false;
	}

	public boolean useBankAdminRoles() {
		return false;
	}

	public String getCreateBankAdminLabel() {
		return "users.createBankAdmin";
	}

	public TenantFromExcel getTenantFromExcel() {
		return null;
	}

	public String[] getPrintedStatementFooter() {
		return null;
	}

	public boolean alwaysPrintLogo() {
		return false;
	}

	/**
	 * In the statement file view, allows to downloading only the CSV file
	 * for sent payment lists.
	 */
	public boolean allowOnlyCSVForSending(User user) {
		return false;
	}

	// *** adapt ini file writing ***
	

	public void setEbicsServerUrl(String url)
	{

	}

	public void setEbicsServerHostId(String hostId)
	{

	}

	public void setEbicsServerName(String name)
	{

	}

	// *** view ***
	
	public String getNavbarColorClass(String currentSection)
	{
		return "navbar-light bg-light";
	}
	
	public String getNavbarQuickButtonsClass()
	{
		return "btn-success";
	}
	
	public String getLogoffButtonClass()
	{
		return "btn-primary";
	}
	
	public String getNavbarHelpButtonClass()
	{
		return "btn-secondary";
	}
	
	public String getOnlineHelpLabel()
	{
		return "main.display.help";
	}

	public boolean hideBankIconOnLandingPage() {
		return false;
	}

	public String getFirstLoginMessage() {
		return "login.done.first";
	}

	public String getLoginMessage() {
		return "login.done";
	}

	public String getDefaultBankIcon() {
		return Banks.defaultIcon();
	}

	public String getCustomDashboardIconClass() {
		return null;
	}

	public String getCustomDashboardIconEds() {
		return null;
	}

	public String getCustomDashboardIconPayments() {
		return null;
	}

	public String getCustomDashboardIconStatements() {
		return null;
	}

	public String getCustomDashboardIconTenants() {
		return null;
	}

	public String getCustomDashboardIconBanks() {
		return null;
	}

	public String getCustomDashboardIconSendFile() {
		return null;
	}

	public String getCustomDashboardIconFetchFile() {
		return null;
	}

	public boolean hideSendDirectories() {
		return false;
	}

	/**
	 * This is static rather than per instance, so the setting is shared by all brandings and
	 * survives setBranding swapping the instance. The same holds for performanceLogsForSending.
	 */
	protected static boolean performanceLogsForCmOverview = false;

	public boolean writePerformanceLogsForCmOverview() {
		return performanceLogsForCmOverview;
	}

	public void setWritePerformanceLogsForCmOverview(boolean performanceLogsForCmOverview) {
		Branding.performanceLogsForCmOverview = performanceLogsForCmOverview;
	}

	protected static boolean performanceLogsForSending = false;

	public boolean writePerformanceLogsForSending() {
		return performanceLogsForSending;
	}

	public void setWritePerformanceLogsForSending(boolean performanceLogsForSending) {
		Branding.performanceLogsForSending = performanceLogsForSending;
	}
	
	// *** labels ***
	
	public String getCmNavbarLabel(Messages messages)
	{
		return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatements");
	}
	
	public String getRecipientsLabel(Messages messages)
	{
		return messages.at("recipients");
	}
	
	public String getNewRecipientLabel(Messages messages)
	{
		return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newRecipient");
	}
	
	public String getRecipientsFilterLabel(Messages messages)
	{
		return BankingApiMessages.getString(messages.lang().locale(), "Filter.recipients.title");
	}
	
	public String getSepaRecipientLabel(Messages messages)
	{
		// The result depends on useNewATXWording, so overriding that flag also changes these
		// recipient labels.
		return PaymentTypeUtil.getRecipientType(messages.lang().locale(), PaymentType.SEPA, useNewATXWording());
	}

	public String getSepaMandateLabel(Messages messages) {
		return PaymentTypeUtil.getRecipientType(messages.lang().locale(), PaymentType.MANDATE, useNewATXWording());
	}
	
	public String getEditRecipientTitle(PaymentType type, boolean isEdit, Messages mes)
	{
		return PaymentUtils.getTitleRecipient(type, isEdit, mes);
	}
	
	
	// *** preferences ***

	public boolean showAllowInvalidBankConnectionPreference() {
		return true;
	}
	

	// *** verification of payee ***

	public String vopDisabledWarning(Locale locale)
	{
		// Null means no warning is shown when verification of payee is disabled.
		return null;
	}

	public String getVopInfoBullet1(Locale locale) {
		return BankingApiMessages.getString(locale, "Vop.info.bullet1");
	}

	public int getVopStartDay() {
		return 5;
	}

	public boolean showAWV() {
		return true;
	}


	// *** misc ***
	

	public void updateNewBank(BankSettings newBank)
	{

	}

	public String getPreferred2FAType() {
		return null;
	}

	public boolean hideTenantMenu() {
		return false;
	}

	public String getInvalidLoginMessage(Messages messages) {
		return messages.at("login.invalid.user");
	}
	
	public boolean showCreateUserButton(User operator) {
		DatabasePreferenceStore prefs = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator);
		
		// Requires the ALLOW_USER_CREATION preference of the operator. When tenants are created
		// with a bank, admins do not get this button and see showCreateBankAdminButton instead.
		return (!doTenantsWithBank() || !operator.isAdmin()) && prefs.getBoolean(PreferenceConstants.ALLOW_USER_CREATION);
	}
	
	public boolean showCreateBankAdminButton(User operator, Tenant tenant) {
		DatabasePreferenceStore prefs = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator);
		
		// This is the counterpart of showCreateUserButton. It is shown only to admins, only when
		// tenants are created with a bank, and only if user creation is allowed.
		return doTenantsWithBank() && operator.isAdmin() && prefs.getBoolean(PreferenceConstants.ALLOW_USER_CREATION);
	}

	public boolean familyNameFirst() {
		return false;
	}

	public boolean alwaysIncludeUsernameInFooter() {
		return false;
	}

	public String getUsernameLabel(Messages messages) {
		return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.username");
	}

	public String getRealUserNameLabelKey() {
		return "GeneralMessages.realName";
	}

	public boolean showRealNameInBankDetails() {
		return false;
	}

	/**
	 * If true, then only accounts with euro as currency are allowed to be used
	 * in SEPA payments.
	 */
	public boolean allowOnlyEURAccountsForSepaPayments() {
		return false;
	}

	public boolean showAccountHolderColumnInBalanceListTables() {
		return false;
	}
	
	public boolean showAccountHolderColumnInAccountsTable() {
		return false;
	}

	public boolean showRealNameColumnInUsersTable() {
		return false;
	}

	/**
	 * If true, display accounts next to the originator field in order
	 * to check whether an account is recorded for the originator.
	 * Only shows recorded accounts if an originator is available.
	 * 
	 * If an account is selected by this field, this field can not be modified.
	 * 
	 * False to keep default behavior.
	 */
	public boolean limitAccountsToOriginator() {
		return false;
	}

	public boolean allowChangeOriginatorRecording() {
		return true;
	}

	public boolean allowChangeInitializationOfAccAndOrig() {
		return true;
	}

	public boolean displayDesAdditionalInfoColumn() {
		return false;
	}

	public boolean allowUserImport() {
		return true;
	}

	/**
	 * There are three overloads: without context, per user and per tenant. A branding that turns
	 * on the minimal UI must override each one that its callers use.
	 */
	public boolean useMinimalTenantUI() {
		return false;
	}

	public boolean useMinimalTenantUI(User user) {
		return false;
	}

	public boolean useMinimalTenantUI(Tenant tenant) {
		return false;
	}

	protected String linkOnLoginErrorPage = null;

	/**
	 * Without an explicitly set link, the error page points back to the application index route.
	 */
	public String linkOnLoginErrorPage() {
		if (linkOnLoginErrorPage != null) {
			return linkOnLoginErrorPage;
		} else {
			return controllers.routes.Application.index().toString();
		}
	}

	public void setLinkOnLoginErrorPage(String link) {
		this.linkOnLoginErrorPage = link;
	}

	public String linkLabelOnLoginErrorPage(Messages messages) {
		return messages.at("login.relogin");
	}
}
