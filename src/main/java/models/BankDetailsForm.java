/*
 * Moves the bank details page between the stored bank configuration and the web form. fillForm
 * copies a BankSettings record and its related settings into public fields: CMBank fetch settings,
 * protocol and notification settings, send parameters, payment properties and DsBank. After the
 * page binds user input into those fields, validate trims and checks them, and saveForm writes
 * each value back only where isFieldEnabled allows it for the logged-in user. Static helpers build
 * (value, label) option lists for the templates and Base64-encoded JSON blocks for client-side
 * scripts. saveForm stores field values as they stand, so trimming and upper-casing happen only if
 * validate ran on the form first.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.BankDetails;
import controllers.Banks;
import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.CustomerProtocolSettings;
import de.businesslogics.banking.api.FetchParameterUtil;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.ProtocolFormat;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.sepa.SepaSchemeHandler;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmBank;
import de.businesslogics.banking.database.vo.DsBank;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.banking.mt940.api.CMBank;
import de.businesslogics.banking.mt940.api.ValueBalanceCalculator;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.transfer.api.NotificationSettings;
import de.businesslogics.bcs.core.YYMMDD;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.format.sepa.GeneralSEPAWriter;
import de.businesslogics.util.StringUtils;
import de.businesslogics.validation.RegularExpressions;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import models.payments.PaymentUtils;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Converter to handle the input of the bank details page, because we don't want to hand over all the bank attributes
 * directly to the template, because we cannot just allow the setter to be set. We need to check, if the attribute was
 * editable before the save attempt and only then allow it to make any changes.
 */
public class BankDetailsForm {
	private static final long ONE_DAY_IN_MS = 86_400_000; //24 * 60 * 60 * 1000;
	/**
	 * ID of the currently handled bank.
	 */
	public Integer databaseId;
	/**
	 * ID of the tenant, the currently handled bank will be allocated to.
	 */
	public Integer tenant;
	/**
	 * Name of the bank.
	 */
	@Constraints.Required
	public String name;
	/**
	 * Customer URL.
	 */
	@Constraints.Required
	public String url;
	/**
	 * Host ID.
	 */
	@Constraints.Required
	public String hostId;
	/**
	 * Customer ID.
	 */
	@Constraints.Required
	public String customerId;
	/**
	 * User Id.
	 */
	public String userId;
	/**
	 * Icon to reference the bank in the tables.
	 */
	public String icon;
	/**
	 * Order number of the logged-in user's bank user: fillForm reads it only when that bank user
	 * exists, validate trims and upper-cases it, and saveForm writes it back only when a bank user
	 * is passed in.
	 */
	public String orderNumber;
	/**
	 * Country code of the bank.
	 */
	public String countryCode;
	/**
	 * Country code as loaded, to identify if the country was changed.
	 */
	public String oldCountryCode;
	/**
	 * Expected hash for the encryption key (E001 or E002).
	 */
	public String encHash;
	/**
	 * Expected hash for the authentication key (X001 or X002).
	 */
	public String authHash;

	/**
	 * User Mapping (ID / state). The state is present as string, so the map is easy to handle. Could be cast to a value
	 * of {@link controllers.BankDetails.USER_ACTIVATION_OPTION}.
	 */
	public Map<Integer, String> users = new HashMap<Integer, String>();
	/**
	 * Indicates, whether statement fetching is activated.
	 */
	public boolean statementActive;
	/**
	 * Statement format (MT940, CFONB120, CAMT053)
	 */
	public String statementFormat;
	/**
	 * HTD fetch parameter for statement fetching.
	 */
	public String statementFetchType;
	/**
	 * Last statement fetch date.
	 */
	public Date statementLastFetch;
	/**
	 * Statement fetch mode (NEW, DATE).
	 */
	public String statementFetchMode = CmBank.FetchMode.DATE.name();
	/**
	 * Indicates, whether advice fetching is activated.
	 */
	public boolean adviceActive;
	/**
	 * Advice format (MT942, CAMT052)
	 */
	public String adviceFormat;
	/**
	 * HTD fetch parameter for advice fetching.
	 */
	public String adviceFetchType;
	/**
	 * Last advice fetch date.
	 */
	public Date adviceLastFetch;
	/**
	 * Advice fetch mode (NEW, DATE).
	 */
	public String adviceFetchMode = CmBank.FetchMode.DATE.name();
	/**
	 * Indicates cumulative advice provision.
	 */
	public boolean adviceCumulative;
	/**
	 * Indicates, whether Advices with a time range shall be provided multiple times.
	 */
	public boolean adviceMultipleBooking;
	/**
	 * Indicates, whether credit advice fetching is activated.
	 */
	public boolean creditAdvicesForSepaInstantCreditTransfersActive;
	/**
	 * Credit advice format (only CAMT054).
	 */
	public String creditAdvicesForSepaInstantCreditTransfersFormat;
	/**
	 * HTD fetch parameter for credit advice fetching.
	 */
	public String creditAdvicesForSepaInstantCreditTransfersFetchType;
	/**
	 * Last credit advice fetch date.
	 */
	public Date creditAdvicesForSepaInstantCreditTransfersLastFetch;
	/**
	 * Credit advice fetch mode (NEW, DATE).
	 */
	public String creditAdvicesForSepaInstantCreditTransfersFetchMode = CmBank.FetchMode.DATE.name();
	/**
	 * Indicates, if VB calculation shall include credit advices (if credit advices are available).
	 */
	public boolean vbCalculationWithCreditAdvices;

	/**
	 * Indicates, whether C54 fetching is activated.
	 */
	public boolean batchedTransactionFilesActive;
	/**
	 * Batched transaction files format (only C54 possible).
	 */
	public String batchedTransactionFilesFormat;
	/**
	 * HTD fetch parameter for batched transaction file fetching.
	 */
	public String batchedTransactionFilesFetchType;
	/**
	 * Last batched transaction files fetch date.
	 */
	public Date batchedTransactionFilesLastFetch;
	/**
	 * Batched transaction files fetch mode (NEW, DATE).
	 */
	public String batchedTransactionFilesFetchMode = CmBank.FetchMode.DATE.name();
	/**
	 * Indicates, whether BKA fetching is activated.
	 */
	public boolean bkaActive;
	/**
	 * HTD fetch parameter for BKA fetching.
	 */
	public String bkaFetchType;
	/**
	 * Last BKA fetch date.
	 */
	public Date bkaLastFetch;
	/**
	 * BKA fetch mode (NEW, DATE).
	 */
	public String bkaFetchMode = CmBank.FetchMode.DATE.name();
	/**
	 * Indicates, whether BKI fetching is activated.
	 */
	public boolean bkiActive;
	/**
	 * HTD fetch parameter for BKI fetching.
	 */
	public String bkiFetchType;
	/**
	 * Last BKI fetch date.
	 */
	public Date bkiLastFetch;
	/**
	 * BKI fetch mode (NEW, DATE).
	 */
	public String bkiFetchMode = CmBank.FetchMode.DATE.name();

	/**
	 * Indicates, whether protocol fetching is activated.
	 */
	public boolean protocolActive;
	/**
	 * Format of the protocol.
	 */
	public String protocolFormat;
	/**
	 * Date since when to fetch protocols
	 */
	public Date protocolLastFetch;
	/**
	 * Mode of protocol fetching (NEW, DATE)
	 */
	public String protocolFetchMode = CmBank.FetchMode.DATE.name();

	/**
	 * Indicates, whether notifications fetching is activated.
	 */
	public boolean notificationsActive;
	/**
	 * Date since when to fetch notifications
	 */
	public Date notificationsLastFetch;
	/**
	 * Mode of notifications fetching (NEW, DATE)
	 */
	public String notificationsFetchMode = CmBank.FetchMode.DATE.name();
	/**
	 * Indicates, whether credit notifications should be fetched.
	 */
	public boolean notificationsSepaTransferActive;
	/**
	 * Symbolic service for credit notifications fetching.
	 */
	public String notificationsSepaTransferFetchType;
	/**
	 * Indicates, whether instant notifications should be fetched.
	 */
	public boolean notificationsSepaInstantTransferActive;
	/**
	 * Symbolic service for instant notifications fetching.
	 */
	public String notificationsSepaInstantTransferFetchType;
	/**
	 * Indicates, whether debit notifications should be fetched.
	 */
	public boolean notificationsSepaDebitActive;
	/**
	 * Symbolic service for debit notifications fetching.
	 */
	public String notificationsSepaDebitFetchType;
	/**
	 * Indicates, whether callback notifications should be fetched.
	 */
	public boolean notificationsSepaCallbackActive;
	/**
	 * Symbolic service for callback notifications fetching.
	 */
	public String notificationsSepaCallbackFetchType;
	/**
	 * Indicates, whether foreign notifications should be fetched.
	 */
	public boolean notificationsSepaForeignActive;
	/**
	 * Symbolic service for foreign notifications fetching.
	 */
	public String notificationsSepaForeignFetchType;
	/**
	 * Indicates, whether VOP notifications should be fetched.
	 */
	public boolean notificationsVopActive;
	/**
	 * Symbolic service for VOP fetching.
	 */
	public String notificationsVopFetchType;
	/**
	 * Map for the default send parameters.
	 */
	public Map<PaymentTransferType.PmtType, SendparameterInputs> sendParameters;
	/**
	 * Indicates, whether DTAZV files should be served as one logical file
	 */
	public boolean dtazvOneLogicalFile;
	/**
	 * Indicates, whether MT101 files should be served as one logical file
	 */
	public boolean mt101OneLogicalFile;
	/**
	 * Indicates, whether MT101 files should be served with a SWIFT header
	 */
	public boolean mt101SwiftHeader;
	/**
	 * Limit for execution date in days
	 */
	public Integer maxExecutionDate = null;
	/**
	 * Lead time for SEPA Core Direct Debit
	 */
	public Integer leadTimeForDebits = null;
	/**
	 * Max. number of urgent payments per file
	 */
	public Integer urgentPaymentNumberPerFile = null;
	/**
	 * Indicates, whether display of electronic statements is enabled.
	 */
	public boolean desActive;
	/**
	 * Indicates, whether statement view shall only display ZLBs and Schecks.
	 */
	public boolean desHvz;
	/**
	 * Indicates, whether the bank is to be handled as a transport-only (no webservice functions) exchange system.
	 */
	public boolean transportOnly;
	/**
	 * Indicates, whether VOP is activated.
	 */
	public boolean vopActivated;
	/**
	 * Indicates, whether VOP is mandatory.
	 */
	public boolean vopMandatory;

	/**
	 * Sections of the bank details page; each constant carries a lower-case, hyphenated label
	 * string.
	 */
	public enum Tab {
		BANK("bank"),
		PROTOCOL("protocol"),
		STATEMENTS("statements"),
		BKA("bka"),
		SEND_PARAMETERS("send-parameters"),
		PAYMENTS("payments"),
		DES("des"),
		GENERAL("general"),
		ORDERS("orders"),
		ACCOUNTS("accounts"),
		PERMISSIONS("permissions"),
		USERS("users"),
		NOTIFICATIONS("notifications");

		public final String label;

		Tab(String label) {
			this.label = label;
		}
	}

	/**
	 * Builds the statement format options of the given CMBank as (enum name, display text) tuples,
	 * in the order the CMBank returns them. Only CAMT053 gets the dotted text "camt.053"; every
	 * other format shows its enum name. The enum name is the value that saveForm later matches to
	 * set the format.
	 */
	public static Seq<Tuple2<String, String>> statementFormats(CMBank cmBank) {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();
		for (CMBank.StatementFormat format : cmBank.getSupportedStatementFormats()) {
			if (CMBank.StatementFormat.CAMT053.equals(format)) {
				toReturn.add(new Tuple2<>(format.name(), "camt.053"));
			} else {
				toReturn.add(new Tuple2<>(format.name(), format.name()));
			}
		}
		return Scala.toSeq(toReturn);
	}

	/**
	 * Same scheme as statementFormats for advice formats: CAMT052 is shown as "camt.052", every
	 * other supported format by its enum name, which saveForm matches back to a format.
	 */
	public static Seq<Tuple2<String, String>> adviceFormats(CMBank cmBank) {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();
		for (CMBank.AdviceFormat format : cmBank.getSupportedAdviceFormats()) {
			if (CMBank.AdviceFormat.CAMT052.equals(format)) {
				toReturn.add(new Tuple2<>(format.name(), "camt.052"));
			} else {
				toReturn.add(new Tuple2<>(format.name(), format.name()));
			}
		}
		return Scala.toSeq(toReturn);
	}

	/**
	 * A single fixed option whose value CAMT054 equals the format fillForm sets for credit advices
	 * and batched transaction files, so the select always has a matching entry.
	 */
	public static Seq<Tuple2<String, String>> dtiFormats() {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();
		toReturn.add(new Tuple2<>("CAMT054", "camt.054"));
		return Scala.toSeq(toReturn);
	}

	/**
	 * Lists the protocol formats the settings support, keeping HAC only when H004 compared to the
	 * bank's version is at most zero. So H004 and every later version keep HAC, and an older
	 * version such as H003 drops it. The value is the enum name that saveForm turns back into a
	 * format with ProtocolFormat.valueOf.
	 */
	public static Seq<Tuple2<String, String>> protocolFormats(CustomerProtocolSettings settings, ProtocolVersion protocolVersion) {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();
		for (ProtocolFormat format : settings.getSupportedProtocolFormats()) {
			if (ProtocolFormat.HAC.equals(format)) {
				if (ProtocolVersion.H004.compareTo(protocolVersion) <= 0) { // HAC is only offered from H004 on
					toReturn.add(new Tuple2<>(format.name(), format.name()));
				}
			} else {
				toReturn.add(new Tuple2<>(format.name(), format.name()));
			}
		}
		return Scala.toSeq(toReturn);
	}

	/**
	 * Offers exactly two modes, NEW and DATE, each labelled with a localised text; saveForm treats
	 * any submitted value other than exactly "NEW" as DATE.
	 */
	public static Seq<Tuple2<String, String>> fetchModes(Messages messages) {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();
		toReturn.add(new Tuple2<>(CmBank.FetchMode.NEW.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.supply")));
		toReturn.add(new Tuple2<>(CmBank.FetchMode.DATE.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fromTo")));
		return Scala.toSeq(toReturn);
	}

	/**
	 * Fixed list of four SEPA versions in the order V30, V27, V25Iso, V24Iso, each labelled with
	 * the credit transfer text SepaApi returns for it; the value is the version's enum name.
	 */
	public static Seq<Tuple2<String, String>> sepaCreditVersions() {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();

		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V30.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V30)));
		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V27.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V27)));
		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V25Iso.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V25Iso)));
		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V24Iso.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V24Iso)));

		return Scala.toSeq(toReturn);
	}

	/**
	 * Same four versions in the same order as sepaCreditVersions, but labelled with the direct
	 * debit text SepaApi returns for each version.
	 */
	public static Seq<Tuple2<String, String>> sepaDebitVersions() {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();

		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V30.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V30)));
		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V27.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V27)));
		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V25Iso.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V25Iso)));
		toReturn.add(new Tuple2<>(GeneralSEPAWriter.Version.V24Iso.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V24Iso)));

		return Scala.toSeq(toReturn);
	}

	/**
	 * Returns an empty sequence when SepaSchemeHandler knows no schemes for the payment type and
	 * returns null. Otherwise it adds one tuple per scheme, with the enum name as value; that is
	 * the text SendparameterInputs.scheme must hold for saveForm's Scheme.valueOf to succeed.
	 */
	public static Seq<Tuple2<String, String>> sepaSchemaVersions(PaymentTransferType.PmtType pmtType) {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();

		PaymentTransferType.Scheme[] schemesForPmtType = SepaSchemeHandler.getSchemes(pmtType);
		if (schemesForPmtType != null) {
			for (PaymentTransferType.Scheme scheme : schemesForPmtType) {
				toReturn.add(new Tuple2<>(scheme.name(), SepaSchemeHandler.getSchemeName(scheme)));
			}
		}

		return Scala.toSeq(toReturn);
	}

	/**
	 * Maps a payment type name to a sort key whose tens digit is its group: 1–7 credit transfers,
	 * 10–12 direct debits, 20–21 callbacks, 30–35 foreign, relay, MT101 and DTAZV, 40–44 Austrian
	 * payments, and 99 for every other type. valueOf throws IllegalArgumentException for a name
	 * that is no PmtType constant, so callers pass names taken from PmtType.name().
	 */
	private static int getPmtTypeOrder(String pmtTypeName) {
		PaymentTransferType.PmtType pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeName);

		return switch (pmtType) {
			case SEPA_TRANSFER -> 1;
			case SEPA_URGENT_TRANSFER -> 2;
			case SEPA_INSTANT_TRANSFER -> 3;
			case SEPA_CONFIDENTAL_TRANSFER -> 4;
			case SEPA_URGENT_CONFIDENTAL_TRANSFER -> 5;
			case SEPA_INSTANT_CONFIDENTAL_TRANSFER -> 6;
			case SEPA_FOREIGN_CURRENCY_TRANSFER -> 7;
			case SEPA_CORE_DIRECT_DEBIT -> 10;
			case SEPA_B2B_DIRECT_DEBIT -> 11;
			case SEPA_COR1_DIRECT_DEBIT -> 12;
			case C55_CALLBACK -> 20;
			case C55_SDD_CALLBACK -> 21;
			case SEPA_FOREIGN_TRANSFER -> 30;
			case SEPA_URGENT_FOREIGN_TRANSFER -> 31;
			case SEPA_FOREIGN_CHEQUE -> 32;
			case RELAY_TRANSFER -> 33;
			case MT101_TRANSFER -> 34;
			case DTAZV_TRANSFER -> 35;
			case AUSTRIAN_POSTBAR_PAYMENT -> 40;
			case AUSTRIAN_TAX_PAYMENT -> 41;
			case AUSTRIAN_URGENT_TAX_PAYMENT -> 42;
			case AUSTRIAN_FOREIGN -> 43;
			case AUSTRIAN_FOREIGN_SEPA_CHEQUE -> 44;
			// Types not listed sort last and form the 90–99 group of their own.
			default -> 99;
		};
	}

	/**
	 * Returns (localised label, type name) tuples for the payment types shown to this user. COR1
	 * types appear only if the bank supports COR1, and salary types only for admins or users
	 * allowed to see open salaries. The list is always ordered by getPmtTypeOrder; with
	 * includeSeparatorEntries, an ("", "") entry also sits between the order groups.
	 */
	public static List<Tuple2<String, String>> getPmtTypes(User user, BankSettings bankSettings, Locale locale, boolean includeSeparatorEntries) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		boolean includeCOR1 = PaymentUtils.isCOR1SupportedByBank(bankSettings);
		boolean includeSalaryPmtTypes = user.isAdmin() || Util.displayOpenSalaries(user);

		// Resulting order (see getPmtTypeOrder):
		// first: credit transfers
		// second: direct debits
		// third: callbacks
		// fourth: foreign, relay, MT101 and DTAZV transfers
		// fifth: Austrian payments
		for (PaymentTransferType.PmtType pmtType : PaymentUtils.getSupportedPaymentTypes(includeCOR1, includeSalaryPmtTypes, true)) {
			// The label text can vary with the branding's useNewATXWording flag, so the same type
			// may read differently under another branding.
			String label = PaymentTypeUtil.getUniquePaymentName(locale, pmtType, Branding.getBranding().useNewATXWording());
			String pmtTypeName = pmtType.name();
			// Label comes first and name second; every ordering below keys on the second element,
			// the type name.
			result.add(new Tuple2<>(label, pmtTypeName));
		}

		// Separator mode returns a new list and leaves result unsorted; the plain mode below sorts
		// result itself.
		if (includeSeparatorEntries) {
			Tuple2<String, String> separatorEntry = new Tuple2<>("", "");

			List<Tuple2<String, String>> resultWithSeparators = new ArrayList<>();

			// Group by tens of the order value, separated by an empty entry
			for (int i = 10; i <= 100; i += 10) {
				final int lowerGroupLimit = i - 10;
				final int upperGroupLimit = i;
				// Each pass filters the full result list for the current group and sorts the hits
				// by their order value.
				List<Tuple2<String, String>> group = result.stream()
						.filter(o -> getPmtTypeOrder(o._2) < upperGroupLimit && getPmtTypeOrder(o._2) >= lowerGroupLimit)
						.sorted(Comparator.comparing(o -> getPmtTypeOrder(o._2)))
						.toList();
				if (!group.isEmpty()) {
					// A separator goes in only before a non-empty group that follows earlier
					// entries, so the list never starts or ends with one, and skipped empty groups
					// leave no double separators.
					if (!resultWithSeparators.isEmpty()) {
						resultWithSeparators.add(separatorEntry);
					}
					resultWithSeparators.addAll(group);
				}
			}

			return resultWithSeparators;
		}

		// List.sort is stable, so types sharing an order value, such as several at 99, keep the
		// order getSupportedPaymentTypes returned.
		result.sort(Comparator.comparing(o -> getPmtTypeOrder(o._2)));

		return result;
	}

	/**
	 * Builds the JSON parameter block for the bank details page scripts and returns it
	 * Base64-encoded. It holds default fetch parameters per country and document kind, localised
	 * day texts, route URLs built with a placeholder tab, the payment types that get a
	 * send-parameter entry, and the bank users with active EBICS keys. Json.asciiStringify escapes
	 * non-ASCII characters, so encoding as US-ASCII bytes loses nothing.
	 */
	public static String loadJsParameters(User user, BankSettings bank, boolean inEditMode, Messages messages) {
		// Prepare data, that needs server support, to be accessible from client-side pages
		CustomerProtocolSettings.byBank(bank);
		// H005 or newer is passed to every getDefaultFetchParameter call below, since the default
		// fetch parameters depend on it.
		boolean isEbics30OrNewer = BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion());

		ObjectNode resultJson = Json.newObject();
		// The bank ID is stored as a string rather than a JSON number.
		resultJson.put("bankId", bank.getBankId().toString());

		// Set up for fetch parameters by country
		String[] countryCodes = new String[]{"DE", "FR", "CH", "AT"};
		for (String countryCode : countryCodes) {
			ObjectNode countryNode = resultJson.putObject(countryCode);

			// camt.053, camt.052, MT940, MT942, CFONB
			ObjectNode statementDefaultFetchTypeNode = countryNode.putObject("statementDefaultFetchType");
			// Covers every StatementFormat constant, not only the formats statementFormats offers
			// for this bank.
			for (CMBank.StatementFormat statementFormat : CMBank.StatementFormat.values()) {
				statementDefaultFetchTypeNode.put(statementFormat.name(), FetchParameterUtil.getDefaultFetchParameter(CMBank.getStatementType(statementFormat), isEbics30OrNewer, countryCode));
			}

			ObjectNode adviceDefaultFetchTypeNode = countryNode.putObject("adviceDefaultFetchType");
			for (CMBank.AdviceFormat adviceFormat : CMBank.AdviceFormat.values()) {
				// Advice formats are looked up through the same statement type mapping as
				// statement formats, one entry per AdviceFormat constant.
				adviceDefaultFetchTypeNode.put(adviceFormat.name(), FetchParameterUtil.getDefaultFetchParameter(CMBank.getStatementType(adviceFormat), isEbics30OrNewer, countryCode));
			}

			// Credit advices
			ObjectNode creditAdvicesNode = countryNode.putObject("creditAdvicesForSepaInstantCreditTransfersDefaultFetchType");
			// Credit advices have one fixed key, CAMT054, matching the value dtiFormats offers.
			creditAdvicesNode.put("CAMT054", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt054CreditAdvice, isEbics30OrNewer, countryCode));

			// C54
			ObjectNode batchedTransactionNode = countryNode.putObject("batchedTransactionFilesDefaultFetchType");
			// Batched transaction files also use the key CAMT054, but with the plain camt054
			// statement type instead of the credit advice type.
			batchedTransactionNode.put("CAMT054", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt054, isEbics30OrNewer, countryCode));

			// BKA
			ObjectNode bkaNode = countryNode.putObject("bkaDefaultFetchType");
			// BKA and BKI each have one entry, keyed by their own name and backed by the PDF
			// statement type and the other PDF document type respectively.
			bkaNode.put("BKA", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pdfStatement, isEbics30OrNewer, countryCode));

			// BKI
			ObjectNode bkiNode = countryNode.putObject("bkiDefaultFetchType");
			bkiNode.put("BKI", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.otherPdfDocument, isEbics30OrNewer, countryCode));

			// NOTIFICATIONS
			// CreditNotifications=pain.002.SCT -> CRZ
			ObjectNode notificationsSepaTransferNode = countryNode.putObject("notificationsSepaTransferDefaultFetchType");
			// Each notification kind is keyed by the code named in the comment above it, with its
			// default fetch parameter as the value.
			notificationsSepaTransferNode.put("CRZ", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSCT, isEbics30OrNewer, countryCode));
			// InstantNotifications=pain.002.SCI -> CIZ
			ObjectNode notificationsSepaInstantTransferNode = countryNode.putObject("notificationsSepaInstantTransferDefaultFetchType");
			notificationsSepaInstantTransferNode.put("CIZ", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSCI, isEbics30OrNewer, countryCode));
			// DebitNotifications=pain.002.SDD -> CDZ
			ObjectNode notificationsSepaDebitNode = countryNode.putObject("notificationsSepaDebitDefaultFetchType");
			notificationsSepaDebitNode.put("CDZ", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSDD, isEbics30OrNewer, countryCode));
			// CallbackNotifications=camt.029 -> C29
			ObjectNode notificationsSepaCallbackNode = countryNode.putObject("notificationsSepaCallbackDefaultFetchType");
			notificationsSepaCallbackNode.put("C29", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt029Report, isEbics30OrNewer, countryCode));
		}

		// Parameters for translations
		ObjectNode daysInFutureMessageNode = resultJson.putObject("daysInFutureMessage");
		// The same message is read with count 1 for the "single" entry and count 0 for the
		// "multiple" entry.
		daysInFutureMessageNode.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysInFuture", 1));
		daysInFutureMessageNode.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysInFuture", 0));

		ObjectNode daysMessageNode = resultJson.putObject("daysMessage");
		// Both submission-deadline texts end with this HTML snippet: an info icon whose title
		// holds the localised tooltip text.
		String tooltip = "&nbsp; <span class=\"fa fa-circle-info\" title=\"" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysAddToSubmissionDeadlineTooltip") + "\"></span>";
		daysMessageNode.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysAddToSubmissionDeadline", 1) + tooltip);
		daysMessageNode.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysAddToSubmissionDeadline", 0) + tooltip);

		// Parameters for dynamic updates
		resultJson.put("inEditMode", inEditMode);
		// Every route gets the literal "TAB" as its tab argument, so the URLs contain that text
		// where a tab name goes. The downgrade URL also fixes the target protocol version to H004.
		resultJson.put("getEditModeUrl", routes.BankDetails.indexEditMode(bank.getBankId(), "TAB").toString());
		resultJson.put("getRefreshUrl", routes.BankDetails.runHTDUpdate(bank.getBankId(), "TAB").toString());
		resultJson.put("getIniUrl", routes.BankDetails.reIniGet(bank.getBankId(), "TAB").toString());
		resultJson.put("getRenewKeysUrl", routes.BankDetails.changeSignatureVersionGet(bank.getBankId(), "TAB").toString());
		resultJson.put("getShowIniUrl", routes.BankDetails.showIniLetter(bank.getBankId(), "TAB").toString());
		resultJson.put("getLockUrl", routes.BankDetails.lockBankGet(bank.getBankId(), "TAB").toString());
		resultJson.put("getUpdateProtocolUrl", routes.BankDetails.updateProtocolVersionGet(bank.getBankId(), "TAB").toString());
		resultJson.put("getDowngradeProtocolUrl", routes.BankDetails.changeProtocolVersionGet(bank.getBankId(), "H004", "TAB").toString());
		resultJson.put("getEditUrl", routes.BankDetails.index(bank.getBankId(), "TAB").toString());

		// The two send-parameter URLs do not depend on the bank.
		resultJson.put("getDefaultSendParamsUrl", routes.BtfUtils.getDefaultSendParams().toString());
		resultJson.put("changeDefaultSendParamsUrl", routes.BtfUtils.changeDefaultSendParams().toString());

		// Show Send-Parameter Modals for all PmtTypes that can be used for this Login User
		ArrayNode pmtTypesNode = resultJson.putArray("sendParameters");
		for (Tuple2<String, String> entry : getPmtTypes(user, bank, messages.lang().locale(), false)) {
			String pmtTypeName = entry._2;
			ObjectNode sendParamNode = pmtTypesNode.addObject();
			sendParamNode.put("pmtTypeName", pmtTypeName);
		}

		// Get active BankUsers of bank
		ArrayNode usersNode = resultJson.putArray("activeBankUsersWithKeys");
		// Only bank users with active EBICS keys are listed, each by the ID of its login user
		// written as a string.
		for (BankUser bankUser : BankUser.findAllBankUsersForBank(bank)) {
			if (bankUser.hasActiveEBICSKeys()) {
				ObjectNode bankUserNode = usersNode.addObject();
				bankUserNode.put("loginUserId", String.valueOf(bankUser.getUser().getId()));
			}
		}

		// Same encoding as loadBtfModalJsParameters: ASCII-only JSON, then Base64.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Builds the Base64-encoded JSON block for the BTF editor modal. It contains two URL
	 * templates, the modal's HTML id, and a list of elements. Each element ties a text field id
	 * and a button id to a key under fetchTypeOrPmtTypeName: a payment type name, that name with
	 * the suffix _VOP, or a fixed fetch kind name.
	 */
	public static String loadBtfModalJsParameters(String btfModalHtmlID, User user, BankSettings bank, Messages messages) {
		// Prepare data, that needs server support, to be accessible from client-side pages
		ObjectNode resultJson = Json.newObject();

		// Each argument is the literal name of the value it stands for, from SERVICE_NAME to
		// EMPTY_ALLOWED, so the URL carries those words where real values go.
		resultJson.put("createBtfStringUrl", routes.BtfUtils.mergeBtfString("SERVICE_NAME", "SERVICE_OPTION", "SCOPE", "CONTAINER",
						"MESSAGE", "VARIANT", "VERSION", "FORMAT", "EMPTY_ALLOWED")
				.toString());
		// The split URL carries the real bank ID but the placeholder words BTF_STRING and
		// PMT_TYPE_NAME.
		resultJson.put("splitBtfStringUrl", routes.BtfUtils.splitBtfString("BTF_STRING", "PMT_TYPE_NAME", bank.getBankId()).toString());

		resultJson.put("modalHtmlID", btfModalHtmlID);

		ArrayNode pmtTypesNode = resultJson.putArray("btfElements");
		// Adds two elements per payment type: the regular field sendParameters_<type>_btf and the
		// VOP field sendParametersVop_<type>_btf_vop. For SEPA_TRANSFER the keys are SEPA_TRANSFER
		// and SEPA_TRANSFER_VOP, and the button ids are SEPA_TRANSFER_modify_button and
		// SEPA_TRANSFER_vop_modify_button.
		for (Tuple2<String, String> entry : getPmtTypes(user, bank, messages.lang().locale(), false)) {
			String pmtTypeName = entry._2;
			ObjectNode btfElement = pmtTypesNode.addObject();
			btfElement.put("textFieldHtmlID", "sendParameters_" + pmtTypeName + "_btf");
			btfElement.put("buttonHtmlID", pmtTypeName + "_modify_button");
			btfElement.put("fetchTypeOrPmtTypeName", pmtTypeName);

			ObjectNode btfVopElement = pmtTypesNode.addObject();
			btfVopElement.put("textFieldHtmlID", "sendParametersVop_" + pmtTypeName + "_btf_vop");
			btfVopElement.put("buttonHtmlID", pmtTypeName + "_vop_modify_button");
			btfVopElement.put("fetchTypeOrPmtTypeName", pmtTypeName + "_VOP");
		}

		// Fixed elements for the fetch-type fields follow the payment types. Each text field id
		// equals the form field name, and each button id is that name plus _modify_button.
		ObjectNode btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "statementFetchType");
		btfElement.put("buttonHtmlID", "statementFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "statements");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "adviceFetchType");
		btfElement.put("buttonHtmlID", "adviceFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "advices");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "creditAdvicesForSepaInstantCreditTransfersFetchType");
		btfElement.put("buttonHtmlID", "creditAdvicesForSepaInstantCreditTransfersFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "creditAdvicesForInstantTransfers");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "batchedTransactionFilesFetchType");
		btfElement.put("buttonHtmlID", "batchedTransactionFilesFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "batchedTransactions");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "bkaFetchType");
		btfElement.put("buttonHtmlID", "bkaFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "bka");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "bkiFetchType");
		btfElement.put("buttonHtmlID", "bkiFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "bki");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "notificationsSepaTransferFetchType");
		btfElement.put("buttonHtmlID", "notificationsSepaTransferFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepa");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "notificationsSepaInstantTransferFetchType");
		btfElement.put("buttonHtmlID", "notificationsSepaInstantTransferFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaInstant");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "notificationsSepaDebitFetchType");
		btfElement.put("buttonHtmlID", "notificationsSepaDebitFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaDEBIT");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "notificationsSepaCallbackFetchType");
		btfElement.put("buttonHtmlID", "notificationsSepaCallbackFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaCallback");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "notificationsSepaForeignFetchType");
		btfElement.put("buttonHtmlID", "notificationsSepaForeignFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaForeign");

		btfElement = pmtTypesNode.addObject();
		btfElement.put("textFieldHtmlID", "notificationsVopFetchType");
		btfElement.put("buttonHtmlID", "notificationsVopFetchType_modify_button");
		btfElement.put("fetchTypeOrPmtTypeName", "notificationsVop");

		// Same encoding as loadJsParameters.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Check, if a field is enabled and therefor will be processed. Checks the permission to modify the bank and, for
	 * some fields, further conditions.
	 *
	 * @param fieldName    name of the field to be checked: The name must exist in object scope as string!
	 * @param bank         bank settings
	 * @param loggedInUser logged-in user
	 * @return True, if the field is enabled and shall be processed
	 */
	public static boolean isFieldEnabled(String fieldName, BankSettings bank, User loggedInUser) {
		// A null user or a user without modify permission disables every field, so saveForm then
		// leaves all guarded bank values unchanged.
		if (loggedInUser == null || !Banks.canUserModifyBank(loggedInUser, bank)) {
			return false;
		}
		switch (fieldName) {
			case "authHash", "encHash" -> {
				// The hash fields are editable only when BankUtils.hasExpectedHashValues reports
				// true for the bank.
				return BankUtils.hasExpectedHashValues(bank);
			}
			case "transportOnly", "users" -> {
				// transportOnly and the user assignments also need an admin, or a user whose
				// managed tenants contain the bank's tenant.
				return loggedInUser.isAdmin() || loggedInUser.getManagedTenants().contains(bank.getTenant());
			}
			default -> {
				// Every other name is enabled once the modify check has passed, including a name
				// that matches no field.
				return true;
			}
		}
	}

	/**
	 * Fill the form with information of a bank settings object and the bank user of the given user (if present).
	 *
	 * @param bank        bank settings
	 * @param user        logged-in user
	 * @return filled form
	 */
	public static BankDetailsForm fillForm(BankSettings bank, User user) {
		// Null when the user has no bank user at this bank; orderNumber and userId then stay null.
		BankUser bankUser = BankUser.findBankUser(bank, user);

		BankDetailsForm result = new BankDetailsForm();
		result.databaseId = bank.getBankId();
		result.tenant = bank.getTenant().getId();
		result.name = bank.getDisplayName();
		result.url = bank.getUrl();
		result.hostId = bank.getHostId();
		result.customerId = bank.getCustomerId();
		result.countryCode = bank.getCountryCode();
		// Both country fields start with the stored code.
		result.oldCountryCode = bank.getCountryCode();
		result.icon = Banks.getBankIcon(bank);
		result.vopActivated = bank.isVopActivated();
		result.vopMandatory = bank.isVopMandatory();

		// The stored flag is a nullable Boolean; on null the primitive field keeps false instead
		// of failing on unboxing.
		if (bank.getTransportOnly() != null) {
			result.transportOnly = bank.getTransportOnly();
		}

		if (bankUser != null) {
			result.orderNumber = bankUser.getOrderNumber();
			result.userId = bankUser.getDefaultUser();
		}

		// Hash... values
		ProtocolVersion protocolVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
		// Versions up to and including H002 show the E001/X001 digests; every later version shows
		// E002/X002.
		if (protocolVersion.compareTo(ProtocolVersion.H002) <= 0) {
			result.encHash = bank.getExpectedDigestE001();
			result.authHash = bank.getExpectedDigestX001();
		} else {
			result.encHash = bank.getExpectedDigestE002();
			result.authHash = bank.getExpectedDigestX002();
		}

		// Fills the form's users map with one state name per user of the bank's tenant.
		fillUserMap(result.users, bank);

		// Statements
		CMBank cmBank = CMBank.get(bank);

		result.statementActive = cmBank.isStatementFetchActivated();
		// A null stored format leaves the form field null; a null fetch mode keeps the field's
		// DATE default.
		if (cmBank.getStatementFormat() != null) {
			result.statementFormat = cmBank.getStatementFormat().name();
		}
		result.statementFetchType = cmBank.getStatementFetchType();
		result.statementLastFetch = cmBank.getLastStaFetchDate();
		if (cmBank.getStaFetchMode() != null) {
			result.statementFetchMode = cmBank.getStaFetchMode().name();
		}

		// VMK
		result.adviceActive = cmBank.isAdviceFetchActivated();
		if (cmBank.getAdviceFormat() != null) {
			result.adviceFormat = cmBank.getAdviceFormat().name();
		}
		result.adviceFetchType = cmBank.getAdviceFetchType();
		result.adviceLastFetch = cmBank.getLastVmkFetchDate();
		if (cmBank.getVmkFetchMode() != null) {
			result.adviceFetchMode = cmBank.getVmkFetchMode().name();
		}
		result.adviceCumulative = cmBank.getCumulativeAdviceProvision();
		result.adviceMultipleBooking = cmBank.getMultidaysAdviceRepeated();

		// Credit Advices
		result.creditAdvicesForSepaInstantCreditTransfersActive = cmBank.isCreditAdviceFetchActivated();
		// The format is always set to CAMT054, the only option dtiFormats offers, whatever is
		// stored.
		result.creditAdvicesForSepaInstantCreditTransfersFormat = "CAMT054";
		result.creditAdvicesForSepaInstantCreditTransfersFetchType = cmBank.getCreditAdviceFetchType();
		result.creditAdvicesForSepaInstantCreditTransfersLastFetch = cmBank.getLastCreditAdviceFetchDate();
		if (cmBank.getCreditAdviceFetchMode() != null) {
			result.creditAdvicesForSepaInstantCreditTransfersFetchMode = cmBank.getCreditAdviceFetchMode().name();
		}
		result.vbCalculationWithCreditAdvices = cmBank.vbCalculationWithCreditAdvices();

		// Batched transaction files: C54
		result.batchedTransactionFilesActive = cmBank.isC54FetchActivated();
		// Batched transaction files likewise always show CAMT054.
		result.batchedTransactionFilesFormat = "CAMT054";
		result.batchedTransactionFilesFetchType = cmBank.getC54FetchType();
		result.batchedTransactionFilesLastFetch = cmBank.getLastC54FetchDate();
		if (cmBank.getC54FetchMode() != null) {
			result.batchedTransactionFilesFetchMode = cmBank.getC54FetchMode().name();
		}

		// BKA Statements
		result.bkaActive = cmBank.isBkaFetchActivated();
		result.bkaFetchType = cmBank.getBkaFetchType();
		result.bkaLastFetch = cmBank.getLastBkaFetchDate();
		if (cmBank.getBkaFetchMode() != null) {
			result.bkaFetchMode = cmBank.getBkaFetchMode().name();
		}

		// BKI Statements
		result.bkiActive = cmBank.isBkiFetchActivated();
		result.bkiFetchType = cmBank.getBkiFetchType();
		result.bkiLastFetch = cmBank.getLastBkiFetchDate();
		if (cmBank.getBkiFetchMode() != null) {
			result.bkiFetchMode = cmBank.getBkiFetchMode().name();
		}

		// Protocols
		CustomerProtocolSettings protocolHandler = CustomerProtocolSettings.byBank(bank);
		result.protocolActive = protocolHandler.isProtocolActivated();
		if (protocolHandler.getProtocolFormat() != null) {
			result.protocolFormat = protocolHandler.getProtocolFormat().name();
		}
		result.protocolLastFetch = protocolHandler.getLastProtocolFetchDate();
		if (protocolHandler.getProtocolFetchMode() != null) {
			result.protocolFetchMode = protocolHandler.getProtocolFetchMode().name();
		}

		// Notifications
		NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);
		result.notificationsActive = notificationsHandler.isActivated();
		result.notificationsLastFetch = notificationsHandler.getLastFetchDate();
		// Unlike the CMBank modes, the notification fetch mode is read without a null check.
		result.notificationsFetchMode = notificationsHandler.getFetchMode().name();
		// Credit Notifications
		result.notificationsSepaTransferActive = notificationsHandler.fetchCreditNotifications();
		result.notificationsSepaTransferFetchType = notificationsHandler.getFetchTypeForCreditNotifications();
		// Instant Notifications
		result.notificationsSepaInstantTransferActive = notificationsHandler.fetchInstantNotifications();
		result.notificationsSepaInstantTransferFetchType = notificationsHandler.getFetchTypeForInstantNotifications();
		// Debit Notifications
		result.notificationsSepaDebitActive = notificationsHandler.fetchDebitNotifications();
		result.notificationsSepaDebitFetchType = notificationsHandler.getFetchTypeForDebitNotifications();
		// Callback Notifications
		result.notificationsSepaCallbackActive = notificationsHandler.fetchCallbackNotifications();
		result.notificationsSepaCallbackFetchType = notificationsHandler.getFetchTypeForCallbackNotifications();
		// Foreign Notifications
		result.notificationsSepaForeignActive = notificationsHandler.fetchForeignNotifications();
		result.notificationsSepaForeignFetchType = notificationsHandler.getFetchTypeForForeignNotifications();
		// VOP Notifications
		result.notificationsVopActive = notificationsHandler.fetchVopNotifications();
		result.notificationsVopFetchType = notificationsHandler.getFetchTypeForVopNotifications();

		// Send Parameters
		result.sendParameters = new HashMap<>();
		boolean includeCOR1 = PaymentUtils.isCOR1SupportedByBank(bank);
		// Uses the same COR1 and salary rules as getPmtTypes, so the map covers the types the page
		// lists.
		boolean includeSalaryPmtType = user.isAdmin() || Util.displayOpenSalaries(user);
		List<PaymentTransferType.PmtType> pmtTypes = PaymentUtils.getSupportedPaymentTypes(includeCOR1, includeSalaryPmtType, true);

		for (SendParameters s : SendParameters.getSendParametersForPmtTypes(bank, pmtTypes)) {
			String scheme = s.getScheme() == null ? "" : s.getScheme().name();
			result.sendParameters.put(s.getPmtType(), new SendparameterInputs(s.getOrderType(), s.getOrderTypeVop(), s.getBtf(), s.getBtfVop(), scheme));
		}

		// Payments
		final PaymentProperties paymentProperties = PaymentProperties.findForBank(bank);
		// Null stored flags default to true for DTAZV and MT101 one logical file and to false for
		// the SWIFT header.
		result.dtazvOneLogicalFile = paymentProperties.getDtazvOneLogicalFilePerOrder() != null ? paymentProperties.getDtazvOneLogicalFilePerOrder() : true;
		result.mt101OneLogicalFile = paymentProperties.getMT101OneLogicalFilePerOrder() != null ? paymentProperties.getMT101OneLogicalFilePerOrder() : true;
		result.mt101SwiftHeader = paymentProperties.getMT101SwiftHeader() != null ? paymentProperties.getMT101SwiftHeader() : false;
		result.maxExecutionDate = paymentProperties.getSepaMaxExecDate();
		result.leadTimeForDebits = paymentProperties.getSepaLeadTimeForDebits();
		result.urgentPaymentNumberPerFile = paymentProperties.getSepaMaxUrgentPaymentsPerFile();

		// Null numbers default to 15, 1 and 0, the same defaults saveForm applies to empty inputs.
		if (result.maxExecutionDate == null) result.maxExecutionDate = 15;
		if (result.leadTimeForDebits == null) result.leadTimeForDebits = 1;
		if (result.urgentPaymentNumberPerFile == null) result.urgentPaymentNumberPerFile = 0;

		// DES
		final DsBank dsBank = DsBank.get(bank);
		// DES settings come from the DsBank record for the bank.
		result.desActive = dsBank.isActivated();
		result.desHvz = dsBank.isHvz();

		return result;
	}

	/**
	 * Fill the map of users with their permission.
	 *
	 * @param userMap filled map
	 * @param forBank bank to which the permissions apply
	 */
	private static void fillUserMap(Map<Integer, String> userMap, BankSettings forBank) {
		// Every user of the bank's tenant gets an entry: REMOVED without a bank user, otherwise
		// DEACTIVATED or ACTIVATED according to BankUtils.isDeactivated. Existing map entries with
		// the same ID are overwritten, and saveForm calls this on a fresh map to capture the
		// stored states before comparing them with the submitted ones.
		List<User> allUsers = User.getAllForTenants(Collections.singletonList(forBank.getTenant()), true);
		for (User user : allUsers) {
			BankUser bankUser = BankUser.findBankUser(forBank, user);
			BankDetails.USER_ACTIVATION_OPTION state = BankDetails.USER_ACTIVATION_OPTION.REMOVED;
			if (bankUser != null) {
				// bank user found, but what state is it in?
				if (BankUtils.isDeactivated(bankUser)) {
					// bank user is deactivated
					state = BankDetails.USER_ACTIVATION_OPTION.DEACTIVATED;
				} else {
					// bank user is activated
					state = BankDetails.USER_ACTIVATION_OPTION.ACTIVATED;
				}
			}
			// States are stored as enum names, matching the string values the form binds and
			// saveForm reads back with valueOf.
			userMap.put(user.getId(), state.name());
		}
	}

	/**
	 * Validates the bank details form.
	 * <p>
	 * Fields are trimmed and upper cased, if necessary.
	 *
	 * @return List of potential validation errors. can also be null
	 */
	public List<ValidationError> validate(Messages messages) {
		// Trimming happens before any check, and the trimmed values stay in the fields for
		// saveForm.
		name = StringUtils.trim(name);
		url = StringUtils.trim(url);
		hostId = StringUtils.trim(hostId);
		customerId = StringUtils.trim(customerId);
		userId = StringUtils.trim(userId);
		// Hashes are upper-cased and stripped of all whitespace, so a digest pasted in blocks such
		// as "ab 12 cd" becomes "AB12CD" before the hex and length checks.
		encHash = StringUtils.trimAndUpperCase(encHash);
		encHash = StringUtils.removeAllWhitespace(encHash);
		authHash = StringUtils.trimAndUpperCase(authHash);
		authHash = StringUtils.removeAllWhitespace(authHash);
		orderNumber = StringUtils.trimAndUpperCase(orderNumber);

		List<ValidationError> errors = new ArrayList<>();

		try {
			// Any parse failure, including a null url after trimming or a relative URI that toURL
			// rejects, lands in the broad catch as an invalid URL. A parseable URL with another
			// protocol, such as http, gets the no-HTTPS error instead.
			URL u = new URI(url).toURL();
			if (!u.getProtocol().equalsIgnoreCase("https")) {
				errors.add(new ValidationError("url", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.urlNoHttps")));
			}
		} catch (Exception mal) {
			errors.add(new ValidationError("url", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidUrl")));
		}

		// Null or empty identifiers skip the pattern checks here; only non-empty values must match
		// the EBICS patterns.
		if (hostId != null && !hostId.isEmpty() && !StringUtils.check(hostId, RegularExpressions.EBICS_V24_HOST_ID)) {
			errors.add(new ValidationError("hostId", "bankdetails.hostid.invalid"));
		}
		if (customerId != null && !customerId.isEmpty() && !StringUtils.check(customerId, RegularExpressions.EBICS_V24_PARTNER_ID)) {
			errors.add(new ValidationError("customerId", "general.error.invalidCharacters"));
		}
		// Looks for banks with the same url, hostId and customerId in the form's tenant, or in the
		// default tenant when tenant is null.
		List<BankSettings> duplicates = BankSettings.findByCustomer(url, hostId, customerId, tenant == null ? Tenant.getDefaultTenant() : Tenant.findById(tenant));
		if (databaseId != null) {
			// When editing, the bank itself is filtered out by its ID, so only other banks count
			// as duplicates.
			duplicates = duplicates.stream().filter(b -> !Objects.equals(b.getBankId(), databaseId)).toList();
		}
		// A duplicate marks all three identifying fields with the same message.
		if (!duplicates.isEmpty()) {
			errors.add(new ValidationError("url", "bank.create.alreadyexists"));
			errors.add(new ValidationError("hostId", "bank.create.alreadyexists"));
			errors.add(new ValidationError("customerId", "bank.create.alreadyexists"));
		}
		if (userId != null && !userId.isEmpty() && !StringUtils.check(userId, RegularExpressions.EBICS_V24_USER_ID)) {
			errors.add(new ValidationError("userId", "general.error.invalidCharacters"));
		}
		if (encHash != null && !encHash.isEmpty()) {
			if (!StringUtils.check(encHash, RegularExpressions.HEX_STRING)) {
				errors.add(new ValidationError("encHash", "bankdetails.hash.hexValue"));
			}
			// Length and hex checks are independent, so one digest can collect both errors; a
			// 65-character hex value fails only the length check.
			if (encHash.length() > 64) {
				errors.add(new ValidationError("encHash", "bankdetails.hash.invalid"));
			}
		}
		if (authHash != null && !authHash.isEmpty()) {
			if (!StringUtils.check(authHash, RegularExpressions.HEX_STRING)) {
				errors.add(new ValidationError("authHash", "bankdetails.hash.hexValue"));
			}
			if (authHash.length() > 64) {
				errors.add(new ValidationError("authHash", "bankdetails.hash.invalid"));
			}
		}
		// Non-empty fetch types must be an order type, a BTF service string or a French file type;
		// BKA below accepts only the first two, and BKI and notification fetch types are not
		// checked here.
		if (statementFetchType != null && !statementFetchType.isEmpty()) {
			if (!StringUtils.check(statementFetchType, RegularExpressions.ORDER_TYPE)
					&& !StringUtils.check(statementFetchType, RegularExpressions.BTF_SERVICE_PATTERN)
					&& !StringUtils.check(statementFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
				errors.add(new ValidationError("statementFetchType", "bankdetails.fetchType.invalid"));
			}
		}
		if (adviceFetchType != null && !adviceFetchType.isEmpty()) {
			if (!StringUtils.check(adviceFetchType, RegularExpressions.ORDER_TYPE)
					&& !StringUtils.check(adviceFetchType, RegularExpressions.BTF_SERVICE_PATTERN)
					&& !StringUtils.check(adviceFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
				errors.add(new ValidationError("adviceFetchType", "bankdetails.fetchType.invalid"));
			}
		}
		if (creditAdvicesForSepaInstantCreditTransfersFetchType != null && !creditAdvicesForSepaInstantCreditTransfersFetchType.isEmpty()) {
			if (!StringUtils.check(creditAdvicesForSepaInstantCreditTransfersFetchType, RegularExpressions.ORDER_TYPE)
					&& !StringUtils.check(creditAdvicesForSepaInstantCreditTransfersFetchType, RegularExpressions.BTF_SERVICE_PATTERN)
					&& !StringUtils.check(creditAdvicesForSepaInstantCreditTransfersFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
				errors.add(new ValidationError("creditAdvicesForSepaInstantCreditTransfersFetchType", "bankdetails.fetchType.invalid"));
			}
		}
		if (batchedTransactionFilesFetchType != null && !batchedTransactionFilesFetchType.isEmpty()) {
			if (!StringUtils.check(batchedTransactionFilesFetchType, RegularExpressions.ORDER_TYPE)
					&& !StringUtils.check(batchedTransactionFilesFetchType, RegularExpressions.BTF_SERVICE_PATTERN)
					&& !StringUtils.check(batchedTransactionFilesFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
				errors.add(new ValidationError("batchedTransactionFilesFetchType", "bankdetails.fetchType.invalid"));
			}
		}
		if (bkaFetchType != null && !bkaFetchType.isEmpty()) {
			if (!StringUtils.check(bkaFetchType, RegularExpressions.ORDER_TYPE)
					&& !StringUtils.check(bkaFetchType, RegularExpressions.BTF_SERVICE_PATTERN)) {
				errors.add(new ValidationError("bkaFetchType", "bankdetails.fetchType.invalid"));
			}
		}

		// Every send parameter must have a valid orderType and btf, while orderTypeVop and btfVop
		// are checked only when not null. Error keys follow the form's map binding, for example
		// sendParameters[SEPA_TRANSFER].btf.
		for (Map.Entry<PaymentTransferType.PmtType, SendparameterInputs> entry : sendParameters.entrySet()) {
			String pmtTypeName = entry.getKey().name();
			SendparameterInputs sendParameter = entry.getValue();
			if (!StringUtils.check(sendParameter.orderType, RegularExpressions.ORDER_TYPE)) {
				final String errorKey = String.format("sendParameters[%s].orderType", pmtTypeName);
				errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.orderType"));
			}
			if (sendParameter.orderTypeVop != null && !StringUtils.check(sendParameter.orderTypeVop, RegularExpressions.ORDER_TYPE)) {
				final String errorKey = String.format("sendParameters[%s].orderTypeVop", pmtTypeName);
				errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.orderType"));
			}
			if (!StringUtils.check(sendParameter.btf, RegularExpressions.BTF_SERVICE_PATTERN)) {
				final String errorKey = String.format("sendParameters[%s].btf", pmtTypeName);
				errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.btf"));
			}
			if (sendParameter.btfVop != null && !StringUtils.check(sendParameter.btfVop, RegularExpressions.BTF_SERVICE_PATTERN)) {
				final String errorKey = String.format("sendParameters[%s].btfVop", pmtTypeName);
				errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.btf"));
			}
		}
		// Activating VOP requires the electronic statement display to stay on, and the error is
		// attached to desActive.
		if (vopActivated && !desActive) {
			errors.add(new ValidationError("desActive", "users.warning.disablingEdsWithVOP"));
		}

		// Returns null rather than an empty list when every check passed.
		return errors.isEmpty() ? null : errors;
	}

	/**
	 * Save the filled form, that means: Perform all these changes to the passed bank settings object, that are enabled
	 * on the user interface.
	 *
	 * @param loggedInUser     logged in user
	 * @param bank             bank settings object, that shall be modified
	 * @param operatorBankUser bank user, that shall be modified (can also be null, if no bank user exists at the moment)
	 */
	public void saveForm(User loggedInUser, BankSettings bank, BankUser operatorBankUser) {
		// Writes enabled fields back in a fixed order. First the bank itself and its save, then
		// the country-dependent payment tables and the audit entries, followed by CMBank, protocol
		// settings, notification settings, send parameters, payment properties and DsBank, each
		// saved separately. Change flags are taken before each setter so logging can follow
		// bank.save().
		AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
		// Stays false until a specific audit entry is written; only then is the generic "bank
		// modified" entry at the end skipped.
		boolean detailsLogged = false;

		// Bank
		String oldName = bank.getDisplayName();
		boolean nameChanged = false;
		if (isFieldEnabled("name", bank, loggedInUser)) {
			// The stored value is compared before the setter, so nameChanged reflects the user's
			// edit.
			nameChanged = !Objects.equals(oldName, name);
			bank.setDisplayName(name);
		}
		String oldUrl = bank.getUrl();
		boolean urlChanged = false;
		if (isFieldEnabled("url", bank, loggedInUser)) {
			urlChanged = !Objects.equals(oldUrl, url);
			bank.setUrl(url);
		}
		String oldHostId = bank.getHostId();
		boolean hostIdChanged = false;
		if (isFieldEnabled("hostId", bank, loggedInUser)) {
			hostIdChanged = !Objects.equals(oldHostId, hostId);
			bank.setHostId(hostId);
		}
		String oldCustomerId = bank.getCustomerId();
		boolean customerIdChanged = false;
		if (isFieldEnabled("customerId", bank, loggedInUser)) {
			customerIdChanged = !Objects.equals(oldCustomerId, customerId);
			bank.setCustomerId(customerId);
		}
		String oldCountry = bank.getCountryCode();
		boolean countryChanged = false;
		if (isFieldEnabled("countryCode", bank, loggedInUser)) {
			// Compared with the stored code before the setter; the old code kept in oldCountry
			// feeds the payment table update after the save.
			countryChanged = !Objects.equals(countryCode, bank.getCountryCode());
			bank.setCountryCode(countryCode);
		}
		boolean transportOnlyChanged = false;
		if (isFieldEnabled("transportOnly", bank, loggedInUser)) {
			// Compares the boxed form flag with the stored Boolean, so a stored null counts as
			// changed even when the form says false.
			transportOnlyChanged = !Objects.equals(transportOnly, bank.getTransportOnly());
			bank.setTransportOnly(transportOnly);
		}
		boolean vopActivatedChanged = false;
		if (isFieldEnabled("vopActivated", bank, loggedInUser)) {
			// VOP flags follow the same pattern: capture the change, then store the submitted
			// value.
			vopActivatedChanged = !Objects.equals(vopActivated, bank.isVopActivated());
			bank.setVopActivated(vopActivated);
		}
		boolean vopMandatoryChanged = false;
		if (isFieldEnabled("vopMandatory", bank, loggedInUser)) {
			vopMandatoryChanged = !Objects.equals(vopMandatory, bank.isVopMandatory());
			bank.setVopMandatory(vopMandatory);
		}

		if (operatorBankUser != null) {
			String oldUserId = operatorBankUser.getDefaultUser();
			// An empty or unchanged userId keeps the current default user; only a different,
			// non-empty value updates the bank user.
			boolean userIdChanged = userId != null && !userId.isEmpty() && !Objects.equals(oldUserId, userId);
			if (userIdChanged) {
				BankUtils.updateBankUser(operatorBankUser, userId, BLLoggerPlay.getLogger());
			}
		}

		// The icon is stored without an isFieldEnabled check.
		Banks.setBankIcon(bank, icon);

		Set<User> addedBankUsers = new HashSet<>();
		Set<User> removedBankUsers = new HashSet<>();
		// Compares the stored state of each tenant user with the submitted one and acts only where
		// they differ.
		if (isFieldEnabled("users", bank, loggedInUser)) {
			Map<Integer, String> oldUserStates = new HashMap<>();
			fillUserMap(oldUserStates, bank);
			// Iterates the stored states, so only users of the bank's tenant can change; a
			// submitted ID outside the tenant is ignored.
			for (Integer userId : oldUserStates.keySet()) {
				User user = DB.find(User.class).where().eq("id", userId).findOne();
				if (user == null) {
					BLLoggerPlay.warning("Could not find user with ID " + userId);
					continue;
				}
				BankUser bankUser = BankUser.findBankUser(bank, user);
				// Both states are parsed back from their enum names; the submitted map uses the
				// same names fillForm wrote.
				BankDetails.USER_ACTIVATION_OPTION oldState = BankDetails.USER_ACTIVATION_OPTION.valueOf(oldUserStates.get(userId));
				BankDetails.USER_ACTIVATION_OPTION newState = BankDetails.USER_ACTIVATION_OPTION.valueOf(users.get(userId));
				if (oldState != newState) {
					switch (newState) {
						case ACTIVATED, DEACTIVATED -> {
							// Activating or deactivating a user who has no bank user creates one
							// first and grants it every send order type of the bank. Only such
							// newly created bank users are logged as added.
							if (bankUser == null) {
								bankUser = BankUser.createBankUser(bank, user);
								// A newly added bank user gets permissions for all send order types of the bank.
								for (OrderType o : OrderType.findSendOrderTypesForBank(bank)) {
									UserPermission userPermission = new UserPermission();
									userPermission.setBankUser(bankUser);
									userPermission.setOrderType(o);
									userPermission.save();
								}
								addedBankUsers.add(user);
							}
							// The deactivated flag then follows the new state, also for users who
							// already had a bank user.
							bankUser.setDeactivated(newState == BankDetails.USER_ACTIVATION_OPTION.DEACTIVATED);
							bankUser.save();
						}
						case REMOVED -> {
							// Removing deletes the bank user if one exists; a user already without
							// a bank user produces no log entry.
							if (bankUser != null) {
								bankUser.delete();
								removedBankUsers.add(user);
							}
						}
						default -> {
						}
					}
				}
			}
		}

		// Names of the changed digests, null if unchanged
		String eHashChanged = null;
		// Each holds the digest name for the audit log, such as "E002", or stays null when that
		// digest was not changed.
		String xHashChanged = null;

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
		// Only exactly H002 writes E001/X001 here, and every other version writes E002/X002. An
		// empty hash input never clears a stored digest.
		if (ProtocolVersion.H002.equals(protocolVersion)) {
			if (isFieldEnabled("encHash", bank, loggedInUser) && encHash != null && !encHash.isEmpty()) {
				if (!Objects.equals(bank.getExpectedDigestE001(), encHash)) {
					eHashChanged = "E001";
				}
				bank.setExpectedDigestE001(encHash);
			}
			if (isFieldEnabled("authHash", bank, loggedInUser) && authHash != null && !authHash.isEmpty()) {
				if (!Objects.equals(bank.getExpectedDigestX001(), authHash)) {
					xHashChanged = "X001";
				}
				bank.setExpectedDigestX001(authHash);
			}
		} else {
			if (isFieldEnabled("encHash", bank, loggedInUser) && encHash != null && !encHash.isEmpty()) {
				if (!Objects.equals(bank.getExpectedDigestE002(), encHash)) {
					eHashChanged = "E002";
				}
				bank.setExpectedDigestE002(encHash);
			}
			if (isFieldEnabled("authHash", bank, loggedInUser) && authHash != null && !authHash.isEmpty()) {
				if (!Objects.equals(bank.getExpectedDigestX002(), authHash)) {
					xHashChanged = "X002";
				}
				bank.setExpectedDigestX002(authHash);
			}
		}

		// The bank is saved before the country-dependent update and before any audit entry is
		// written.
		bank.save();

		if (countryChanged) {
			// Receives the already updated bank together with the previous country code.
			SendParameters.updateDefaultTransferTypesInPaymentTables(bank, oldCountry);
		}

		if (nameChanged) {
			logger.logBankRenamed(loggedInUser, bank, oldName);
			detailsLogged = true;
		}
		if (urlChanged) {
			logger.logBankUrlChanged(loggedInUser, bank, oldUrl);
			detailsLogged = true;
		}
		if (hostIdChanged) {
			logger.logBankHostIdChanged(loggedInUser, bank, oldHostId);
			detailsLogged = true;
		}
		if (customerIdChanged) {
			logger.logBankCustomerIdChanged(loggedInUser, bank, oldCustomerId);
			detailsLogged = true;
		}
		if (transportOnlyChanged) {
			logger.logBankTransportOnlyChanged(loggedInUser, bank);
			detailsLogged = true;
		}
		if (vopActivatedChanged) {
			logger.logBankVopActivatedChanged(loggedInUser, bank);
			detailsLogged = true;
		}
		if (vopMandatoryChanged) {
			logger.logBankVopMandatoryChanged(loggedInUser, bank);
			detailsLogged = true;
		}
		if (countryChanged) {
			logger.logBankCountryChanged(loggedInUser, bank, oldCountry);
			detailsLogged = true;
		}
		if (eHashChanged != null) {
			// The log receives the digest name, for example E002, together with the new value.
			logger.logBankDigestModified(loggedInUser, eHashChanged, bank, encHash);
			detailsLogged = true;
		}
		if (xHashChanged != null) {
			logger.logBankDigestModified(loggedInUser, xHashChanged, bank, authHash);
			detailsLogged = true;
		}
		if (operatorBankUser != null) {
			// The order number is stored whenever a bank user was passed in, with no enabled check
			// and no audit entry.
			operatorBankUser.setOrderNumber(orderNumber);

			// don't log this
			operatorBankUser.save();
		}

		// Added and removed users are logged only after the bank and its settings were saved.
		for (User user : addedBankUsers) {
			logger.logBankAddedUser(loggedInUser, user, bank);
			detailsLogged = true;
		}
		for (User user : removedBankUsers) {
			logger.logBankRemovedUser(loggedInUser, user, bank);
			detailsLogged = true;
		}

		// Statements
		CMBank cmBank = CMBank.get(bank);
		if (isFieldEnabled("statementActive", bank, loggedInUser)) {
			cmBank.setStatementFetchActivated(statementActive);
		}
		// Details are written only while statement fetching is on after the step above, whether
		// the flag came from the form or stayed stored because the checkbox was disabled. With
		// fetching off, the stored format, type, date and mode stay as they were.
		if (cmBank.isStatementFetchActivated()) {
			if (isFieldEnabled("statementFormat", bank, loggedInUser)) {
				// Replacement for use of enums
				switch (statementFormat) {
					case "MT940":
						cmBank.setStatementFormat(CMBank.StatementFormat.MT940);
						break;
					case "CFONB120":
						cmBank.setStatementFormat(CMBank.StatementFormat.CFONB120);
						break;
					case "CAMT053":
						cmBank.setStatementFormat(CMBank.StatementFormat.CAMT053);
						break;
					default:
						//Nothing
						break;
				}
			}
			if (isFieldEnabled("statementFetchType", bank, loggedInUser)) {
				cmBank.setStatementFetchType(statementFetchType);
			}
			if (isFieldEnabled("statementLastFetch", bank, loggedInUser) && statementLastFetch != null) {
				// The date is passed into YYMMDD as epoch milliseconds; a null date keeps the
				// stored one.
				cmBank.setLastStaFetchDate(new YYMMDD(statementLastFetch.getTime()));
			}
			if (isFieldEnabled("statementFetchMode", bank, loggedInUser)) {
				// Anything but exactly "NEW", including null, selects DATE.
				if ("NEW".equals(statementFetchMode)) {
					cmBank.setStaFetchMode(CmBank.FetchMode.NEW);
				} else {
					cmBank.setStaFetchMode(CmBank.FetchMode.DATE);
				}
			}
		}
		if (isFieldEnabled("adviceActive", bank, loggedInUser)) {
			cmBank.setAdviceFetchActivated(adviceActive);
		}
		// Set when a setting that feeds the value balance calculation changed; the recalculation
		// runs only after cmBank.save().
		boolean updateVB = false;
		if (cmBank.isAdviceFetchActivated()) {
			if (isFieldEnabled("adviceFormat", bank, loggedInUser)) {
				// Replacement for use of enums
				switch (adviceFormat) {
					case "MT942":
						cmBank.setAdviceFormat(CMBank.AdviceFormat.MT942);
						break;
					case "CAMT052":
						cmBank.setAdviceFormat(CMBank.AdviceFormat.CAMT052);
						break;
					default:
						//Nothing
						break;
				}
			}
			if (isFieldEnabled("adviceFetchType", bank, loggedInUser)) {
				cmBank.setAdviceFetchType(adviceFetchType);
				// The advice last-fetch date is written only together with the fetch type, that
				// is, only when adviceFetchType is enabled.
				if (adviceLastFetch != null) {
					cmBank.setLastVmkFetchDate(new YYMMDD(adviceLastFetch.getTime()));
				}
			}
			if (isFieldEnabled("adviceFetchMode", bank, loggedInUser)) {
				if ("NEW".equals(adviceFetchMode)) {
					cmBank.setVmkFetchMode(CmBank.FetchMode.NEW);
				} else {
					cmBank.setVmkFetchMode(CmBank.FetchMode.DATE);
				}
			}
			// Stored values are read before the setters and compared with the submitted values. A
			// stored cumulative flag of false and a submitted true, for example, sets updateVB.
			boolean oldValue = cmBank.getCumulativeAdviceProvision();
			boolean oldValue2 = cmBank.getMultidaysAdviceRepeated();
			if (isFieldEnabled("adviceCumulative", bank, loggedInUser)) {
				cmBank.setCumulativeAdviceProvision(adviceCumulative);
			}
			if (isFieldEnabled("adviceMultipleBooking", bank, loggedInUser)) {
				cmBank.setMultidaysAdviceRepeated(adviceMultipleBooking);
			}

			if (oldValue != adviceCumulative ||
					oldValue2 != adviceMultipleBooking) {
				updateVB = true;
			}
		}

		// Check if credit advices settings were changed
		if (isFieldEnabled("creditAdvicesForSepaInstantCreditTransfersActive", bank, loggedInUser)) {
			cmBank.setCreditAdviceFetchActivated(creditAdvicesForSepaInstantCreditTransfersActive);
		}
		// Credit advice details follow the same rule as statements: written only while this fetch
		// is active after the step above.
		if (cmBank.isCreditAdviceFetchActivated()) {
			if (isFieldEnabled("creditAdvicesForSepaInstantCreditTransfersFetchType", bank, loggedInUser)) {
				cmBank.setCreditAdviceFetchType(creditAdvicesForSepaInstantCreditTransfersFetchType);
				if (creditAdvicesForSepaInstantCreditTransfersLastFetch != null) {
					cmBank.setLastCreditAdviceFetchDate(new YYMMDD(creditAdvicesForSepaInstantCreditTransfersLastFetch.getTime()));
				}
			}
			if (isFieldEnabled("creditAdvicesForSepaInstantCreditTransfersFetchMode", bank, loggedInUser)) {
				if ("NEW".equals(creditAdvicesForSepaInstantCreditTransfersFetchMode)) {
					cmBank.setCreditAdviceFetchMode(CmBank.FetchMode.NEW);
				} else {
					cmBank.setCreditAdviceFetchMode(CmBank.FetchMode.DATE);
				}
			}
			// The stored flag is read before the setter, and a difference from the submitted flag
			// also requests the value balance update.
			boolean oldValue = cmBank.vbCalculationWithCreditAdvices();
			if (isFieldEnabled("vbCalculationWithCreditAdvices", bank, loggedInUser)) {
				cmBank.setVbCalculationWithCreditAdvices(vbCalculationWithCreditAdvices);
			}
			if (oldValue != vbCalculationWithCreditAdvices) {
				updateVB = true;
			}
		}

		// Check if batched transactions file settings were changed
		if (isFieldEnabled("batchedTransactionFilesActive", bank, loggedInUser)) {
			cmBank.setC54FetchActivated(batchedTransactionFilesActive);
		}
		// C54 details are written only while batched transaction file fetching is active; the
		// last-fetch date goes with the fetch type.
		if (cmBank.isC54FetchActivated()) {
			if (isFieldEnabled("batchedTransactionFilesFetchType", bank, loggedInUser)) {
				cmBank.setC54FetchType(batchedTransactionFilesFetchType);
				if (batchedTransactionFilesLastFetch != null) {
					cmBank.setLastC54FetchDate(new YYMMDD(batchedTransactionFilesLastFetch.getTime()));
				}
			}
			if (isFieldEnabled("batchedTransactionFilesFetchMode", bank, loggedInUser)) {
				if ("NEW".equals(batchedTransactionFilesFetchMode)) {
					cmBank.setC54FetchMode(CmBank.FetchMode.NEW);
				} else {
					cmBank.setC54FetchMode(CmBank.FetchMode.DATE);
				}
			}
		}

		// Check if BKA fetching was activated and handle details
		boolean bkaActiveNew = cmBank.isBkaFetchActivated();
		// bkaActiveNew stays the stored flag unless the checkbox is enabled, and it decides
		// whether the details below are written.
		if (isFieldEnabled("bkaActive", bank, loggedInUser)) {
			bkaActiveNew = bkaActive;
			cmBank.setBkaFetchActivated(bkaActive);
		}
		if (bkaActiveNew) {
			if (isFieldEnabled("bkaLastFetch", bank, loggedInUser) && bkaLastFetch != null) {
				cmBank.setLastBkaFetchDate(new YYMMDD(bkaLastFetch.getTime()));
			}
			if (isFieldEnabled("bkaFetchType", bank, loggedInUser)) {
				String fetchType = StringUtils.checkNullAndTrim(bkaFetchType);
				// empty or default fetch type is stored as null
				if (fetchType.isEmpty() || cmBank.getDefaultBkaFetchType().equals(fetchType)) {
					cmBank.setBkaFetchType(null);
				} else {
					cmBank.setBkaFetchType(fetchType);
				}
			}
			if (isFieldEnabled("bkaFetchMode", bank, loggedInUser)) {
				if ("NEW".equals(bkaFetchMode)) {
					cmBank.setBkaFetchMode(CmBank.FetchMode.NEW);
				} else {
					cmBank.setBkaFetchMode(CmBank.FetchMode.DATE);
				}
			}
		}

		// Check if BKI fetching was activated and handle details
		boolean bkiActiveNew = cmBank.isBkiFetchActivated();
		// Same pattern as BKA: the stored flag applies unless the checkbox is enabled, and empty
		// or default fetch types are stored as null.
		if (isFieldEnabled("bkiActive", bank, loggedInUser)) {
			bkiActiveNew = bkiActive;
			cmBank.setBkiFetchActivated(bkiActive);
		}
		if (bkiActiveNew) {
			if (isFieldEnabled("bkiLastFetch", bank, loggedInUser) && bkiLastFetch != null) {
				cmBank.setLastBkiFetchDate(new YYMMDD(bkiLastFetch.getTime()));
			}
			if (isFieldEnabled("bkiFetchType", bank, loggedInUser)) {
				String fetchType = StringUtils.checkNullAndTrim(bkiFetchType);
				// empty or default fetch type is stored as null
				if (fetchType.isEmpty() || cmBank.getDefaultBkiFetchType().equals(fetchType)) {
					cmBank.setBkiFetchType(null);
				} else {
					cmBank.setBkiFetchType(fetchType);
				}
			}
			if (isFieldEnabled("bkiFetchMode", bank, loggedInUser)) {
				if ("NEW".equals(bkiFetchMode)) {
					cmBank.setBkiFetchMode(CmBank.FetchMode.NEW);
				} else {
					cmBank.setBkiFetchMode(CmBank.FetchMode.DATE);
				}
			}
		}

		// One save covers every CMBank change above, including the activation flags of fetch kinds
		// that are now off.
		cmBank.save();

		if (updateVB) {
			// Runs after the save, for the bank taken from the CMBank.
			ValueBalanceCalculator.updateVBwithAdvicesForBank(cmBank.getBank());
		}
		// Protocols
		CustomerProtocolSettings protocolHandler = CustomerProtocolSettings.byBank(bank);
		// Format and active flag start at the stored values and are replaced by form values only
		// when enabled; set receives both together. ProtocolFormat.valueOf throws for a null or
		// unknown protocolFormat.
		ProtocolFormat newProtocolFormat = protocolHandler.getProtocolFormat();
		if (isFieldEnabled("protocolFormat", bank, loggedInUser)) {
			newProtocolFormat = ProtocolFormat.valueOf(protocolFormat);
		}
		boolean newProtocolActive = protocolHandler.isProtocolActivated();
		if (isFieldEnabled("protocolActive", bank, loggedInUser)) {
			newProtocolActive = protocolActive;
		}
		protocolHandler.set(newProtocolActive, newProtocolFormat);
		if (isFieldEnabled("protocolFetchMode", bank, loggedInUser)) {
			if ("NEW".equals(protocolFetchMode)) {
				protocolHandler.setProtocolFetchMode(CmBank.FetchMode.NEW);
			} else {
				protocolHandler.setProtocolFetchMode(CmBank.FetchMode.DATE);
			}
		}
		// Unlike the other last-fetch dates, a null protocol date is written through as null and
		// clears the stored date.
		if (isFieldEnabled("protocolLastFetch", bank, loggedInUser)) {
			protocolHandler.setLastProtocolFetchDate(protocolLastFetch != null
					? new YYMMDD(protocolLastFetch.getTime())
					: null);
		}

		// Check if notifications fetching was activated and handle details
		NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);
		// Same pattern as BKA and BKI: the stored activation flag applies unless the checkbox is
		// enabled, and the details below are written only while notifications are active.
		boolean notificationsActiveNew = notificationsHandler.isActivated();
		if (isFieldEnabled("notificationsActive", bank, loggedInUser)) {
			notificationsActiveNew = this.notificationsActive;
			notificationsHandler.setIsActivated(this.notificationsActive);
		}
		if (notificationsActiveNew) {
			if (isFieldEnabled("notificationsLastFetch", bank, loggedInUser)) {
				if (notificationsLastFetch != null) {
					// A null notifications date keeps the stored one.
					notificationsHandler.setLastFetchDate(new YYMMDD(this.notificationsLastFetch.getTime()));
				}
			}
			if (isFieldEnabled("notificationsFetchMode", bank, loggedInUser)) {
				if ("NEW".equals(this.notificationsFetchMode)) {
					notificationsHandler.setFetchMode(CmBank.FetchMode.NEW);
				} else {
					notificationsHandler.setFetchMode(CmBank.FetchMode.DATE);
				}
			}
			if (isFieldEnabled("notificationsSepaTransferActive", bank, loggedInUser)) {
				notificationsHandler.setFetchCreditNotifications(this.notificationsSepaTransferActive);
			}
			if (isFieldEnabled("notificationsSepaTransferFetchType", bank, loggedInUser)) {
				String paramString = this.notificationsSepaTransferFetchType;
				notificationsHandler.setFetchTypeForCreditNotifications(paramString);
			}
			if (isFieldEnabled("notificationsSepaInstantTransferActive", bank, loggedInUser)) {
				notificationsHandler.setFetchInstantNotifications(this.notificationsSepaInstantTransferActive);
			}
			if (isFieldEnabled("notificationsSepaInstantTransferFetchType", bank, loggedInUser)) {
				String paramString = this.notificationsSepaInstantTransferFetchType;
				notificationsHandler.setFetchTypeForInstantNotifications(paramString);
			}
			if (isFieldEnabled("notificationsSepaDebitActive", bank, loggedInUser)) {
				notificationsHandler.setFetchDebitNotifications(this.notificationsSepaDebitActive);
			}
			if (isFieldEnabled("notificationsSepaDebitFetchType", bank, loggedInUser)) {
				String paramString = this.notificationsSepaDebitFetchType;
				notificationsHandler.setFetchTypeForDebitNotifications(paramString);
			}
			if (isFieldEnabled("notificationsSepaCallbackActive", bank, loggedInUser)) {
				notificationsHandler.setFetchCallbackNotifications(this.notificationsSepaCallbackActive);
			}
			if (isFieldEnabled("notificationsSepaCallbackFetchType", bank, loggedInUser)) {
				String paramString = this.notificationsSepaCallbackFetchType;
				notificationsHandler.setFetchTypeForCallbackNotifications(paramString);
			}
			if (isFieldEnabled("notificationsSepaForeignAcive", bank, loggedInUser)) {
				notificationsHandler.setFetchForeignNotifications(this.notificationsSepaForeignActive);
			}
			if (isFieldEnabled("notificationsSepaForeignFetchType", bank, loggedInUser)) {
				String paramString = this.notificationsSepaForeignFetchType;
				notificationsHandler.setFetchTypeForForeignNotifications(paramString);
			}
			if (isFieldEnabled("notificationsVopActive", bank, loggedInUser)) {
				notificationsHandler.setFetchVopNotifications(this.notificationsVopActive);
			}
			if (isFieldEnabled("notificationsVopFetchType", bank, loggedInUser)) {
				String paramString = this.notificationsVopFetchType;
				notificationsHandler.setFetchTypeForVopNotifications(paramString);
			}
		}
		// Saved even when notifications are off, so a changed activation flag is kept.
		notificationsHandler.save();

		// Send Parameters
		if (isFieldEnabled("sendParameters", bank, loggedInUser)) {
			// Only types present in the submitted map are loaded and updated, and the keys come
			// from the map fillForm built.
			List<PaymentTransferType.PmtType> pmtTypes = new ArrayList<>(sendParameters.keySet());

			for (SendParameters s : SendParameters.getSendParametersForPmtTypes(bank, pmtTypes)) {
				SendparameterInputs value = sendParameters.get(s.getPmtType());
				s.setOrderType(value.orderType);
				s.setOrderTypeVop(value.orderTypeVop);
				s.setBtf(value.btf);
				s.setBtfVop(value.btfVop);
				// scheme must be null, empty or the exact name of a Scheme constant. Null and empty
				// mean no scheme, and valueOf throws for any other text.
				final PaymentTransferType.Scheme scheme = value.scheme == null || value.scheme.isEmpty() ? null : PaymentTransferType.Scheme.valueOf(value.scheme);
				s.setScheme(scheme);
				// Each send parameter is saved on its own, with the bank passed in.
				s.save(bank);
			}
		}

		// Payments
		final PaymentProperties paymentProperties = PaymentProperties.findForBank(bank);
		// Payment flags are stored only when enabled; all of them are then saved with one call.
		if (isFieldEnabled("dtazvOneLogicalFile", bank, loggedInUser)) {
			paymentProperties.setDtazvOneLogicalFilePerOrder(dtazvOneLogicalFile);
		}
		if (isFieldEnabled("mt101OneLogicalFile", bank, loggedInUser)) {
			paymentProperties.setMT101OneLogicalFilePerOrder(mt101OneLogicalFile);
		}
		if (isFieldEnabled("mt101SwiftHeader", bank, loggedInUser)) {
			paymentProperties.setMT101SwiftHeader(mt101SwiftHeader);
		}
		if (isFieldEnabled("maxExecutionDate", bank, loggedInUser)) {
			// A null input is replaced by the default and also written back into the form field.
			// The defaults 15, 1 and 0 match those in fillForm.
			if (maxExecutionDate == null) maxExecutionDate = 15;
			paymentProperties.setSepaMaxExecDate(maxExecutionDate);
		}
		if (isFieldEnabled("leadTimeForDebits", bank, loggedInUser)) {
			if (leadTimeForDebits == null) leadTimeForDebits = 1;
			paymentProperties.setSepaLeadTimeForDebits(leadTimeForDebits);
		}
		if (isFieldEnabled("urgentPaymentNumberPerFile", bank, loggedInUser)) {
			if (urgentPaymentNumberPerFile == null) urgentPaymentNumberPerFile = 0;
			paymentProperties.setSepaMaxUrgentPaymentsPerFile(urgentPaymentNumberPerFile);
		}
		paymentProperties.save();

		// DES
		final DsBank dsBank = DsBank.get(bank);
		// DES flags are stored independently of each other; the DsBank is saved even when neither
		// field is enabled.
		if (isFieldEnabled("desActive", bank, loggedInUser)) {
			dsBank.setActivated(desActive);
		}
		if (isFieldEnabled("desHvz", bank, loggedInUser)) {
			dsBank.setHvz(desHvz);
		}
		dsBank.save();

		// Ensures every save leaves at least one audit entry, even when nothing specific changed.
		if (!detailsLogged) {
			logger.logBankModified(loggedInUser, bank);
		}
	}

	/**
	 * Send parameter inputs in the user interface.
	 */
	public static class SendparameterInputs {
		/**
		 * Separates the five parts in the single-string form; toString removes it from the first
		 * four parts so that fromString can find the boundaries.
		 */
		private static final char LIMITER = ' ';

		public String orderType;
		public String orderTypeVop;
		public String btf;
		public String btfVop;
		public String scheme;

		public SendparameterInputs() {
		}

		public SendparameterInputs(String orderType, String orderTypeVop, String btf, String btfVop, String scheme) {
			this.orderType = orderType;
			this.orderTypeVop = orderTypeVop;
			this.btf = btf;
			this.btfVop = btfVop;
			this.scheme = scheme;
		}

		/**
		 * Splits a string written by toString at its first four spaces, so "A B C D E" gives
		 * orderType A, orderTypeVop B, btf C, btfVop D and scheme E. Null or empty input returns
		 * null, and empty parts come back as empty strings, not null. With fewer than four spaces
		 * indexOf returns -1 and substring throws. The scheme takes everything after the fourth
		 * space.
		 */
		public static SendparameterInputs fromString(String str) {
			if (str == null || str.isEmpty()) {
				return null;
			}

			int posLimiter1 = str.indexOf(LIMITER); // First limiter
			int posLimiter2 = str.indexOf(LIMITER, posLimiter1 + 1);
			int posLimiter3 = str.indexOf(LIMITER, posLimiter2 + 1);
			int posLimiter4 = str.indexOf(LIMITER, posLimiter3 + 1);

			String orderType = str.substring(0, posLimiter1);
			String orderTypeVop = str.substring(posLimiter1 + 1, posLimiter2);
			String btf = str.substring(posLimiter2 + 1, posLimiter3);
			String btfVop = str.substring(posLimiter3 + 1, posLimiter4);
			String scheme = str.substring(posLimiter4 + 1);

			return new SendparameterInputs(orderType, orderTypeVop, btf, btfVop, scheme);
		}

		@Override
		public String toString() {
			// Spaces inside the first four parts are removed, not escaped, so "A B" becomes "AB".
			// The scheme is only trimmed. With all parts null the result is four spaces, which
			// fromString reads back as five empty strings.
			String orderTypeNonNull = orderType == null ? "" : orderType.replace(String.valueOf(LIMITER), "");
			String orderTypeVopNonNull = orderTypeVop == null ? "" : orderTypeVop.replace(String.valueOf(LIMITER), "");
			String btfNonNull = btf == null ? "" : btf.replace(String.valueOf(LIMITER), "");
			String btfVopNonNull = btfVop == null ? "" : btfVop.replace(String.valueOf(LIMITER), "");
			String schemeNonNull = scheme == null ? "" : scheme;

			// Each part is trimmed again before joining, so leading and trailing whitespace other
			// than spaces is dropped as well.
			return orderTypeNonNull.trim()
					+ LIMITER + orderTypeVopNonNull.trim()
					+ LIMITER + btfNonNull.trim()
					+ LIMITER + btfVopNonNull.trim()
					+ LIMITER + schemeNonNull.trim();
		}
	}
}
