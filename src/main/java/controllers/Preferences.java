/*
 * Drives the settings pages of a Play application: it decides which preference constants each page
 * lists, fills a dynamic form from the stored values, validates and saves edits, offers to reset
 * changed values to their defaults, and runs admin maintenance actions such as data cleanups,
 * payment unlocking, license download and password change. The static getters build one list per
 * setting Type (and, for SEPA, per pair of user flags) on first use and keep it in static maps.
 * getAllPreferences groups those lists by ApplicationId and Category, and that grouping drives
 * show, update, loadDefaults and storeDefaultPreferences alike. Form field names come from
 * getFormId, so filling and reading a form must use the same application and constant. Each public
 * action checks the user's role before it reads or writes anything.
 */
package controllers;

import static controllers.Preferences.Type.ADMIN_SETTING;
import static controllers.Preferences.Type.PERSONAL_SETTING;
import static controllers.Preferences.Type.TENANT_SETTING;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_CLEAN_REJECTED;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_CLEAN_REJECTED_AGE;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_CLEAN_REJECTED_UNIT;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_CLEAN_SIGNED;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_CLEAN_SIGNED_AGE;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_CLEAN_SIGNED_UNIT;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_DISPLAY_DETAILS;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_OVERVIEW_ON_STARTUP;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_PRINT_DETAILS_WITH_PAGE_BREAK;
import static de.businesslogics.banking.preferences.PreferenceConstants.DS_QUICK_SIGN;
import static de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_BOM;
import static de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS;
import static de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_RECIPIENT_ADDRESS;
import static de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES;
import static de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_INVALID_CREDITOR_ID;
import static de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES;
import static de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS;
import static de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_DIALOG_TO_DETERMINE_IBAN;
import static de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING;
import static de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_CATEGORIES;
import static de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_TYPES;
import static de.businesslogics.banking.sepa.PreferenceConstants.EXTENDED_FILE_CHECK;
import static de.businesslogics.banking.sepa.PreferenceConstants.SAVE_ACCOUNT_CURRENCY;
import static de.businesslogics.banking.sepa.PreferenceConstants.SCL_CHECK;

import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.LicenseHandler;

import de.businesslogics.banking.api.AbstractLicenseHandler.LicenseCheckResult;
import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.api.JdbcSettings;
import de.businesslogics.banking.database.vo.ApplicationInfo;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.License;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.banking.ds.api.DsCleanUp;
import de.businesslogics.banking.mt940.api.CmCleanUp;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.banking.preferences.PreferenceConstants.BUTTONS_ON_START_PAGE;
import de.businesslogics.banking.transfer.api.TransferCleanUp;
import de.businesslogics.license.UnsignedJarLicense;
import de.businesslogics.persistence.DBType;
import de.businesslogics.util.PaymentUtils;

import io.ebean.Transaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Inject;

import models.ChangePasswordForm;
import models.LoadDefaultPreferencesForm;
import models.LoadDefaultPreferencesForm.PreferenceStatus;
import models.WebAuthnData;
import models.preferences.PreferenceChangedHandler;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.libs.ws.WSClient;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Option;
import scala.Symbol;
import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.settings.adminsettings;
import views.html.settings.preferences;

/**
 * Every action runs only after the Settings authenticator accepts the request. The actions then
 * read the user name it stores under Security.USERNAME, and finer role checks are done inside each
 * action.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public final class Preferences extends Controller {

	/**
	 * Tab the personal preferences page opens on. show passes the constant to the view, and each
	 * label holds the identifier string of that tab. The four showPreferences*Tab actions pick
	 * TRANSFER, CM, EDS or PAYMENTS; every other path opens GENERAL.
	 */
	public static enum Tab {
		GENERAL ("tabgeneral-tab"),
		TRANSFER ("tabtransfer-tab"), 
		EDS ("tabdes-tab"), 
		PAYMENTS ("tabpayments-tab"), 
		CM ("tabcm-tab");
		
		public final String label;
		
		private Tab(final String label) {
			this.label = label;
		}
	};

	/**
	 * Scope of a settings page. isOfType uses it to choose which constants each list holds, and
	 * the actions use it to pick admin or tenant rules. TENANT_SETTING is the only scope that
	 * comes with a tenant id.
	 */
	public static enum Type {
		PERSONAL_SETTING,
		ADMIN_SETTING,
		TENANT_SETTING
	}
	
	/**
	 * Categories in which the preferences are grouped on the settings pages.
	 */
	public static enum Category {
		/**
		 * Declaration order matters: loadDefaults sorts the categories it shows by ordinal, so
		 * moving a constant changes its position on the reset page. Each constant also needs a
		 * case in getPreferences, or that switch throws.
		 */
		GENERAL,
		GENERAL_PRINT,
		GENERAL_PASSWORD,
		GENERAL_UPDATE,
		TRANSFER,
		TRANSFER_SEND_REPORT,
		TRANSFER_CLEANUP,
		TRANSFER_CLEANUP_SENT,
		TRANSFER_CLEANUP_FETCHED,
		TRANSFER_CLEANUP_NOTIFICATIONS,
		TRANSFER_CLEANUP_PROTOCOL,
		EDS,
		EDS_CLEANUP,
		EDS_CLEANUP_SIGNED,
		EDS_CLEANUP_REJECTED,
		PAYMENTS, 
		PAYMENTS_SEPA,
		PAYMENTS_DISPLAY,
		PAYMENTS_PRINT,
		CM,
		CM_DISPLAY,
		CM_PRINT,
		CM_CLEANUP,
		CM_CLEANUP_STATEMENTS,
		CM_CLEANUP_ADVICES,
		CM_CLEANUP_DTI,
		CM_CLEANUP_EXPORTED_FILES,
		AWV;
		
		/**
		 * Builds the heading from up to three parts joined with " - ": an area chosen by the
		 * name's prefix, a group chosen by CLEANUP, DISPLAY or PRINT in the name, and a detail for
		 * particular constants. For example, CM_CLEANUP_DTI gives the CM tab text, then the
		 * cleanup text, then the label of CLEAN_DTI_FILES. CM_DISPLAY stops after the
		 * display-settings part.
		 */
		public String getLocalizedName(final Messages messages) {
			
			String result;
			if (name().startsWith("TRANSFER")) {
				result = messages.at("preferences.tabtransfer");
			} else if (name().startsWith("EDS")) {
				result = messages.at("bankdetails.des");
			} else if (name().startsWith("PAYMENTS")) {
				result = messages.at("preferences.tabpayments");
			} else if (name().startsWith("CM")) {
				result = messages.at("preferences.tabcm");
			} else if (name().startsWith("AWV")) {
				result = messages.at("awv");
			} else {
				// Every GENERAL_* constant lands here, since none of them starts with a tested
				// prefix. Its text comes from the banking API messages rather than from the Play
				// messages.
				result = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.general");
			}
			
			// At most one of these parts is added. CLEANUP is tested first, and no current name
			// contains two of the three words.
			if (name().contains("CLEANUP")) {
				result += " - " + messages.at("preferences.cleanup");
			} else if (name().contains("DISPLAY")) {
				result += " - " + messages.at("preferences.displaysettings");
			} else if (name().contains("PRINT")) {
				result += " - " + messages.at("preferences.printsettings");
			}
			
			// Only the listed constants get a third part. Each cleanup sub-category takes the
			// label of its own on/off preference, so EDS_CLEANUP_SIGNED ends with the label of
			// DS_CLEAN_SIGNED.
			if (this == GENERAL_PASSWORD) {
				result += " - " + messages.at("preferences.passwordrequirements");
			} else if (this == GENERAL_UPDATE) {
				result += " - " + messages.at("preferences.loadDefaults.updatePrefs");
			} else if (this == TRANSFER_SEND_REPORT) {
				result += " - " + messages.at("preferences.sendreport");
			} else if (this == TRANSFER_CLEANUP_SENT) {
				result += " - " + de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_FILES.getLabel(messages.lang().locale());
			} else if (this == TRANSFER_CLEANUP_FETCHED) {
				result += " - " + de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_FILES.getLabel(messages.lang().locale());
			} else if (this == TRANSFER_CLEANUP_NOTIFICATIONS) {
				result += " - " + de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_FILES.getLabel(messages.lang().locale());
			} else if (this == TRANSFER_CLEANUP_PROTOCOL) {
				result += " - " + de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL.getLabel(messages.lang().locale());
			} else if (this == EDS_CLEANUP_SIGNED) {
				result += " - " + PreferenceConstants.DS_CLEAN_SIGNED.getLabel(messages.lang().locale());
			} else if (this == EDS_CLEANUP_REJECTED) {
				result += " - " + PreferenceConstants.DS_CLEAN_REJECTED.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_STATEMENTS) {
				result += " - " + CmPreferenceConstants.CLEAN_STATEMENTS.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_ADVICES) {
				result += " - " + CmPreferenceConstants.CLEAN_ADVICES.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_DTI) {
				result += " - " + CmPreferenceConstants.CLEAN_DTI_FILES.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_EXPORTED_FILES) {
				result += " - " + CmPreferenceConstants.CLEAN_EXPORTED_FILES.getLabel(messages.lang().locale());
			} else if (this == PAYMENTS_SEPA) {
				result += " - " + messages.at("bankdetails.sepaPayments");
			}
			
			return result;
		}
	}
	
	/**
	 * Cache for getFormId, keyed by a number mixed from the application's ordinal and the
	 * preference id's hash code. It lives for the whole process and is shared by all requests.
	 */
	private static final Map<Integer, String> formIds = new HashMap<Integer, String>();
	
	/**
	 * Like each Map<Type, List> field below, holds one filtered list per Type. The matching getter
	 * fills the entry on its first call for that type and returns the same list afterwards, so
	 * conditions such as branding flags are read only once per type.
	 */
	private static final Map<Type, List<DatabasePreferenceConstant>> bankingPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> bankingPrintPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> passwordRequirementsPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> transferPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>(); 
	
	private static final Map<Type, List<DatabasePreferenceConstant>> transferSendReportPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupSentPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupFetchedPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupNotificationsPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupProtocolPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> desPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();

	private static final Map<Type, List<DatabasePreferenceConstant>> desCleanupPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> desCleanupSignedPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> desCleanupRejectedPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> paymentPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> paymentPrintPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> paymentDisplayPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	// Per type and per the user's permission for payment categories and types, which decide what the list holds.
	private static final Map<String, List<DatabasePreferenceConstant>> sepaPaymentPreferences = new HashMap<String, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmDisplayPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmPrintPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupStatementsPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupAdvicesPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupDtiPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupExportedFilesPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	private static final Map<Type, List<DatabasePreferenceConstant>> awzelPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();

	private static final Map<Type, List<DatabasePreferenceConstant>> updatePreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	
	/**
	 * Maps Type to ApplicationId to Category to list, and is filled by getAllPreferences. The
	 * ApplicationId level decides which DatabasePreferenceStore a preference is read from and
	 * written to.
	 */
	private static final Map<Type, Map<ApplicationId, Map<Category, List<DatabasePreferenceConstant>>>> allPreferences = new HashMap<>();
	
	/**
	 * @return the preferences of the given type in the given category
	 */
	public static List<DatabasePreferenceConstant> getPreferences(final Type ofType, final Category forCategory, final User user) {
		
		
		// Pure dispatch to the cached getter of the category. The user is passed on only for
		// PAYMENTS_SEPA, whose list depends on the user's branding permissions; every other
		// category ignores it.
		List<DatabasePreferenceConstant> result;
		
		switch (forCategory) {
		case GENERAL:
			result = getBankingPreferences(ofType);
			break;
		case GENERAL_PRINT:
			result = getBankingPrintPreferences(ofType);
			break;
		case GENERAL_PASSWORD:
			result = getPasswordRequirementsPreferences(ofType);
			break;
		case GENERAL_UPDATE:
			result = getUpdatePreferences(ofType);
			break;
		case TRANSFER:
			result = getTransferPreferences(ofType);
			break;
		case TRANSFER_SEND_REPORT:
			result = getTransferSendReportPreferences(ofType);
			break;
		case TRANSFER_CLEANUP:
			result = getTransferCleanupPreferences(ofType);
			break;
		case TRANSFER_CLEANUP_SENT:
			result = getTransferCleanupSentPreferences(ofType);
			break;
		case TRANSFER_CLEANUP_FETCHED:
			result = getTransferCleanupFetchedPreferences(ofType);
			break;
		case TRANSFER_CLEANUP_NOTIFICATIONS:
			result = getTransferCleanupNotificationsPreferences(ofType);
			break;
		case TRANSFER_CLEANUP_PROTOCOL:
			result = getTransferCleanupProtocolPreferences(ofType);
			break;
		case EDS:
			result = getDesPreferences(ofType);
			break;
		case EDS_CLEANUP:
			result = getDesCleanupPreferences(ofType);
			break;
		case EDS_CLEANUP_SIGNED:
			result = getDesCleanupSignedPreferences(ofType);
			break;
		case EDS_CLEANUP_REJECTED:
			result = getDesCleanupRejectedPreferences(ofType);
			break;
		case PAYMENTS:
			result = getPaymentPreferences(ofType);
			break;
		case PAYMENTS_SEPA:
			result = getSepaPaymentPreferences(ofType, user);
			break;
		case PAYMENTS_DISPLAY:
			result = getPaymentDisplayPreferences(ofType);
			break;
		case PAYMENTS_PRINT:
			result = getPaymentPrintPreferences(ofType);
			break;
		case CM:
			result = getCmPreferences(ofType);
			break;
		case CM_DISPLAY:
			result = getCmDisplayPreferences(ofType);
			break;
		case CM_PRINT:
			result = getCmPrintPreferences(ofType);
			break;
		case CM_CLEANUP:
			result = getCmCleanupPreferences(ofType);
			break;
		case CM_CLEANUP_STATEMENTS:
			result = getCmCleanupStatementsPreferences(ofType);
			break;
		case CM_CLEANUP_ADVICES:
			result = getCmCleanupAdvicesPreferences(ofType);
			break;
		case CM_CLEANUP_DTI:
			result = getCmCleanupDtiPreferences(ofType);
			break;
		case CM_CLEANUP_EXPORTED_FILES:
			result = getCmCleanupExportedFilesPreferences(ofType);
			break;	
		case AWV:
			result = getAwzelPreferences(ofType);
			break;
		default:
			// None of the current constants reaches this branch, since each Category has a case
			// above. A new constant added without a case ends here and throws.
			throw new MatchException(null, null);
		}
		
		return result;
		
	}
	
	/**
	 * Builds the grouping for a type once and keeps it in allPreferences; later calls return the
	 * stored map. The groups matter beyond display: the EDS categories sit under BANKING,
	 * GENERAL_UPDATE under UPDATE, and PAYMENTS_SEPA under SEPA apart from PAYMENTS. Those
	 * preferences are therefore stored under those applications and checked by
	 * preferenceCanBeChanged under those ids.
	 */
	private static Map<ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> getAllPreferences(final Type forType, final User user) {
		
		// Also rebuilds when the stored map is empty. The new map is put into the cache first and
		// filled afterwards, so the value returned at the end is the filled one.
		if (!allPreferences.containsKey(forType) || allPreferences.get(forType).isEmpty()) {
			final Map<ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> allPreferencesForType = new HashMap<>();
			allPreferences.put(forType, allPreferencesForType);
			
			// These locals shadow the static caches of the same names. The static lists are
			// reached only through the getter calls on the right-hand side.
			final Map<Category, List<DatabasePreferenceConstant>> bankingPreferences = new HashMap<>();
			bankingPreferences.put(Category.GENERAL, getBankingPreferences(forType));
			bankingPreferences.put(Category.GENERAL_PRINT, getBankingPrintPreferences(forType));
			bankingPreferences.put(Category.GENERAL_PASSWORD, getPasswordRequirementsPreferences(forType));
			bankingPreferences.put(Category.EDS, getDesPreferences(forType));
			bankingPreferences.put(Category.EDS_CLEANUP, getDesCleanupPreferences(forType));
			bankingPreferences.put(Category.EDS_CLEANUP_SIGNED, getDesCleanupSignedPreferences(forType));
			bankingPreferences.put(Category.EDS_CLEANUP_REJECTED, getDesCleanupRejectedPreferences(forType));
			allPreferencesForType.put(ApplicationId.BANKING, bankingPreferences);
			
			final Map<Category, List<DatabasePreferenceConstant>> transferPreferences = new HashMap<>();
			transferPreferences.put(Category.TRANSFER, getTransferPreferences(forType));
			transferPreferences.put(Category.TRANSFER_SEND_REPORT, getTransferSendReportPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP, getTransferCleanupPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_SENT, getTransferCleanupSentPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_FETCHED, getTransferCleanupFetchedPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_NOTIFICATIONS, getTransferCleanupNotificationsPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_PROTOCOL, getTransferCleanupProtocolPreferences(forType));
			allPreferencesForType.put(ApplicationId.TRANSFER, transferPreferences);
			
			final Map<Category, List<DatabasePreferenceConstant>> cmPreferences = new HashMap<>();
			cmPreferences.put(Category.CM, getCmPreferences(forType));
			cmPreferences.put(Category.CM_DISPLAY, getCmDisplayPreferences(forType));
			cmPreferences.put(Category.CM_PRINT, getCmPrintPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP, getCmCleanupPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_STATEMENTS, getCmCleanupStatementsPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_ADVICES, getCmCleanupAdvicesPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_DTI, getCmCleanupDtiPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_EXPORTED_FILES, getCmCleanupExportedFilesPreferences(forType));
			allPreferencesForType.put(ApplicationId.CM, cmPreferences);
			
			final Map<Category, List<DatabasePreferenceConstant>> paymentPreferences = new HashMap<>();
			paymentPreferences.put(Category.PAYMENTS, getPaymentPreferences(forType));
			paymentPreferences.put(Category.PAYMENTS_DISPLAY, getPaymentDisplayPreferences(forType));
			paymentPreferences.put(Category.PAYMENTS_PRINT, getPaymentPrintPreferences(forType));
			allPreferencesForType.put(ApplicationId.PAYMENTS, paymentPreferences);
			
			// The SEPA list is the one category here whose content depends on the user, through
			// getSepaPaymentPreferences.
			final Map<Category, List<DatabasePreferenceConstant>> sepaPreferences = new HashMap<>();
			sepaPreferences.put(Category.PAYMENTS_SEPA, getSepaPaymentPreferences(forType, user));
			allPreferencesForType.put(ApplicationId.SEPA, sepaPreferences);
			
			final Map<Category, List<DatabasePreferenceConstant>> awvPreferences = new HashMap<>();
			awvPreferences.put(Category.AWV, getAwzelPreferences(forType));
			allPreferencesForType.put(ApplicationId.AWZEL, awvPreferences);

			final Map<Category, List<DatabasePreferenceConstant>> updatePreferences = new HashMap<>();
			updatePreferences.put(Category.GENERAL_UPDATE, getUpdatePreferences(forType));
			allPreferencesForType.put(ApplicationId.UPDATE, updatePreferences);
		}
		
		return allPreferences.get(forType);
	}
	
	/**
	 * Decides whether a constant belongs on a page of the given type. A constant can match both
	 * ADMIN_SETTING and TENANT_SETTING, for example one that is configurable by admin or tenant
	 * admin and is not user-specific. PERSONAL_SETTING excludes both admin flags. Example: a
	 * user-specific constant with neither flag set shows only on personal pages.
	 */
	private static boolean isOfType(DatabasePreferenceConstant preference, Type type) {
		// The list getters put null in place of entries excluded by a branding or setup condition.
		// Returning false here is what removes those placeholders.
		if (preference == null) return false;

		// Admin pages take everything only an admin may set, plus everything not stored per user.
		if (Type.ADMIN_SETTING == type) {
			return preference.isOnlyConfigurableByAdmin() || !preference.isUserSpecific();
		} else if (Type.TENANT_SETTING == type) {
			return preference.isOnlyConfigurableByAdminOrTenantAdmin();
		} else {
			return preference.isUserSpecific() 
					&& !preference.isOnlyConfigurableByAdmin() && !preference.isOnlyConfigurableByAdminOrTenantAdmin();
		}
	}
	
	/**
	 * Keeps the original order. Stream.toList returns an unmodifiable list, so callers cannot
	 * change the cached lists the getters hand out.
	 */
	private static List<DatabasePreferenceConstant> filterPreferences(List<DatabasePreferenceConstant> preferences, Type byType) {
		return preferences.stream().filter(p -> isOfType(p, byType)).toList();
	}
	
	/**
	 * Decides visibility per user; the first matching branch wins. Salary printing follows
	 * Util.displayOpenSalaries, and the invalid bank connection switch follows the branding alone.
	 * 2FA at login is hidden while the user has no key, and the listed cleanup, encryption and
	 * creation settings are hidden from anyone but a super admin. Otherwise the role rule at the
	 * end applies.
	 */
	public static boolean showPreferenceForUser(final User user, final DatabasePreferenceConstant preference) {
		// Returns immediately, so the role rule at the end does not apply to this constant.
		if (preference == PreferenceConstants.PRINT_AMOUNTS_OF_SALARY_PAYMENTS) {
			return Util.displayOpenSalaries(user);
		} else if (preference == de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION) {
			// Branding alone decides here, whatever the user's role.
			return Branding.getBranding().showAllowInvalidBankConnectionPreference();
		} else if (preference == PreferenceConstants.REQUIRE_2FA_FOR_LOGIN && !Yubikey.hasAnyKeys(user)) {
			// only show the setting if the user has at least one registered Yubikey
			return false;
		} else if (!GeneralUtils.isSuperAdmin(user) && 
				(preference == PreferenceConstants.ENCRYPT_DATA || 
				preference == PreferenceConstants.DS_CLEAN_REJECTED ||
				preference == PreferenceConstants.DS_CLEAN_REJECTED_AGE ||
				preference == PreferenceConstants.DS_CLEAN_REJECTED_UNIT ||
				preference == PreferenceConstants.DS_CLEAN_SIGNED ||
				preference == PreferenceConstants.DS_CLEAN_SIGNED_AGE ||
				preference == PreferenceConstants.DS_CLEAN_SIGNED_UNIT ||
				preference == PreferenceConstants.ALLOW_USER_CREATION ||
				preference == PreferenceConstants.ALLOW_TENANT_CREATION || 
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_AGE ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_FILES ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_UNIT ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_AGE ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_FILES ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_UNIT || 
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_AGE ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_UNIT || 
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_AGE ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_FILES ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_UNIT || 
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_UP ||
				preference == CmPreferenceConstants.CLEAN_ADVICES ||
				preference == CmPreferenceConstants.CLEAN_ADVICES_AGE ||
				preference == CmPreferenceConstants.CLEAN_ADVICES_UNIT ||
				preference == CmPreferenceConstants.CLEAN_AUTOMATIC ||
				preference == CmPreferenceConstants.CLEAN_DTI_FILES ||
				preference == CmPreferenceConstants.CLEAN_DTI_FILES_AGE ||
				preference == CmPreferenceConstants.CLEAN_DTI_FILES_UNIT ||
				preference == CmPreferenceConstants.CLEAN_STATEMENTS ||
				preference == CmPreferenceConstants.CLEAN_STATEMENTS_AGE ||
				preference == CmPreferenceConstants.CLEAN_STATEMENTS_UNIT ||
				preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES ||
				preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_AGE ||
				preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_UNIT)) 
		{
			// Even an admin who is not a super admin gets false here, because this branch is
			// tested before the role rule.
			return false;
		} else {
			// Worked cases: an admin gets true for any constant reaching this line. A tenant admin
			// gets true for an admin-or-tenant-admin constant. A plain user gets true only for a
			// user-specific constant not flagged admin-only.
			return (user.isAdminOrTenantAdmin() && preference.isOnlyConfigurableByAdminOrTenantAdmin()) || 
					user.isAdmin() || 
					(!preference.isOnlyConfigurableByAdmin() && preference.isUserSpecific());
		}
	}
	
	/**
	 * Returns a message key that replaces a constant's own label, or an empty Option when none
	 * applies. The same generic keys serve every cleanup group, whose heading from
	 * getLocalizedName already names what is cleaned. Each row is left to say only "automatic",
	 * the "older than" number, or the unit.
	 */
	public static Option<String> getLabelOverride(DatabasePreferenceConstant preference) {
		if (preference == CmPreferenceConstants.DISPLAY_ONLY_SINGLE_BOOKINGS) {
			return Option.apply("preferences.cm.displaySingleBookings");
		} else if (preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_UP ||
				preference == PreferenceConstants.DS_CLEAN_UP ||
				preference == CmPreferenceConstants.CLEAN_AUTOMATIC) {
			return Option.apply("preferences.cleanup.automatic");
		} else if (preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_AGE ||
			preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_AGE ||
			preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_AGE ||
			preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_AGE ||
			preference == PreferenceConstants.DS_CLEAN_SIGNED_AGE ||
			preference == PreferenceConstants.DS_CLEAN_REJECTED_AGE ||
			preference == CmPreferenceConstants.CLEAN_STATEMENTS_AGE ||
			preference == CmPreferenceConstants.CLEAN_ADVICES_AGE ||
			preference == CmPreferenceConstants.CLEAN_DTI_FILES_AGE ||
			preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_AGE) {
			return Option.apply("preferences.cleanup.olderthan.number");
		} else if (preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_UNIT ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_UNIT ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_UNIT ||
				preference == de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_UNIT ||
				preference == PreferenceConstants.DS_CLEAN_SIGNED_UNIT ||
				preference == PreferenceConstants.DS_CLEAN_REJECTED_UNIT ||
				preference == CmPreferenceConstants.CLEAN_STATEMENTS_UNIT ||
				preference == CmPreferenceConstants.CLEAN_ADVICES_UNIT ||
				preference == CmPreferenceConstants.CLEAN_DTI_FILES_UNIT ||
				preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_UNIT) {
			return Option.apply("preferences.cleanup.olderthan.unit");
		}
				

		// Every constant not listed above, including most non-cleanup preferences, keeps its own
		// label.
		return Option.empty();
	}
	
	/**
	 * Counts what showPreferenceForUser lets through; zero for an empty list.
	 */
	public static long getNumberOfPreferencesShownForUser(final User user, final List<DatabasePreferenceConstant> preferences) {
		return preferences.stream().filter(p -> showPreferenceForUser(user, p)).count();
	}
	
	/**
	 * Builds the form field name "<application name in lower case>_<preference id>", for example
	 * "banking_" followed by the id for a BANKING preference. loadPreferences fills fields under
	 * this name and update reads them back under it, so both must be given the same application
	 * for a constant.
	 */
	public static String getFormId(final ApplicationId application, final DatabasePreferenceConstant pref) {
		
		// The key combines the application ordinal times 255 with the id's hash code by XOR; an
		// ordinal of 2, for example, contributes 510.
		int key = (application.ordinal() * 255) ^ pref.getId().hashCode();
		String result = formIds.get(key);
		if (result == null) {
			result = application.name().toLowerCase() + "_" + pref.getId();
			formIds.put(key, result);
		}
		
		return result;
		
	}
	
	/**
	 * Turns the constant's option rows into (key, label, hidden) triples for the view. Row index 0
	 * is the label and index 1 the key. A constant without options yields an empty sequence.
	 */
	public static Seq<Tuple3<String,String,Boolean>> getSelectableOptions(Locale locale, User user, DatabasePreferenceConstant pref) {
		List<Tuple3<String,String,Boolean>> result = new ArrayList<>();
		String[][] options = pref.getSelectableOptions(locale);
		if (options != null) {
			for (String[] option: options) {
				String key = option[1];
				String label = option[0];
				boolean hidden = hideSelectableOption(key, pref, user);
				result.add(new Tuple3<>(key, label, hidden));
			}
		}
		
		return Scala.toSeq(result);
	}
	
	/**
	 * Only two constants have hidden options. The "prompt" option of REPORT_WITHOUT_CONVERSION is
	 * always hidden, and each start page button is hidden when the user lacks the right behind it.
	 * Any other constant or option returns false.
	 */
	public static boolean hideSelectableOption(String optionKey, DatabasePreferenceConstant pref, User user) {
		if (de.businesslogics.banking.awzel.PreferenceConstants.REPORT_WITHOUT_CONVERSION.equals(pref) &&
				"prompt".equals(optionKey)) {
			return true;
		} else if (PreferenceConstants.STARTPAGE_BUTTONS.equals(pref)) {
			// Local users never get the EDS button; other users get it only with VEU permission,
			// as PreferenceUtil decides.
			if (BUTTONS_ON_START_PAGE.EDS.getValueAsString().equals(optionKey)) {
				return user.isLocalUser() || !PreferenceUtil.doAllowVEU(user);
			} else if (BUTTONS_ON_START_PAGE.OPEN_PAYMETS.getValueAsString().equals(optionKey)) {
				return !PreferenceUtil.doAllowPaymentRecording(user);
			} else if (BUTTONS_ON_START_PAGE.CM.getValueAsString().equals(optionKey)) {
				return !PreferenceUtil.doAllowViewAccountStatements(user);
			} else if (BUTTONS_ON_START_PAGE.BANKS.getValueAsString().equals(optionKey)) {
				// The banks button needs both settings rights and banks-and-accounts rights, and
				// the branding must not hide the bank icon. Any one of these missing hides it.
				return !PreferenceUtil.doAllowSettings(user) || Branding.getBranding().hideBankIconOnLandingPage() || !PreferenceUtil.doAllowBanksAndAccounts(user);
			} else if (BUTTONS_ON_START_PAGE.TENANTS.getValueAsString().equals(optionKey)) {
				return !user.isAdminOrTenantAdmin() || !PreferenceUtil.doAllowSettings(user);
			} else if (BUTTONS_ON_START_PAGE.SEND_FILE.getValueAsString().equals(optionKey)) {
				return user.isLocalUser() || !PreferenceUtil.doAllowViewSentFiles(user);
			} else if (BUTTONS_ON_START_PAGE.FETCH_FILE.getValueAsString().equals(optionKey)) {
				return user.isLocalUser() || !PreferenceUtil.doAllowViewFetchedFiles(user);
			} else if (BUTTONS_ON_START_PAGE.FOLDER_FILES.getValueAsString().equals(optionKey)) {
				return user.isLocalUser() || Branding.getBranding().hideSendDirectories() || !PreferenceUtil.doAllowFolderFiles(user);
			} else {
				// Start page options without a rule here stay visible.
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns attribute-value pairs for a numeric input; only "min" is used. PASSWORD_MIN_LENGTH
	 * and PASSWORD_USER_LOCKED get a minimum of 1, and the other listed constants get 0. Every
	 * other constant gets an empty sequence. The values are strings, e.g. ('min, "1").
	 */
	public static Seq<Tuple2<Symbol,String>> getLimitsForNumericPreference(DatabasePreferenceConstant pref) {
		List<Tuple2<Symbol,String>> resultList = new ArrayList<>();
		
		if (pref == PreferenceConstants.PASSWORD_MIN_LENGTH) {
			resultList.add(Scala.Tuple(Symbol.apply("min"), "1"));
		} else if (pref == PreferenceConstants.PASSWORD_CHANGE_IN_DAYS ||
				pref == PreferenceConstants.PASSWORD_CHECK_HISTORY || 
				pref == de.businesslogics.banking.transfer.gui.PreferenceConstants.PTK_DELAY ||
				pref == de.businesslogics.banking.payments.core.PreferenceConstants.PERIODIC_PREFIX_IN_WORKING_DAYS ||
				pref == de.businesslogics.banking.payments.core.PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP ||
				pref == CmPreferenceConstants.TOLERANCE_DTI_MT940_MATCHING) {
			resultList.add(Scala.Tuple(Symbol.apply("min"), "0"));
		} else if (pref == PreferenceConstants.PASSWORD_USER_LOCKED) {
			resultList.add(Scala.Tuple(Symbol.apply("min"), "1"));
		}
				
		return Scala.toSeq(resultList);
	}

	// Preference lists

	public static List<DatabasePreferenceConstant> getBankingPreferences(final Type forType) {
		// Entries excluded by the branding or by the setup's 2FA mode are null and are dropped by
		// filterPreferences. Both conditions are read once, on the first call for a type, and the
		// cached list keeps that result for the life of the process.
		if (!bankingPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> bankingPreferencesForType = Arrays.asList(
					PreferenceConstants.ENCRYPT_DATA,
					// Only show if the minimal tenant UI is used
					Branding.getBranding().useMinimalTenantUI() ? PreferenceConstants.MINIMAL_TENANT_UI : null, 
					PreferenceConstants.SESSION_TIMEOUT,
					PreferenceConstants.REFRESH_HTD,
					PreferenceConstants.EBICS_TRACES,
					// Only show if 2FA isn't mandatory
					Setup.REQUIRE_2FA_FOR_LOGIN == Setup.REQUIRE_2FA.NOT_REQUIRED ? PreferenceConstants.USE_2FA_FOR_SIGING : null, 
					Setup.REQUIRE_2FA_FOR_LOGIN == Setup.REQUIRE_2FA.NOT_REQUIRED ? PreferenceConstants.REQUIRE_2FA_FOR_LOGIN : null,
					PreferenceConstants.STARTPAGE_BUTTONS,
					PreferenceConstants.LOGOUT_TIMER_THRESHOLD
				);
			bankingPreferences.put(forType, filterPreferences(bankingPreferencesForType, forType));
		}
		
		return bankingPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getBankingPrintPreferences(final Type forType) {
		// Follows the same pattern as the banking list. PRINT_LOGO is left out when the branding
		// always prints the logo.
		if (!bankingPrintPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> bankingPrintPreferencesForType = Arrays.asList(
					PreferenceConstants.PRINT_PAGE_NUMBERS,
					PreferenceConstants.PRINT_DATE_TIME,
					PreferenceConstants.PRINT_USER_NAME,
					// Only show logo preference if the branding doesn't always print the logo
					Branding.getBranding().alwaysPrintLogo() ? null : PreferenceConstants.PRINT_LOGO,
					PreferenceConstants.PRINT_AMOUNTS_OF_SALARY_PAYMENTS
				);
			bankingPrintPreferences.put(forType, filterPreferences(bankingPrintPreferencesForType, forType));
		}
		
		return bankingPrintPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getPasswordRequirementsPreferences(final Type forType) {
		// Password rules. PASSWORD_MIN_LENGTH, PASSWORD_CHANGE_IN_DAYS, PASSWORD_CHECK_HISTORY and
		// PASSWORD_USER_LOCKED get input minimums from getLimitsForNumericPreference.
		if (!passwordRequirementsPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> passwordRequirementsPreferencesForType = Arrays.asList(
					PreferenceConstants.PASSWORD_MIN_LENGTH,
					PreferenceConstants.PASSWORD_NEED_LETTER,
					PreferenceConstants.PASSWORD_NEED_LOWER,
					PreferenceConstants.PASSWORD_NEED_UPPER,
					PreferenceConstants.PASSWORD_NEED_NUMBER,
					PreferenceConstants.PASSWORD_NEED_SPECIAL,
					PreferenceConstants.PASSWORD_CHANGE_IN_DAYS,
					PreferenceConstants.PASSWORD_CHECK_HISTORY,
					PreferenceConstants.PASSWORD_USER_LOCKED
				);
			passwordRequirementsPreferences.put(forType, filterPreferences(passwordRequirementsPreferencesForType, forType));
		}
		
		return passwordRequirementsPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getTransferPreferences(final Type forType) {
		// General transfer settings. PTK_DELAY gets a minimum of 0 from
		// getLimitsForNumericPreference.
		if (!transferPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferPreferencesForType = Arrays.asList(
					de.businesslogics.banking.transfer.gui.PreferenceConstants.DO_VOP_CHECK,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.PTK_DELAY,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.IMPORT_UNKNOWN_SENDITEMS,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CHECK_DOUBLE_TRANSMISSION,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.PRESELECT_FROM_TO_FETCH,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES
					);
		
			transferPreferences.put(forType, filterPreferences(transferPreferencesForType, forType));
		}
		
		return transferPreferences.get(forType);
	}
	
	/**
	 * Offered database types as (value, label) pairs. The value is the lower-case DBType name, the
	 * same form loadDatabaseSettings stores under "db_type", so the current type can be matched
	 * against these values.
	 */
	public static Seq<Tuple2<String, String>> getDatabaseTypes(final Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(new Tuple2<>(DBType.H2.name().toLowerCase(), messages.at("setup.database.type.h2")));
		result.add(new Tuple2<>(DBType.MARIADB.name().toLowerCase(), messages.at("setup.database.type.mariadb")));
		result.add(new Tuple2<>(DBType.MYSQL.name().toLowerCase(), messages.at("setup.database.type.mysql")));
		result.add(new Tuple2<>(DBType.MSSQL.name().toLowerCase(), messages.at("setup.database.type.mssql")));
		result.add(new Tuple2<>(DBType.ORACLE.name().toLowerCase(), messages.at("setup.database.type.oracle")));
		result.add(new Tuple2<>(DBType.PSQL.name().toLowerCase(), messages.at("setup.database.type.postgres")));
		return Scala.toSeq(result);
	}

	/**
	 * Example JDBC URLs per type, keyed "db_type_" plus the lower-case DBType name. Parts in angle
	 * brackets and ${workspace_loc} are placeholder text that is not filled in here.
	 */
	public static Seq<Tuple2<String, String>> getDatabaseURLTemplates() {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(new Tuple2<>("db_type_" + DBType.H2.name().toLowerCase(), "jdbc:h2:file:${workspace_loc}/bl;IGNORECASE=true"));
		result.add(new Tuple2<>("db_type_" + DBType.HSQL.name().toLowerCase(), "jdbc:hsqldb:file:${workspace_loc}/bl.hsql"));
		result.add(new Tuple2<>("db_type_" + DBType.MARIADB.name().toLowerCase(), "jdbc:mariadb://<hostname>:3306/<dbname>"));
		result.add(new Tuple2<>("db_type_" + DBType.MYSQL.name().toLowerCase(), "jdbc:mysql://<hostname>:3306/<dbname>"));
		result.add(new Tuple2<>("db_type_" + DBType.MSSQL.name().toLowerCase(), "jdbc:sqlserver://<server_name>:1433;databaseName=<db_name>;encrypt=true;trustServerCertificate=true;"));
		result.add(new Tuple2<>("db_type_" + DBType.PSQL.name().toLowerCase(), "jdbc:postgresql://<hostname>:5432/<db_name>"));
		result.add(new Tuple2<>("db_type_" + DBType.ORACLE.name().toLowerCase(), "jdbc:oracle:thin:@<server>:1521:<db_name>"));
		return Scala.toSeq(result);
	}
	
	/**
	 * Pages the user may switch between: the personal page always, the installation page for
	 * admins, then one entry per manageable tenant sorted by name. Keys are the Type name or the
	 * tenant id as a string, the same values loadPreferences writes to "settingsPage".
	 */
	public static Seq<Tuple2<String, String>> getSelectablePreferencePages(final User forUser, final Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(new Tuple2<>(Type.PERSONAL_SETTING.name(), messages.at("preferences.forMePersonally")));
		if (forUser.isAdmin()) {
			result.add(new Tuple2<>(Type.ADMIN_SETTING.name(), messages.at("adminsettings.forEntireInstallation")));
		}
		// The list returned by getManageableTenants is sorted by name before the tenant entries
		// are added.
		List<Tenant> sortedManagedTenants = forUser.getManageableTenants();
		sortedManagedTenants.sort(Comparator.comparing(Tenant::getName));
		for (final Tenant tenant : sortedManagedTenants) {
			result.add(new Tuple2<>(tenant.getId().toString(), messages.at("tenantsettings.forTenant", tenant.getName())));
		}
		return Scala.toSeq(result);
	}
	
	public static List<DatabasePreferenceConstant> getTransferSendReportPreferences(final Type forType) {
		// Send-report options for transfers, all four taken from the transfer GUI constants.
		if (!transferSendReportPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferSendReportPreferencesForType = Arrays.asList(
					de.businesslogics.banking.transfer.gui.PreferenceConstants.SEND_REPORT_WITH_TICKET,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.SEND_REPORT_WITH_PTK,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.SEND_REPORT_WITH_DETAILS,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.SEND_REPORT_DETAILS_WITH_PAGE_BREAK
				);
			transferSendReportPreferences.put(forType, filterPreferences(transferSendReportPreferencesForType, forType));
		}
		
		return transferSendReportPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getTransferCleanupPreferences(final Type forType) {
		// Single on/off switch for automatic transfer cleanup, labeled through getLabelOverride.
		if (!transferCleanupPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupPreferencesForType = List.of(de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_UP
				);
			transferCleanupPreferences.put(forType, filterPreferences(transferCleanupPreferencesForType, forType));
		}
		
		return transferCleanupPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getTransferCleanupSentPreferences(final Type forType) {
		// Each cleanup group here and below holds a switch, an age and a unit, in that order.
		// getLabelOverride relabels the age and unit rows, and showPreferenceForUser hides all
		// three from users who are not super admins.
		if (!transferCleanupSentPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupSentPreferencesForType = Arrays.asList(
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_FILES,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_AGE,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_UNIT
				);
			transferCleanupSentPreferences.put(forType, filterPreferences(transferCleanupSentPreferencesForType, forType));
		}
		
		return transferCleanupSentPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getTransferCleanupFetchedPreferences(final Type forType) {
		// Cleanup of fetched files: switch, age, unit.
		if (!transferCleanupFetchedPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupFetchedPreferencesForType = Arrays.asList(
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_FILES,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_AGE,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_UNIT
				);
			transferCleanupFetchedPreferences.put(forType, filterPreferences(transferCleanupFetchedPreferencesForType, forType));
		}
		
		return transferCleanupFetchedPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getTransferCleanupNotificationsPreferences(final Type forType) {
		// Cleanup of notification files: switch, age, unit.
		if (!transferCleanupNotificationsPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupNotificationsPreferencesForType = Arrays.asList(
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_FILES,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_AGE,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_UNIT
				);
					
			transferCleanupNotificationsPreferences.put(forType, filterPreferences(transferCleanupNotificationsPreferencesForType, forType));
		}
		
		return transferCleanupNotificationsPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getTransferCleanupProtocolPreferences(final Type forType) {
		// Cleanup of protocols: switch, age, unit.
		if (!transferCleanupProtocolPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupProtocolPreferencesForType = Arrays.asList(
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_AGE,
					de.businesslogics.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_UNIT
				);
					
			transferCleanupProtocolPreferences.put(forType, filterPreferences(transferCleanupProtocolPreferencesForType, forType));
		}
		
		return transferCleanupProtocolPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getDesPreferences(final Type forType) {
		// EDS display and signing options. update skips these when the user lacks VEU permission.
		if (!desPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desPreferencesForType = Arrays.asList(
					DS_OVERVIEW_ON_STARTUP,
					DS_DISPLAY_DETAILS,
					DS_QUICK_SIGN,
					DS_PRINT_DETAILS_WITH_PAGE_BREAK
				);
			desPreferences.put(forType, filterPreferences(desPreferencesForType, forType));
		}
		
		return desPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getDesCleanupPreferences(final Type forType) {
		// Single switch for automatic EDS cleanup. Unlike the signed and rejected groups, it is
		// not in showPreferenceForUser's super-admin list.
		if (!desCleanupPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desCleanupPreferencesForType = List.of(PreferenceConstants.DS_CLEAN_UP);
			desCleanupPreferences.put(forType, filterPreferences(desCleanupPreferencesForType, forType));
		}
		
		return desCleanupPreferences.get(forType);
	}
	
	
	public static List<DatabasePreferenceConstant> getDesCleanupSignedPreferences(final Type forType) {
		// Cleanup of signed EDS data: switch, age, unit.
		if (!desCleanupSignedPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desCleanupPreferencesForType = Arrays.asList(
					DS_CLEAN_SIGNED,
					DS_CLEAN_SIGNED_AGE,
					DS_CLEAN_SIGNED_UNIT
					);
			desCleanupSignedPreferences.put(forType, filterPreferences(desCleanupPreferencesForType, forType));
		}
		
		return desCleanupSignedPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getDesCleanupRejectedPreferences(final Type forType) {
		// Cleanup of rejected EDS data: switch, age, unit.
		if (!desCleanupRejectedPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desCleanupPreferencesForType = Arrays.asList(
					DS_CLEAN_REJECTED,
					DS_CLEAN_REJECTED_AGE,
					DS_CLEAN_REJECTED_UNIT
					);
			desCleanupRejectedPreferences.put(forType, filterPreferences(desCleanupPreferencesForType, forType));
		}
		
		return desCleanupRejectedPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getPaymentPreferences(final Type forType) {
		// Two entries depend on branding switches and become null placeholders when the branding
		// does not allow the change. ALLOW_INVALID_BANK_CONNECTION is also shown or hidden by the
		// branding in showPreferenceForUser.
		if (!paymentPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> paymentPreferencesForType = Arrays.asList(
					de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION,
					de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_UNKNOWN_ACCOUNTS,
					de.businesslogics.banking.payments.core.PreferenceConstants.PERIODIC_PREFIX_IN_WORKING_DAYS,
					de.businesslogics.banking.payments.core.PreferenceConstants.CHECK_LIMIT,
					de.businesslogics.banking.payments.core.PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING,
					de.businesslogics.banking.payments.core.PreferenceConstants.ANOTHER_PAYMENT_DIALOG,
					de.businesslogics.banking.payments.core.PreferenceConstants.SEND_PAYMENTS_SEPARATELY,
					// Only show if the branding allows changing it
					Branding.getBranding().allowChangeOriginatorRecording() ? de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING : null,
					Branding.getBranding().allowChangeInitializationOfAccAndOrig() ? de.businesslogics.banking.payments.core.PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG : null,
					de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_RECIPIENT_RECORDING,
					de.businesslogics.banking.payments.core.PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP,
					de.businesslogics.banking.payments.core.PreferenceConstants.OVERWRITE_RECIPIENT_DATA
				);
			paymentPreferences.put(forType, filterPreferences(paymentPreferencesForType, forType));
		}
		
		return paymentPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getPaymentPrintPreferences(final Type forType) {
		// Print options for payments; neither entry is conditional.
		if (!paymentPrintPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> paymentPrintPreferencesForType = Arrays.asList(
					de.businesslogics.banking.payments.core.PreferenceConstants.NEW_PAGE_ON_PRINT,
					de.businesslogics.banking.payments.core.PreferenceConstants.GROUP_PAYMENTS_IN_OVERVIEW
				);
			paymentPrintPreferences.put(forType, filterPreferences(paymentPrintPreferencesForType, forType));
		}
		
		return paymentPrintPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getPaymentDisplayPreferences(final Type forType) {
		// Display options for payment lists; none is conditional.
		if (!paymentDisplayPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> paymentDisplayPreferencesForType = Arrays.asList(
					de.businesslogics.banking.payments.core.PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION,
					de.businesslogics.banking.payments.core.PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS,
					de.businesslogics.banking.payments.core.PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER,
					de.businesslogics.banking.payments.core.PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN
				);
			paymentDisplayPreferences.put(forType, filterPreferences(paymentDisplayPreferencesForType, forType));
		}
		
		return paymentDisplayPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getSepaPaymentPreferences(final Type forType, final User user) {
		
		// We need to check if the current user is allowed to see payment categories or payment types before showing the preference to set a default value for that
		boolean allowCategories = Branding.getBranding().allowSepaPaymentCategories(user);
		// Both flags are read on every call, before the cache lookup, because they decide the
		// list's content.
		boolean allowTypes = Branding.getBranding().allowSepaPaymentTypes(user);
		// The cache key spans the type and both flags. For example, "PERSONAL_SETTING|true|false"
		// is the key for a user who may see categories but not types, so users with different
		// permissions get different lists.
		String key = forType + "|" + allowCategories + "|" + allowTypes;
		if (!sepaPaymentPreferences.containsKey(key)) {
			List<DatabasePreferenceConstant> sepaPaymentPreferencesForType = Arrays.asList(
					allowCategories ? DISPLAY_PAYMENT_CATEGORIES : null,
					allowTypes ? DISPLAY_PAYMENT_TYPES : null,
					DISPLAY_DIALOG_TO_DETERMINE_IBAN,
					DISPLAY_PAYMENT_AS_SINGLE_BOOKING,
					EXTENDED_FILE_CHECK,
					SCL_CHECK,
					ALLOW_INVALID_CREDITOR_ID,
					ALLOW_FOREIGN_CURRENCIES,
					ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES,
					ALLOW_BOM,
					ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS,
					ALLOW_CH_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS,
					ALLOW_CH_TRANSFER_WITHOUT_RECIPIENT_ADDRESS,
					SAVE_ACCOUNT_CURRENCY
					
				);
			// The list still goes through the same type filter as every other category.
			sepaPaymentPreferences.put(key, filterPreferences(sepaPaymentPreferencesForType, forType));
		}
		
		return sepaPaymentPreferences.get(key);
	}
	
	public static List<DatabasePreferenceConstant> getCmPreferences(final Type forType) {
		// General CM options. TOLERANCE_DTI_MT940_MATCHING gets a minimum of 0 from
		// getLimitsForNumericPreference.
		if (!cmPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmPreferencesForType = Arrays.asList(
					CmPreferenceConstants.DELETE_OLD_ADVICES,
					CmPreferenceConstants.SPLIT_MT940_PURPOSE_INTO_SEPA_TAGS,
					CmPreferenceConstants.EXPORT_SINGLE_BOOKINGS,
					CmPreferenceConstants.MERGE_SHEETS_IN_STATEMENT_CONVERSION,
					CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS,
					CmPreferenceConstants.DTI_MT940_MATCHING_WITH_AMOUNT,
					CmPreferenceConstants.TOLERANCE_DTI_MT940_MATCHING,
					CmPreferenceConstants.HISTORY_TIME_RANGE,
					CmPreferenceConstants.AUTOMATIC_EXPORT_LANGUAGE,
					CmPreferenceConstants.ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS
				);
			cmPreferences.put(forType, filterPreferences(cmPreferencesForType, forType));
		}
		
		return cmPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getCmDisplayPreferences(final Type forType) {
		// CM display options. DISPLAY_ONLY_SINGLE_BOOKINGS gets its label from getLabelOverride.
		if (!cmDisplayPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmDisplayPreferencesForType = Arrays.asList(
					CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS,
					CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS,
					CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO, 
					CmPreferenceConstants.DISPLAY_ONLY_SINGLE_BOOKINGS, 
					CmPreferenceConstants.HIDE_AUTOMATIC_EXPORTS,
					CmPreferenceConstants.DISPLAY_FULL_PURPOSE,
					CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE
				);
			cmDisplayPreferences.put(forType, filterPreferences(cmDisplayPreferencesForType, forType));
		}
		
		return cmDisplayPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getCmPrintPreferences(final Type forType) {
		// CM print options, fifteen entries, none of them conditional.
		if (!cmPrintPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmPrintPreferencesForType = Arrays.asList(
					CmPreferenceConstants.PRINT_ALTERNATING_BACKGROUND,
					CmPreferenceConstants.INSERT_SEPARATOR_BETWEEN_STATEMENTS,
					CmPreferenceConstants.PRINT_ACCOUNT_OVERVIEW_GROUPING,
					CmPreferenceConstants.PRINT_BOOKING_SORTING,
					CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK,
					CmPreferenceConstants.NEW_PAGE_ON_PRINT,
					CmPreferenceConstants.PRINT_ONE_BOOKING_PER_PAGE,
					CmPreferenceConstants.PRINT_ALL_BOOKING_DETAILS,
					CmPreferenceConstants.PRINT_SINGLE_BOOKINGS,
					CmPreferenceConstants.REPEAT_STATEMENT_INFORMATIONS,
					CmPreferenceConstants.PRINT_TOTAL_AMOUNT_PER_STATEMENT,
					CmPreferenceConstants.PRINT_TOTAL_AMOUNT,
					CmPreferenceConstants.PRINT_ADDITIONAL_STATEMENT_INFO,
					CmPreferenceConstants.PRINT_PAGE_INFORMATIONS,
					CmPreferenceConstants.PRINT_ACCOUNT_OWNER
				);
			cmPrintPreferences.put(forType, filterPreferences(cmPrintPreferencesForType, forType));
		}
		
		return cmPrintPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getCmCleanupPreferences(final Type forType) {
		// Single switch for automatic CM cleanup. getLabelOverride relabels it, and
		// showPreferenceForUser limits it to super admins.
		if (!cmCleanupPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupPreferencesForType = List.of(CmPreferenceConstants.CLEAN_AUTOMATIC);
			cmCleanupPreferences.put(forType, filterPreferences(cmCleanupPreferencesForType, forType));
		}
		
		return cmCleanupPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getCmCleanupStatementsPreferences(final Type forType) {
		// Cleanup of CM statements: switch, age, unit.
		if (!cmCleanupStatementsPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupStatementsPreferencesForType = Arrays.asList(
					CmPreferenceConstants.CLEAN_STATEMENTS,
					CmPreferenceConstants.CLEAN_STATEMENTS_AGE,
					CmPreferenceConstants.CLEAN_STATEMENTS_UNIT
				);
			cmCleanupStatementsPreferences.put(forType, filterPreferences(cmCleanupStatementsPreferencesForType, forType));
		}
		
		return cmCleanupStatementsPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmCleanupAdvicesPreferences(final Type forType) {
		// Cleanup of CM advices: switch, age, unit.
		if (!cmCleanupAdvicesPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupAdvicesPreferencesForType = Arrays.asList(
					CmPreferenceConstants.CLEAN_ADVICES,
					CmPreferenceConstants.CLEAN_ADVICES_AGE,
					CmPreferenceConstants.CLEAN_ADVICES_UNIT
				);
			cmCleanupAdvicesPreferences.put(forType, filterPreferences(cmCleanupAdvicesPreferencesForType, forType));
		}
		
		return cmCleanupAdvicesPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getCmCleanupDtiPreferences(final Type forType) {
		// Cleanup of CM DTI files: switch, age, unit.
		if (!cmCleanupDtiPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupDtiPreferencesForType = Arrays.asList(
					CmPreferenceConstants.CLEAN_DTI_FILES,
					CmPreferenceConstants.CLEAN_DTI_FILES_AGE,
					CmPreferenceConstants.CLEAN_DTI_FILES_UNIT
				);
			cmCleanupDtiPreferences.put(forType, filterPreferences(cmCleanupDtiPreferencesForType, forType));
		}
		
		return cmCleanupDtiPreferences.get(forType);
	}
	
	public static List<DatabasePreferenceConstant> getCmCleanupExportedFilesPreferences(final Type forType) {
		// Cleanup of CM exported files: switch, age, unit.
		if (!cmCleanupExportedFilesPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupExportedFilesPreferencesForType = Arrays.asList(
					CmPreferenceConstants.CLEAN_EXPORTED_FILES,
					CmPreferenceConstants.CLEAN_EXPORTED_FILES_AGE,
					CmPreferenceConstants.CLEAN_EXPORTED_FILES_UNIT
				);
			cmCleanupExportedFilesPreferences.put(forType, filterPreferences(cmCleanupExportedFilesPreferencesForType, forType));
		}
		
		return cmCleanupExportedFilesPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getAwzelPreferences(final Type forType) {
		// AWV reporting options. The "prompt" option of REPORT_WITHOUT_CONVERSION is always hidden
		// by hideSelectableOption.
		if (!awzelPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> awzelPreferencesForType = Arrays.asList(
					de.businesslogics.banking.awzel.PreferenceConstants.COLLECT_FROM_STATEMENTS,
					de.businesslogics.banking.awzel.PreferenceConstants.COLLECT_FROM_PAYMENTS,
					de.businesslogics.banking.awzel.PreferenceConstants.REPORT_WITHOUT_CONVERSION,
					de.businesslogics.banking.awzel.PreferenceConstants.EXPORT_FORMAT
				);
			awzelPreferences.put(forType, filterPreferences(awzelPreferencesForType, forType));
		}
		
		return awzelPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getUpdatePreferences(final Type forType) {
		// Update information setting, grouped under ApplicationId.UPDATE by getAllPreferences.
		if (!updatePreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> updatePreferencesForType = List.of(
					de.businesslogics.banking.update.PreferenceConstants.UPDATE_INFORMATION
				);
			updatePreferences.put(forType, filterPreferences(updatePreferencesForType, forType));
		}
		
		return updatePreferences.get(forType);
	}

	/**
	 * Creates the dynamic, password and reset forms and binds them from requests.
	 */
	private final FormFactory formFactory;
	
	/**
	 * Picks the request's preferred language for messages and views.
	 */
	private final MessagesApi messagesApi;
	
	/**
	 * Executor for the async actions. Play's ClassLoaderExecutionContext runs the tasks with the
	 * application's class loader.
	 */
	private final ClassLoaderExecutionContext executionContext;
	
	/**
	 * Passed only to PreferenceChangedHandler when a saved or reset preference reports a change.
	 */
	private final WSClient wsClient;
	
	/**
	 * Play's injector supplies all four collaborators; the controller keeps no other per-instance
	 * state.
	 */
	@Inject
	public Preferences(final FormFactory formFactory, 
			final MessagesApi messagesApi, 
			final WSClient wsClient,
			final ClassLoaderExecutionContext executionContext) {
		
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
		this.wsClient = wsClient;

	}
	
	/**
	 * Each of these four actions opens the personal page on its tab; the data loaded is the same
	 * as for showPreferences.
	 */
	public Result showPreferencesTransferTab(final Http.Request request) {
		return show(request, PERSONAL_SETTING, null, Tab.TRANSFER);
	}
	
	public Result showPreferencesCmTab(final Http.Request request) {
		return show(request, PERSONAL_SETTING, null, Tab.CM);
	}
	
	public Result showPreferencesEdsTab(final Http.Request request) {
		return show(request, PERSONAL_SETTING, null, Tab.EDS);
	}
	
	public Result showPreferencesPaymentTab(final Http.Request request) {
		return show(request, PERSONAL_SETTING, null, Tab.PAYMENTS);
	}
	
	/**
	 * Shows up the user preferences page.
	 * 
	 * @param request The HTTP request
	 * @return A 'user preferences' page
	 */
	public Result showPreferences(final Http.Request request) {
		return show(request, PERSONAL_SETTING, null);
	}
	
	/**
	 * Shows up the administration or tenant preferences page (if the current user may see it).
	 * 
	 * @param request The HTTP request
	 */
	public Result showAdminPreferences(final Http.Request request, Integer tenantId) {
		
		// A null tenant id means the installation page, open to admins only. A tenant id means
		// that tenant's page, open to admins and to tenant admins who manage it. Failing either
		// check redirects to the start page with an error flash.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		
		// A null tenant id is the only sign of the installation page; every non-null id is treated
		// as a tenant page.
		boolean isAdminSettings = tenantId == null;
		if (isAdminSettings && !user.isAdmin()) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		// managesTenant returns true for any admin, so for admins this test depends only on
		// isAdminOrTenantAdmin.
		if (!isAdminSettings && (!user.isAdminOrTenantAdmin() || !managesTenant(user, tenantId))) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		
		return show(request, isAdminSettings ? ADMIN_SETTING : TENANT_SETTING, tenantId);
	}
	
	/**
	 * Defaults to the GENERAL tab; the tab only matters for personal pages.
	 */
	private Result show(final Http.Request request, final Type preferenceType, final Integer tenantId) {
		return show(request, preferenceType, tenantId, Tab.GENERAL);
	}

	/**
	 * Compares ids as strings. A null tenantId becomes "null" and matches no tenant, so only an
	 * admin passes with it.
	 */
	private static boolean managesTenant(final User user, final Integer tenantId) {
		return user.isAdmin() || user.getManageableTenants().stream()
				.anyMatch(t -> t.getId() != null && t.getId().toString().equals(String.valueOf(tenantId)));
	}

	/**
	 * Loads the stored values into a map keyed by form id and adds database and license details
	 * for admins. It renders the admin view for ADMIN and TENANT, or the personal view with an
	 * empty password form and the user's WebAuthn data. Flash entries written by
	 * loadDatabaseSettings go out with this response.
	 */
	private Result show(final Http.Request request, final Type preferenceType, final Integer tenantId, final Tab tab) {
		
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		
		Map<String,Object> formDataMap = new HashMap<>();
		
		// Tenant pages read through stores bound to the tenant, and loadPreferences needs that
		// tenant for the "settingsPage" value.
		loadPreferences(formDataMap, user, tenantId == null ? null : Tenant.findById(tenantId), preferenceType);
		
		// Read database settings
		Map<String,String> flashMap = new HashMap<>();
		loadDatabaseSettings(request, formDataMap, user, flashMap);
		
		// fill turns the map into the form's values, so only preferences with a stored value
		// appear filled.
		DynamicForm form = formFactory.form().fill(formDataMap);
		
		// ADMIN and TENANT share the admin view; the tenant id passed to it is null for the
		// installation page.
		if (ADMIN_SETTING == preferenceType) {
			return ok(views.html.settings.adminsettings.render(form, user, null, false, request, messagesApi.preferred(request))).flashing(flashMap);
		} else if (TENANT_SETTING == preferenceType) {
			return ok(views.html.settings.adminsettings.render(form, user, tenantId, false, request, messagesApi.preferred(request))).flashing(flashMap);
		} else {
			// Fresh, empty password form, since this request changes no password.
			Form<ChangePasswordForm> passwordForm = formFactory.form(ChangePasswordForm.class);
			return ok(views.html.settings.preferences.render(form, passwordForm, user, false, tab, WebAuthnData.build(user), request, messagesApi.preferred(request))).flashing(flashMap);
		}
		
	}
	

	
	/**
	 * Shows the personal preferences which differ from their default values
	 * @param request The HTTP request
	 */
	public Result loadDefaultPreferences(final Http.Request request) {
		// Personal variant; users need no extra role to reset their own preferences.
		return loadDefaults(request, PERSONAL_SETTING, null);
	}
	
	/**
	 * Shows the admin or tenant preferences which differ from their default values
	 */
	public Result loadDefaultAdminPreferences(final Http.Request request, Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		// Same access rules as showAdminPreferences: installation settings for admins, and tenant
		// settings for admins and for tenant admins who manage that tenant.
		Type type = tenantId == null ? ADMIN_SETTING : TENANT_SETTING;
		if ((type == ADMIN_SETTING && !user.isAdmin()) || (type == TENANT_SETTING && (!user.isAdminOrTenantAdmin() || !managesTenant(user, tenantId)))) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		return loadDefaults(request, type, tenantId);
	}
	
	/**
	 * Lists, per category, the visible preferences whose value differs from the default, then
	 * drops categories the user may not change on a personal page. With nothing to list, it
	 * redirects back to the page of that type with an info flash. Otherwise it renders the reset
	 * page, whose form carries type and tenant id to storeDefaultPreferences.
	 */
	private Result loadDefaults(final Http.Request request, final Type preferenceType, final Integer tenantId) {
		
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// A null tenant id, as on personal and installation pages, reads through stores without a
		// tenant.
		Tenant tenant = tenantId != null ? Tenant.findById(tenantId) : null;
		
		// Collect all modified preferences per category
		Map<Category, List<LoadDefaultPreferencesForm.PreferenceStatus>> modifiedPrefsPerCategory = new HashMap<>();
		// The grouping supplies each category's ApplicationId; loadDefaultsInternal fetches the
		// category's list itself through getPreferences.
		Map<ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> allPrefs = getAllPreferences(preferenceType, user);
		for (ApplicationId appId : allPrefs.keySet()) {
			final Map<Category, List<DatabasePreferenceConstant>> prefsForAppId = allPrefs.get(appId);
			for (Category category : prefsForAppId.keySet()) {
				loadDefaultsInternal(preferenceType, appId, category, tenant, user, modifiedPrefsPerCategory);
			}
		}
		
		// Filter out categories, which can't be changed by the operator
		Map<Category, List<LoadDefaultPreferencesForm.PreferenceStatus>> modifiedPrefsPerCategoryWithPermission = new HashMap<>();
		// On admin and tenant pages categoryCanBeChanged keeps everything, so this filter only
		// affects personal pages.
		for (Category category : modifiedPrefsPerCategory.keySet()) {
			if (categoryCanBeChanged(category, user, preferenceType)) {
				modifiedPrefsPerCategoryWithPermission.put(category, modifiedPrefsPerCategory.get(category));
			}
		}
		modifiedPrefsPerCategory = modifiedPrefsPerCategoryWithPermission;
		
		// Sort categories by order
		List<Category> categoriesSorted = modifiedPrefsPerCategory.keySet().stream()
				.sorted(Comparator.comparingInt(Enum::ordinal))
				.toList();
		
		// Show info if all preferences are already default
		
		if (modifiedPrefsPerCategory.isEmpty()) {
			// Sends the user back to the page the reset was started from: the installation page,
			// the personal page, or the tenant's page.
			Call redirectTo;
			if (preferenceType == ADMIN_SETTING) {
				redirectTo = routes.Preferences.showAdminPreferences(null);
			} else if (preferenceType == PERSONAL_SETTING) {
				redirectTo = routes.Preferences.showPreferences();
			} else {
				redirectTo = routes.Preferences.showAdminPreferences(tenantId);
			}
			return redirect(redirectTo).flashing("info", messages.at("preferences.loadDefaults.alreadyDefault"));
		}
		
		// Only the scope travels in this form; the choice of preferences is posted back from the
		// rendered page.
		LoadDefaultPreferencesForm formValues = new LoadDefaultPreferencesForm();
		formValues.tenantId = tenantId;
		formValues.type = preferenceType;
		Form<LoadDefaultPreferencesForm> form = formFactory.form(LoadDefaultPreferencesForm.class).fill(formValues);
		
		return ok(views.html.settings.loadDefaultPreferences.render(preferenceType, tenantId, categoriesSorted, modifiedPrefsPerCategory, form, request, messagesApi.preferred(request)));
	}

	/**
	 * Adds an entry to modifiedPrefsPerCategory for the category when at least one visible
	 * preference differs; nothing is added for an empty or unchanged category. Each entry records
	 * the constant, its current value and its default, which the reset page shows.
	 */
	private void loadDefaultsInternal(final Type preferenceType, 
			final ApplicationId applicationId,
			final Category category, 
			final Tenant tenant, 
			final User user, 
			final Map<Category, List<LoadDefaultPreferencesForm.PreferenceStatus>> modifiedPrefsPerCategory) {
		// Filter the preference by the current categories type and the users permissions 
		final List<DatabasePreferenceConstant> prefsInCategory = getPreferences(preferenceType, category, user).stream()
				.filter(p -> showPreferenceForUser(user, p))
				.toList();
		
		if (!prefsInCategory.isEmpty()) {
			// One store per category is enough, as all its preferences share the application id
			// passed in.
			DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant);
			List<PreferenceStatus> preferenceStatuses = new ArrayList<>();
			for (DatabasePreferenceConstant dbpc : prefsInCategory) {
				// Values are compared as strings, so a stored "false" against a default "false"
				// counts as unchanged whatever the data type.
				String currentValue = store.getString(dbpc);
				String defaultValue = dbpc.getDefaultValue();
				
				boolean currentDiffersFromDefault;
				
				// If for a tenant the value for a preference differs from the users personal settings, then we consider it "changed"
				if (preferenceType == TENANT_SETTING) {
					// A store without a tenant gives the value outside the tenant scope. When it
					// holds a value, the tenant setting counts as changed only when it differs
					// from that value, not from the default.
					DatabasePreferenceStore globalStore = new DatabasePreferenceStore(applicationId, user, null);
					String globalValue = globalStore.getString(dbpc);
					
					// Example: with default "true", a value outside the tenant of "false", and a
					// tenant value of "false", the setting is unchanged. A tenant value of "true"
					// counts as changed even though it equals the default.
					if (globalValue != null) {
						// Compare tenant and global (or personal) value
						currentDiffersFromDefault = !globalValue.equals(currentValue);
					} else {
						// Compare tenant and default value
						currentDiffersFromDefault = !defaultValue.equals(currentValue);	
					}
					
				} else {
					// The preference hasn't been set to the default value in this install
					currentDiffersFromDefault = !defaultValue.equals(currentValue);
				}
				
				// A null current value with a non-null default also counts as changed, since
				// equals returns false for null.
				if (currentDiffersFromDefault) {
					preferenceStatuses.add(new LoadDefaultPreferencesForm.PreferenceStatus(dbpc, currentValue, defaultValue));
				}
			}
			// Categories without differences get no entry, so an empty map later means everything
			// is at its default.
			if (!preferenceStatuses.isEmpty()) modifiedPrefsPerCategory.put(category, preferenceStatuses);
		}
	}
	
	/**
	 * Decides for personal pages whether the user holds the right that a category's area needs;
	 * admin and tenant pages allow every category. Transfer categories need sent-file or
	 * folder-file rights, EDS needs VEU, payments need payment recording, CM needs statement
	 * viewing, and AWV needs AWV recording. GENERAL_* categories are always allowed.
	 */
	private boolean categoryCanBeChanged(Category category, User user, Type preferenceType) {
		if (preferenceType.equals(Type.ADMIN_SETTING) || preferenceType.equals(Type.TENANT_SETTING)) {
			return true;
		} else {
			// Check transfer categories
			List<Category> transferCategories = Arrays.asList(Category.TRANSFER, Category.TRANSFER_SEND_REPORT, Category.TRANSFER_CLEANUP, Category.TRANSFER_CLEANUP_SENT, Category.TRANSFER_CLEANUP_FETCHED, Category.TRANSFER_CLEANUP_NOTIFICATIONS, Category.TRANSFER_CLEANUP_PROTOCOL);
			// Either right suffices: a user who may view sent files but not folder files still
			// gets the transfer categories.
			if (transferCategories.contains(category) && !PreferenceUtil.doAllowViewSentFiles(user) && !PreferenceUtil.doAllowFolderFiles(user)) {
				return false;
			}
			
			// Check ds categories
			List<Category> edsCategories = Arrays.asList(Category.EDS, Category.EDS_CLEANUP, Category.EDS_CLEANUP_SIGNED, Category.EDS_CLEANUP_REJECTED);
			if (edsCategories.contains(category) && !PreferenceUtil.doAllowVEU(user)) {
				return false;
			}
			
			// Check payment categories
			List<Category> paymentCategories = Arrays.asList(Category.PAYMENTS, Category.PAYMENTS_SEPA, Category.PAYMENTS_DISPLAY, Category.PAYMENTS_PRINT);
			if (paymentCategories.contains(category) && !PreferenceUtil.doAllowPaymentRecording(user)) {
				return false;
			}
			
			// Check cm categories
			List<Category> cmCategories = Arrays.asList(Category.CM, Category.CM_DISPLAY, Category.CM_PRINT, Category.CM_CLEANUP, Category.CM_CLEANUP_STATEMENTS, Category.CM_CLEANUP_ADVICES, Category.CM_CLEANUP_DTI, Category.CM_CLEANUP_EXPORTED_FILES);
			if (cmCategories.contains(category) && !PreferenceUtil.doAllowViewAccountStatements(user)) {
				return false;
			}
			
			// Check awv category
			if (Category.AWV.equals(category) && !PreferenceUtil.doAllowAWVRecording(user)) {
				return false;
			}
			
			return true;
		}
	}

	/**
	 * Counterpart of categoryCanBeChanged keyed by application, used when saving. EDS preferences
	 * stored under BANKING are screened separately in update.
	 */
	private boolean preferenceCanBeChanged(ApplicationId applicationId, User user, Type preferenceType) {
		if (preferenceType.equals(Type.ADMIN_SETTING) || preferenceType.equals(Type.TENANT_SETTING)) {
			return true;
		} else {
			// Check transfer preferences
			if (ApplicationId.TRANSFER.equals(applicationId)) {
				if (!PreferenceUtil.doAllowViewSentFiles(user) && !PreferenceUtil.doAllowFolderFiles(user)) {
					return false;
				}
			}
			
			// Check payment preferences
			if (ApplicationId.PAYMENTS.equals(applicationId) || ApplicationId.SEPA.equals(applicationId)) {
				if (!PreferenceUtil.doAllowPaymentRecording(user)) {
					return false;
				}
			}
			
			// Check CM preferences
			if (ApplicationId.CM.equals(applicationId)) {
				if (!PreferenceUtil.doAllowViewAccountStatements(user)) {
					return false;
				}
			}
			// Check AWZEL preferences
			if (ApplicationId.AWZEL.equals(applicationId)) {
				if (!PreferenceUtil.doAllowAWVRecording(user)) {
					return false;
				}
			}
			
			// Applications without a rule here, such as BANKING and UPDATE, are always writable on
			// personal pages.
			return true;
		}
	}
	
	/**
	 * Resets the preferences checked on the reset page. Type and tenant id come from the posted
	 * form, so the role checks are repeated here. Each selected, visible constant is reset through
	 * a store that reports changes to PreferenceChangedHandler. The number of values that actually
	 * changed decides between an info and a success flash.
	 */
	public Result storeDefaultPreferences(Http.Request request) {
		
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		Form<LoadDefaultPreferencesForm> form = formFactory.form(LoadDefaultPreferencesForm.class).bindFromRequest(request);
		Type type = form.get().type;
		// Personal settings are the user's own: a tenant id posted with them is not used.
		Integer tenantId = type == PERSONAL_SETTING ? null : form.get().tenantId;
		// For TENANT_SETTING with a tenant id, the user must manage that tenant; an admin passes
		// managesTenant for any id.
		if ((type == ADMIN_SETTING && !user.isAdmin()) || 
				(type == TENANT_SETTING && (!user.isAdminOrTenantAdmin() || (tenantId != null && !managesTenant(user, tenantId))))) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		
		Tenant tenant = null;
		String tenantName = "";
		if (tenantId != null) {
			tenant = Tenant.findById(tenantId);
			tenantName = tenant.getName();
		}
		
		// Counts only resets that changed a stored value, so selecting an entry already at its
		// default does not add to it.
		int nReset = 0;
		// Collect the names of the selected preferences
		Set<String> prefsToReset = form.get().selectedPreferences.keySet().stream()
				.filter(pref -> form.get().selectedPreferences.get(pref))
				.collect(Collectors.toSet());
		
		Map<ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> allPrefs = getAllPreferences(type, user);
		for (ApplicationId appId : allPrefs.keySet()) {
			for (Category category : allPrefs.get(appId).keySet()) {
				// The anonymous subclass forwards every change the store reports to
				// PreferenceChangedHandler, together with the request's messages and the WS
				// client.
				DatabasePreferenceStore store = new DatabasePreferenceStore(appId, user, tenant) {
					@Override
					protected void preferenceChanged(final DatabasePreferenceConstant key, final String oldValue, final String newValue) {
						PreferenceChangedHandler.Finder.reportChangedPreference(this.applicationId, key, this.user, this.tenant, oldValue, newValue, messages, wsClient);
					}
				};
				for (DatabasePreferenceConstant dbc : allPrefs.get(appId).get(category)) {
					// Selected names are compared with the toString of the constants, so the reset
					// page must post that string as the key. showPreferenceForUser stops the reset
					// of any constant the user could not see.
					if (showPreferenceForUser(user, dbc) && prefsToReset.contains(dbc.toString())) {
						boolean changed = store.resetPreference(dbc);
						if (changed) nReset++;
					}
				}
			}
		}
		
		// "info" when nothing changed and "success" otherwise; the target page follows the type.
		String flashType = nReset == 0 ? "info" : "success";
		if (type == PERSONAL_SETTING) {
			String flashMessage = messages.at("preferences.loadDefaults.resetPreferences", nReset);
			return redirect(routes.Preferences.showPreferences()).flashing(flashType, flashMessage);
		} else if (type == TENANT_SETTING) {
			String flashMessage = messages.at("preferences.loadDefaults.resetTenantSettings", nReset, tenantName);
			return redirect(routes.Preferences.showAdminPreferences(tenantId)).flashing(flashType, flashMessage);
		} else {
			String flashMessage = messages.at("preferences.loadDefaults.resetAdminSettings", nReset);
			return redirect(routes.Preferences.showAdminPreferences(null)).flashing(flashType, flashMessage);
		}
	}

	/**
	 * Updates the personal preferences
	 * @param request The HTTP request
	 */
	public CompletionStage<Result> updatePreferences(final Http.Request request) {
		// Personal variant; no role check beyond authentication.
		return update(request, PERSONAL_SETTING, null);
	}
	
	/**
	 * Same role rules as showAdminPreferences. The refusal is wrapped in a future to match the
	 * asynchronous return type.
	 */
	public CompletionStage<Result> updateAdminPreferences(final Http.Request request, Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		Type type = tenantId == null ? ADMIN_SETTING : TENANT_SETTING;
		if ((type == ADMIN_SETTING && !user.isAdmin()) || (type == TENANT_SETTING && (!user.isAdminOrTenantAdmin() || !managesTenant(user, tenantId)))) {
			return CompletableFuture.supplyAsync(() -> redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission")));
		}
		return update(request, type, tenantId);
	}
	
	/**
	 * Binds the form on the request thread, then in the async task compares each visible
	 * preference's posted value with its stored one, collecting [old, new] pairs per application.
	 * Parse failures and a too long session timeout become form errors, and any error re-renders
	 * the page with nothing saved. Without errors, all changes are written in one transaction and
	 * logged, and the user is redirected.
	 */
	private CompletionStage<Result> update(final Http.Request request, final Type preferenceType, final Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		DynamicForm form = formFactory.form().bindFromRequest(request);
		
		Messages messages = messagesApi.preferred(request);
		
		return CompletableFuture.supplyAsync(() -> {
			
			// Maps ApplicationId to constant to a two-element array: index 0 holds the stored
			// value and index 1 the new value, both as strings.
			Map<ApplicationId, Map<DatabasePreferenceConstant, String[]>> modifiedPreferences = new HashMap<>();
			
			// Reassigned whenever an error is added, since Play's withError returns a new form
			// instead of changing this one.
			Form<DynamicForm.Dynamic> preferencesForm = form;
			// Found inside the task; a null id gives stores without a tenant.
			Tenant tenant = tenantId == null ? null : Tenant.findById(tenantId);
			
			// Find modified preferences (and handle invalid form values)
			for (ApplicationId applicationId : getAllPreferences(preferenceType, user).keySet()) {
				
				// This store only reads the old values; writing later uses a new store carrying
				// the change hook.
				DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant);
	
				// Walks every category of the application, so a constant is read once per list it
				// appears in.
				for (List<DatabasePreferenceConstant> prefsInCategory : getAllPreferences(preferenceType, user).get(applicationId).values()) {
					for (DatabasePreferenceConstant pref : prefsInCategory) {
						// Invisible preferences are neither read nor written, so their stored
						// values stay as they are even though the form has no field for them.
						if (showPreferenceForUser(user, pref)) {
							// A missing field yields null here, which each branch below treats as
							// false, zero or no value.
							String formField = preferencesForm.rawData().get(Preferences.getFormId(applicationId, pref));
							boolean modified;
							String oldValue;
							String newValue;
							try {
								if (pref.getType() == DataType.BOOLEAN) {
									// Boolean.parseBoolean returns false for null and for anything
									// but "true" in any letter case, so an unchecked box, which
									// posts nothing, saves false.
									boolean b = Boolean.parseBoolean(formField);
									oldValue = String.valueOf(store.getBoolean(pref));
									newValue = String.valueOf(b);
									modified = b != store.getBoolean(pref);
								} else if (pref.getType() == DataType.INTEGER) {
									// An empty or missing field saves 0; a non-number such as
									// "12a" throws and becomes a field error.
									int i = formField == null || formField.isEmpty() ? 0 : Integer.parseInt(formField);  
									oldValue = String.valueOf(store.getInt(pref));
									newValue = String.valueOf(i);
									modified = i != store.getInt(pref);
								} else if (pref.getType() == DataType.LONG) {
									long l = formField == null || formField.isEmpty() ? 0 : Long.parseLong(formField);
									oldValue = String.valueOf(store.getLong(pref));
									newValue = String.valueOf(l);
									modified = l != store.getLong(pref);
								} else if (pref.getType() == DataType.DOUBLE || pref.getType() == DataType.FLOAT) {
									// A missing field counts as zero; otherwise
									// PaymentUtils.parseAmount parses the text with the request's
									// locale.
									BigDecimal d = formField == null ? BigDecimal.ZERO : PaymentUtils.parseAmount(formField, messages.lang().locale());  
									if (pref.getType() == DataType.DOUBLE) {
										oldValue = String.valueOf(store.getDouble(pref));
										newValue = String.valueOf(d.doubleValue());
										modified = d.doubleValue() != store.getDouble(pref);
									} else {
										oldValue = String.valueOf(store.getFloat(pref));
										newValue = String.valueOf(d.floatValue());
										modified = d.floatValue() != store.getFloat(pref);
									}
								} else if (pref.getType() == DataType.BOOLEAN_GROUP) {
									// A group posts one value per checked box under the same name,
									// while rawData keeps only one value per key, so the values
									// are read from the raw form body.
									String[] uploaded = request.body().asFormUrlEncoded().get(Preferences.getFormId(applicationId, pref));
									int newInt = 0;
									if (uploaded != null) {
										for (String s: uploaded) {
											// Values are OR-ed bit flags: checked boxes posting
											// "1", "2" and "8" give 11.
											newInt |= Integer.parseInt(s);
										}
									}
									oldValue = String.valueOf(store.getInt(pref));
									newValue = String.valueOf(newInt);
									modified = newInt != store.getInt(pref);
								} else {
									// An empty text field clears the value: newValue is null, and
									// it counts as modified only when something was stored.
									if (formField == null || formField.isEmpty()) {
										oldValue = store.getString(pref);
										newValue = null;
										modified = store.getString(pref) != null;
									} else {
										oldValue = store.getString(pref);
										newValue = formField;	
										modified = !formField.equals(store.getString(pref));
									}
								}
							} catch (Exception e) {
								// The error sits on the field's own form id. continue skips
								// recording, so one bad field does not stop the checks of the
								// rest.
								BLLoggerPlay.warning("Failed to read parameter " + Preferences.getFormId(applicationId, pref) + " from preferences form!", e);
								preferencesForm = preferencesForm.withError(Preferences.getFormId(applicationId, pref), messages.at("error.invalid"));
								continue;
							}
							
							if (modified) {
								// Creates the per-application map only when the first change for
								// that application turns up.
								Map<DatabasePreferenceConstant, String[]> prefs = modifiedPreferences.computeIfAbsent(applicationId, k -> new HashMap<>());
								prefs.put(pref, new String[]{oldValue, newValue});
							}
						}
					}
				}
			}
			
			// check for valid timeout
			if (modifiedPreferences.containsKey(ApplicationId.BANKING)) {
				Map<DatabasePreferenceConstant, String[]> map = modifiedPreferences.get(ApplicationId.BANKING);
				if (map.containsKey(PreferenceConstants.SESSION_TIMEOUT)) {
					long newValue = Long.valueOf(map.get(PreferenceConstants.SESSION_TIMEOUT)[1]);
					long compare = Setup.SESSION_TIMEOUT / 1000 / 60;
					if (newValue > compare) {
						preferencesForm = preferencesForm.withError("banking_sessionTimeout", messages.at("preferences.sessionTimeout.toolarge", compare));
					}
				}
			}
			
			// Any error, even one on a single field, re-renders the page with the bound form, and
			// no preference is saved.
			if (preferencesForm.hasErrors()) {
				if (ADMIN_SETTING == preferenceType) {
					return ok(adminsettings.render(preferencesForm, user, null, false, request, messages));
				} else if (TENANT_SETTING == preferenceType) {
					return ok(adminsettings.render(preferencesForm, user, tenantId, false, request, messages));
				} else {
					// The password form is bound from the same request so the page keeps its
					// state.
					Form<ChangePasswordForm> changePasswordForm = formFactory.form(ChangePasswordForm.class).bindFromRequest(request);
					return ok(preferences.render(preferencesForm, changePasswordForm, user, false, Tab.GENERAL, WebAuthnData.build(user), request, messages));
				}
			} else {
				Map<String,String> flashMap = new HashMap<>();
				// All writes of this request share one transaction; an exception before the commit
				// leaves them uncommitted, and no redirect is returned.
				try (Transaction t = DB.beginTransaction()) {
				
					int counter = 0;
					
					for (ApplicationId applicationId : modifiedPreferences.keySet()) {
						// Applications the user may not change on a personal page are skipped
						// whole; on admin and tenant pages everything passes.
						if (preferenceCanBeChanged(applicationId, user, preferenceType)) {
							DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant) {
								@Override
								protected void preferenceChanged(final DatabasePreferenceConstant key, final String oldValue, final String newValue) {
									PreferenceChangedHandler.Finder.reportChangedPreference(this.applicationId, key, this.user, this.tenant, oldValue, newValue, messages, wsClient);
								}
							};
							
							Map<DatabasePreferenceConstant, String[]> prefs = modifiedPreferences.get(applicationId);
							
							// EDS preferences are skipped for a user without VEU permission on
							// every page type, since this check does not look at preferenceType.
							boolean edsNotAllowed = !PreferenceUtil.doAllowVEU(user);
							List<DatabasePreferenceConstant> edsPrefs = getDesPreferences(preferenceType);
							
							for (DatabasePreferenceConstant pref : prefs.keySet()) {
								
								// Constants missing from this type's EDS list pass whatever
								// edsNotAllowed says.
								if (edsNotAllowed && edsPrefs.contains(pref)) {
									continue;
								}
								
								String newValue = prefs.get(pref)[1];
									
								// The store's preferenceChanged hook, overridden above, forwards
								// any change it signals to PreferenceChangedHandler.
								store.setValue(pref, newValue);
									
								counter++;
								
							}
						}
					}
					
					// The commit happens before any logging, so the log lines describe values
					// already stored.
					t.commit();
					
					// The admin log gets the total first, then one detail line per collected
					// change with its old and new value.
					if (counter > 0) {
						AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
						logger.logPreferencesModified(user, counter);
						for (ApplicationId applicationId : modifiedPreferences.keySet()) {
							Map<DatabasePreferenceConstant, String[]> prefs = modifiedPreferences.get(applicationId);
							for (DatabasePreferenceConstant pref : prefs.keySet()) {
								String oldValue = prefs.get(pref)[0];
								String newValue = prefs.get(pref)[1];
								logger.logPreferenceModifiedDetail(user, tenant, pref, oldValue, newValue);
							}
						}
					}
					
					// The count goes into the success message, e.g. 3 for three written values; a
					// count of 0 still produces a success flash.
					flashMap.put("success", messages.at("preferences.updated", counter));
				}
				
				// Redirects to the page of the same scope the form came from.
				Call redirectTo;
				if (ADMIN_SETTING == preferenceType) {
					redirectTo = routes.Preferences.showAdminPreferences(null);
				} else if (TENANT_SETTING == preferenceType) {
					redirectTo = routes.Preferences.showAdminPreferences(tenantId);
				} else {
					redirectTo = routes.Preferences.showPreferences();
				}
				return redirect(redirectTo).flashing(flashMap);
			}
		
		}, executionContext.current());
	}
	
	/**
	 * Validates and stores a new password for the current user. Form binding errors skip the
	 * custom validate call. Any error re-renders the full personal page, with preferences and, for
	 * admins, database settings reloaded, so the page shows beside the password errors. On
	 * success, update reports whether the password was stored, which picks the success or error
	 * flash.
	 */
	public Result changePassword(final Http.Request request) {
		
		Messages messages = messagesApi.preferred(request);
		
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		
		Form<ChangePasswordForm> passwordForm = formFactory.form(ChangePasswordForm.class).bindFromRequest(request);
		
		// Always true here; validate receives it as its third argument.
		boolean doPasswordChecks = true;
		if (!passwordForm.hasErrors()) {
			passwordForm = passwordForm.get().validate(passwordForm, user, doPasswordChecks, messages.lang().toLocale());
		}
		
		Map<String,String> flashMap = new HashMap<>();
		if (passwordForm.hasErrors()) {
			Map<String,Object> preferencesFormDataMap = new HashMap<>();
			// The personal page needs its preference fields filled again, since this request
			// posted only the password form.
			loadPreferences(preferencesFormDataMap, user, null, PERSONAL_SETTING);
			loadDatabaseSettings(request, preferencesFormDataMap, user, flashMap);
			DynamicForm preferencesForm = formFactory.form().fill(preferencesFormDataMap);
			return ok(preferences.render(preferencesForm, passwordForm, user, false, Tab.GENERAL, WebAuthnData.build(user), request, messages)).flashing(flashMap);
		} else {
			if (passwordForm.get().update(user)) {
				flashMap.put("success", messages.at("preferences.changepassword.done"));
			} else {
				flashMap.put("error", messages.at("preferences.changepassword.failed"));
			}
			return redirect(routes.Preferences.showPreferences()).flashing(flashMap);
		}
		
	}
	
	/**
	 * Admin-only. Runs the transfer cleanup on the executor with a TRANSFER store built without a
	 * user, logs it, and answers with an empty 200 response rather than a page.
	 */
	public CompletionStage<Result> cleanupTransfers(final Http.Request request) {
		
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		if (!user.isAdmin()) {
			return CompletableFuture.completedFuture(redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission")));
		}

		return CompletableFuture.supplyAsync(() -> {
			TransferCleanUp cleanUp = new TransferCleanUp();
			// ProgressMonitorDummy is passed as the monitor, so no progress reaches the client.
			cleanUp.doCleanup(new DatabasePreferenceStore(ApplicationId.TRANSFER, null), ProgressMonitorDummy.getInstance());
			BLLoggerPlay.info("Transfer data cleanup was executed.");
			new AdminLogger(BLLoggerAdmin.getLogger()).logPreferencesCleanedUpTransfers(user);
			// The empty result only signals completion; the cleanup is recorded in the application
			// and admin logs.
			return ok();
		}, executionContext.current());
		
	}
	
	/**
	 * Same flow as cleanupTransfers for EDS data. The store is for ApplicationId.BANKING, where
	 * getAllPreferences groups the EDS cleanup preferences.
	 */
	public CompletionStage<Result> cleanupDes(final Http.Request request) {
		
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		if (!user.isAdmin()) {
			return CompletableFuture.completedFuture(redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission")));
		}
		
		return CompletableFuture.supplyAsync(() -> {
			DsCleanUp cleanUp = new DsCleanUp();
			cleanUp.doCleanup(new DatabasePreferenceStore(ApplicationId.BANKING, null), ProgressMonitorDummy.getInstance());
			BLLoggerPlay.info("Des data cleanup was executed.");
			new AdminLogger(BLLoggerAdmin.getLogger()).logPreferencesCleanedUpDes(user);
			return ok();
		}, executionContext.current());
			
	}
	
	/**
	 * Same flow as cleanupTransfers, for CM data with a CM store.
	 */
	public CompletionStage<Result> cleanupCm(final Http.Request request) {
		
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		if (!user.isAdmin()) {
			return CompletableFuture.completedFuture(redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission")));
		}
		
		return CompletableFuture.supplyAsync(() -> {
			CmCleanUp cleanUp = new CmCleanUp();
			cleanUp.doCleanup(new DatabasePreferenceStore(ApplicationId.CM, null), ProgressMonitorDummy.getInstance());
			BLLoggerPlay.info("Cm data cleanup was executed.");
			new AdminLogger(BLLoggerAdmin.getLogger()).logPreferencesCleanedUpCm(user);
			return ok();
		}, executionContext.current());
		
	}
	
	/**
	 * Admin-only and synchronous. Finds obsolete MT940 statements, deletes them only when there
	 * are any, and reports the count on the installation settings page: info for 0, success
	 * otherwise.
	 */
	public Result cleanupObsoleteMt940(final Http.Request request) {

		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		if (!user.isAdmin()) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		
		CmCleanUp cleanUp = new CmCleanUp();
		// The list is found before the count is read, so the flash reports exactly the statements
		// passed to deleteStatements.
		List<CmStatement> statementsToDelete = CmStatement.findObsoleteMT940Statements();
		int nDeleted = statementsToDelete.size();
		if (nDeleted > 0) {
			cleanUp.deleteStatements(ProgressMonitorDummy.getInstance(), statementsToDelete);
			BLLoggerPlay.info("Obsolete MT940 statements were deleted.");
			new AdminLogger(BLLoggerAdmin.getLogger()).logDeletedObsoleteMt940Statements(user);
		}
		
		// nDeleted is 0 when nothing was found, which gives an info flash with that count.
		return redirect(routes.Preferences.showAdminPreferences(null)).flashing(nDeleted == 0 ? "info" : "success", messages.at("preferences.cleanupObsoleteMt940.deleted", nDeleted));
	
	}
	
	/**
	 * Unlocks locked open payments within the user's reach: all of them for an admin, those of the
	 * managed tenants' banks for a tenant admin, and those of the user's own banks otherwise. The
	 * count from OpenPayment decides between info and success, and the redirect always goes to the
	 * personal page.
	 */
	public Result unlockAllPayments(final Http.Request request) {
		
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		
		Messages messages = messagesApi.preferred(request);
		
		Call redirectTo = routes.Preferences.showPreferences();
		
		int count;
		// The role tests run in this order, so an admin who is also a tenant admin unlocks
		// everything.
		if (user.isAdmin()) {
			count = OpenPayment.unlockPayments();
		} else if (user.isTenantAdmin()) {
			// Only the bank ids are passed on; the unlocking itself is done by OpenPayment.
			final List<Integer> banksOfUser = BankSettings.findBanksForTenants(user.getManagedTenants())
					.stream()
					.map(BankSettings::getBankId)
					.collect(Collectors.toList());
			count = OpenPayment.unlockPaymentsForBanks(banksOfUser);
		} else {
			final List<Integer> banksOfUser = BankSettings.findBanksForUser(user)
					.stream()
					.map(BankSettings::getBankId)
					.collect(Collectors.toList());
			count = OpenPayment.unlockPaymentsForBanks(banksOfUser);
		}
		
		String flashKey;
		if (count == 0) {
			flashKey = "info";
		} else {
			flashKey = "success";
		}
		return redirect(redirectTo).flashing(flashKey, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.unlockedPayments", count));
	}
	
	/**
	 * Downloads a fresh license for the stored license record. The admin check runs inside the
	 * async task. A missing record and any result other than OK both redirect to the installation
	 * page with an error flash.
	 */
	public CompletionStage<Result> updateLicense(final Http.Request request) {
		
		final Messages messages = messagesApi.preferred(request);
		
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		
		return CompletableFuture.supplyAsync(() -> {
			if (!operator.isAdmin()) {
				return redirect(routes.Application.index()).flashing("error", messages.at("general.noPermission"));
			}
			
			// findOne expects at most one License row.
			final License license = DB.find(License.class).findOne();
			if (license == null) {
				return redirect(routes.Preferences.showAdminPreferences(null)).flashing("error", messages.at("users.nolicense"));
			}
			final LicenseCheckResult result = LicenseHandler.getInstance().downloadLicense(license);
			final String flashKey;
			final String flashMessage;
			// Any non-OK result supplies its own localized message.
			if (result != LicenseCheckResult.OK) {
				flashKey = "error";
				flashMessage = result.getMessage(messages.lang().locale()); 
			} else {
				flashKey = "success";
				flashMessage = messages.at("users.license.updated");
			}
			
			return redirect(routes.Preferences.showAdminPreferences(null)).flashing(flashKey, flashMessage);
			
		}, executionContext.current());
		
	}
	
	/**
	 * Writes "settingsPage" (the tenant id for tenant pages, the Type name otherwise, matching
	 * getSelectablePreferencePages), then each visible preference's stored value under its form
	 * id. For TENANT_SETTING the tenant must not be null, as its id is read.
	 */
	private void loadPreferences(final Map<String,Object> dataMap, final User user, final Tenant tenant, final Type forType) {

		// Collect preferences
		
		dataMap.put("settingsPage", forType == TENANT_SETTING ? tenant.getId().toString() : forType.name());

		// getAllPreferences is called again for each application and returns the cached map each
		// time.
		for (ApplicationId applicationId: getAllPreferences(forType, user).keySet()) {
			
			DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant);

			for (List<DatabasePreferenceConstant> prefsInCategory: getAllPreferences(forType, user).get(applicationId).values()) {
				for (DatabasePreferenceConstant pref : prefsInCategory) {
					if (showPreferenceForUser(user, pref)) {
						String value = store.getString(pref);
						// With the minimal tenant UI, the branding's value replaces the stored
						// one, so the page shows only the buttons that UI allows.
						if (pref == PreferenceConstants.STARTPAGE_BUTTONS && Branding.getBranding().useMinimalTenantUI(user)) {
							// Restrict the possible buttons to couple of buttons for the minimal tenant UI
							value = String.valueOf(Branding.getBranding().getStartpageButtonsPreference(user));
						}
						// A null stored value leaves the field out of the map, so the form field
						// starts empty.
						if (value != null) {
							dataMap.put(Preferences.getFormId(applicationId, pref), value);
						}
					}
				}
			}
		}

	}
	
	/**
	 * Adds database, schema version and license details for admins only; other users return at
	 * once with the map unchanged. A failure to read the JDBC settings is logged and turned into
	 * an "HTMLerror" flash. License errors are only logged and leave empty strings.
	 */
	private void loadDatabaseSettings(final Http.Request request, final Map<String,Object> dataMap, final User user, final Map<String,String> flashMap) {
		if (!user.isAdmin()) return;
		
		try {
			// Reads the connection settings from the workspace directory; an IOException at this
			// step ends in the flash below.
			JdbcSettings settings = new JdbcSettings(Util.WORKSPACEDIR);
			dataMap.put("db_type", settings.getDbType().name().toLowerCase());
			dataMap.put("db_url", settings.getJdbcUrl());
			dataMap.put("db_user", settings.getDbUser());
			
			// The schema version comes from the "db_layout" row; with no row the field is an empty
			// string.
			ApplicationInfo appInfo = DB.find(ApplicationInfo.class)
					.where().eq("prop_name", "db_layout")
					.setMaxRows(1)
					.findOne();
			String version = appInfo == null ? "" : appInfo.getPropValue();
			dataMap.put("db_version", version);
			
			// These stay empty strings when no license row or properties exist, or when reading
			// them fails.
			String licenseCode = "";
			String licenseRecipient = "";
			String licenseUserLimit = "";
			try {
				License license;
				UnsignedJarLicense licenseProperties;
				if ((license = DB.find(License.class).findOne()) != null &&
						(licenseProperties = LicenseHandler.getInstance().getLicenceProperties(license)) != null) {
					licenseCode = licenseProperties.getProperty("LICENSE_NUMBER");
					licenseRecipient = licenseProperties.getProperty("recipient");
					// Shown as used/allowed, e.g. "12/50" for 12 non-local users counted for the
					// user's web license and a NUMBER_OF_USERS of 50.
					licenseUserLimit = User.getNonLocalUserCountByWebLicense(user.getWebLicense()) + "/" + licenseProperties.getProperty("NUMBER_OF_USERS");
				}
			} catch (Exception e) {
				BLLoggerPlay.error(e.getMessage());
			}
			dataMap.put("license_code", licenseCode);
			dataMap.put("license_recipient", licenseRecipient);
			dataMap.put("license_users_limit", licenseUserLimit);
			
		} catch (IOException e) {
			// Entries already put before the failure stay in the map, and the flash carries the
			// localized exception text.
			Messages messages = messagesApi.preferred(request);
			BLLoggerPlay.error("Failed to load JDBC settings!", e);
			flashMap.put("HTMLerror", messages.at("preferences.error.dbsettings", Utils.getLocalizedMessage(e, messages)));
		}
	}

}
