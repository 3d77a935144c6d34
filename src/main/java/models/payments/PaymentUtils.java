/*
 * Static helpers for the payments web UI: localized labels and titles for payment and recipient
 * types, option lists returned as Scala sequences of (value, label) tuples, account and folder
 * lists, address building, purpose-line splitting and Ebean query filters. Payment-type lists flow
 * from getSupportedPaymentTypes through the permission check in the private getPaymentTypes, and
 * each public list method then drops its own excluded types plus the branding's exclusions.
 * Account lists come from getAccounts, which maps each bank connection to the transfer codes it
 * may use and loads accounts through PermissionsLoader; the results are then labelled and sorted.
 * setupPaymentQuery and buildExpressionForPmtTypePermissions add folder, salary, version and
 * permission conditions to an existing query in place. The only mutable shared state is the public
 * static flag SHOW_AUSTRIAN_PAYMENT_TYPES, which several list builders read on each call.
 */
package models.payments;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Accounts;
import controllers.BLSyncCache;
import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.CountriesLoader;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.PermissionsLoader;
import de.businesslogics.banking.api.PermissionsLoader.AccountType;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.sepa.SepaDebitType;
import de.businesslogics.banking.api.sepa.SepaOriginatorData;
import de.businesslogics.banking.api.sepa.SepaSchemeHandler;
import de.businesslogics.banking.api.sepa.SepaSequenceType;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AwzelEntry;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUserHtdInfo;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.HistoryLog.Version;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.PeriodicPayment.ExecutionInterval;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.Send.State;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.banking.payments.api.CurrenciesLoader;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.sepa.api.SepaCallbackApi;
import de.businesslogics.banking.transfer.api.SendOrderHandler;
import de.businesslogics.banking.transfer.api.SendUtil;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.ClearingSystem;
import de.businesslogics.format.dta.DtazvFeeType;
import de.businesslogics.format.dta.DtazvInstructionCode;
import de.businesslogics.format.dta.DtazvPaymentType;
import de.businesslogics.format.sepa.ChequeDeliveryCode;
import de.businesslogics.format.sepa.ChequeType;
import de.businesslogics.format.sepa.GeneralSEPAWriter;
import de.businesslogics.format.sepa.SEPAInstructionPriority;
import de.businesslogics.format.sepa.SEPAPaymentCategory;
import de.businesslogics.format.sepa.SEPAPurposeCode;
import de.businesslogics.format.sepa.csv.Format2;
import de.businesslogics.format.sepa.csv.XLSColumHandler;
import de.businesslogics.util.StringUtils;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;
import io.ebean.bean.EntityBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import models.AustrianForeignPaymentForm;
import models.DtazvPaymentForm;
import models.Mt101PaymentForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.TaxOfficePaymentForm;

import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;
import play.mvc.Http.Request;
import play.mvc.Security;

import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Holds only static members; the private constructor prevents instances, and nothing here keeps
 * per-call state besides the public Austrian flag.
 */
public final class PaymentUtils {
	private PaymentUtils() {
	}
	
	/**
	 * Set to false to hide the Austrian payment types in the UI.
	 */
	public static boolean SHOW_AUSTRIAN_PAYMENT_TYPES = true;


	/**
	 * Returns a description for the payment type.
	 */
	public static String getPaymentTypeDescription(BankSettings bank, String orderOrFileType, boolean appendOrderOrFileType, Messages messages) {
		// Maps a single order-or-file-type value onto the (orderType, fileFormat) pair the
		// five-argument overload expects. For banks on protocol H005 or newer the value is a file
		// format under order type BTU, French banks use FUL, and any other bank treats it as an
		// order type with no file format.
		String orderType;
		String fileFormat;
		
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			orderType = "BTU";
			fileFormat = orderOrFileType;
		} else if (bank.isFrenchBank()) {
			orderType = "FUL";
			fileFormat = orderOrFileType;
		} else {
			// For older, non-French banks the file format stays null, so the lookup below matches
			// on the order type alone.
			orderType = orderOrFileType;
			fileFormat = null;
		}

		return getPaymentTypeDescription(bank, orderType, fileFormat, appendOrderOrFileType, messages);
	}

	/**
	 * Returns a description for the payment type.
	 */
	public static String getPaymentTypeDescription(BankSettings bank, String orderType, String fileFormat, boolean appendOrderOrFileType,
			Messages messages) {
		// The description is resolved in three steps: a description stored on a matching OrderType
		// row, then the unique name of the PmtType derived from the bank, and finally the raw file
		// format or order type itself.
		String description = null;

		// Matches rows whose orderType and fileFormat are each either null, acting as a wildcard,
		// or equal to the argument, so a row with both columns null matches every call. Once any
		// row matches, the PmtType fallback is skipped even if none of the matched rows carries a
		// description.
		List<OrderType> orderTypes = DB.find(OrderType.class).where().and(
				Expr.or(Expr.eq("orderType", null), Expr.eq("orderType", orderType)),
				Expr.or(Expr.eq("fileFormat", null), Expr.eq("fileFormat", fileFormat))).findList();
		if (!orderTypes.isEmpty()) {
			// use description from database
			description = orderTypes.stream().filter(o -> o.getDescription() != null && !o.getDescription().isEmpty())
					.map(OrderType::getDescription).findAny().orElse(null);
		} else {
			// With no matching row, the PmtType is resolved from the file format when one exists,
			// otherwise from the order type.
			PmtType pmtType = SendParameters.getPmtType(bank, fileFormat != null ? fileFormat : orderType);

			if (pmtType != null) {
				description = PaymentTypeUtil.getUniquePaymentName(messages.lang().locale(), pmtType, Branding.getBranding().useNewATXWording());
			}
		}
		
		// Example: description "SEPA transfer", fileFormat "pain.001" and appendOrderOrFileType
		// true give "SEPA transfer (pain.001)"; with fileFormat null the order type goes into the
		// parentheses instead.
		if (description != null) {
			if (!appendOrderOrFileType) {
				return description;
			}
			
			StringBuilder resultBuilder = new StringBuilder(description).append(" (");
			
			if (fileFormat != null) {
				resultBuilder.append(fileFormat);
			} else {
				resultBuilder.append(orderType);
			}

			return resultBuilder.append(')').toString();
		}
		
		// No description at all: the code is returned as is, file format preferred, so the result
		// is null only when both the file format and the order type are null.
		if (fileFormat != null) {
			return fileFormat;
		}

		return orderType;
	}

	/**
	 * Builds the label from the PmtType alone, without any database lookup; a non-null
	 * orderTypeToAppend is added in parentheses, e.g. "Name (ABC)".
	 */
	@Deprecated
	public static String getPaymentTypeDescription(PmtType pmtType, String orderTypeToAppend, Messages messages) {
		StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.append(PaymentTypeUtil.getUniquePaymentName(messages.lang().locale(), pmtType, Branding.getBranding().useNewATXWording()));
		
		if (orderTypeToAppend != null) {
			resultBuilder.append(" (");
			resultBuilder.append(orderTypeToAppend);
			resultBuilder.append(')');
		}
		
		return resultBuilder.toString();
	}

	/**
	 * Produces "Description (code number)", or just "code number" when the description only
	 * repeats the code, where code is the file type if present and the order type otherwise.
	 */
	public static String getOrderDescription(BankSettings bank, String orderType, String fileType, String orderNumber, Messages messages) {
		String description = getPaymentTypeDescription(bank, orderType, fileType, false, messages);
		
		// The description lookup returns the raw code when it finds nothing, so comparing against
		// that code detects the case and keeps the code from being printed twice, e.g. "pain.001
		// 123" instead of "pain.001 (pain.001 123)".
		if (fileType != null && fileType.equals(description)) {
			description = null;
		} else if (fileType == null && orderType != null && orderType.equals(description)) {
			description = null;
		}

		StringBuilder result = new StringBuilder();
		if (description != null) {
			result.append(description).append(" (");
		}
		
		if (fileType != null) {
			result.append(fileType);
		} else {
			result.append(orderType);
		}

		result.append(' ').append(orderNumber);

		if (description != null) {
			result.append(')');
		}

		return result.toString();
	}

	/**
	 * Get title for payment order.
	 */
	public static String getSignedTitle(Integer paymentId, 
			Messages messages, PmtType pmtType, String orderType) {
		// A stored signed payment gets its own overview name from PaymentTypeUtil; pmtType and
		// orderType are used only when no row with this id exists.
		SignedPayment payment = DB.find(SignedPayment.class).where().eq("id", paymentId).findOne();
		
		if (payment != null) {
			return new PaymentTypeUtil(messages.lang().toLocale()).getNameForSignedPaymentOverview(payment, Branding.getBranding().useNewATXWording());
		}
		
		return messages.at("editpayment.title.readonly", getPaymentTypeDescription(pmtType, orderType, messages));
	}

	/**
	 * Get title for a new or an existing payment.
	 */
	public static String getTitlePayment(PmtType pmtType, boolean isNew, String orderType, Messages messages) {
		if (isNew) {
			return getTitleNewPayment(pmtType, orderType, messages);
		}

		return getTitleEditPayment(pmtType, orderType, messages);

	}



	/**
	 * Get title for editing an existing payment.
	 */
	private static String getTitleEditPayment(PmtType pmtType, String orderType, Messages messages) {
		// Play's Lang may return no locale, in which case the JVM default locale keeps the
		// PaymentTypeUtil lookup working.
		Locale loc = messages.lang().locale();
		if (loc == null) {
			loc = Locale.getDefault();
		}

		String text = PaymentTypeUtil.getTitleEditPayment(pmtType, loc, Branding.getBranding().useNewATXWording());

		// PaymentTypeUtil has no dedicated edit title for this type, so the generic read-only
		// title with the type name as its argument is used.
		if (text == null) {
			text = messages.at("editpayment.title.readonly", getPaymentTypeDescription(pmtType, orderType, messages));
		}
		
		return text;
	}

	/**
	 * Get title for new payment.
	 */
	private static String getTitleNewPayment(PmtType pmtType, String orderType, Messages messages) {
		Locale loc = messages.lang().locale();
		if (loc == null) {
			loc = Locale.getDefault();
		}
		
		String text = PaymentTypeUtil.getTitleNewPayment(pmtType, loc, Branding.getBranding().useNewATXWording());

		// Fallback when no dedicated new-payment title exists: the generic title with the type
		// name as its argument.
		if (text == null) {
			text = messages.at("newpayment.title", getPaymentTypeDescription(pmtType, orderType, messages));
		}

		return text;
	}

	public static String getTitleRecipient(PaymentType paymentType, boolean isNew, Messages messages) {
		Locale loc = messages.lang().locale();
		if (loc == null) {
			loc = Locale.getDefault();
		}
		
		if (isNew) {
			return PaymentTypeUtil.getTitleNewRecipient(paymentType, loc, Branding.getBranding().useNewATXWording());
		}
		return PaymentTypeUtil.getTitleEditRecipient(paymentType, loc, Branding.getBranding().useNewATXWording());
	}

	public static String getLeadingTextRecipient(PaymentType paymentType, boolean isNew, Messages messages, boolean useNewWording) {
		if (isNew) {
			return getLeadingTextNewRecipient(paymentType, messages, useNewWording);
		}
		return getLeadingTextEditRecipient(paymentType, messages, useNewWording);
	}

	private static String getLeadingTextEditRecipient(PaymentType paymentType, Messages messages, boolean useNewWording) {
		// Each edit key takes as its argument the localized "add" phrase for the same type. Only
		// SEPA_FOREIGN switches both keys to their ".new" variants when new wording is requested.
		String text = switch (paymentType) {
		case DTAZV -> messages.at("recipients.edit.lead.DTAZV", messages.at("recipients.lead.add." + PaymentType.DTAZV.name()));
		case MT101 -> messages.at("recipients.edit.lead.MT101", messages.at("recipients.lead.add." + PaymentType.MT101.name()));
		case SEPA -> messages.at("recipients.edit.lead.SEPA", messages.at("recipients.lead.add." + PaymentType.SEPA.name()));
		case MANDATE -> messages.at("recipients.edit.lead.MANDATE", messages.at("recipients.lead.add." + PaymentType.MANDATE.name()));
		case SEPA_FOREIGN -> useNewWording ? messages.at("recipients.edit.lead.SEPA_FOREIGN.new", messages.at("recipients.lead.add.SEPA_FOREIGN.new")) : messages.at("recipients.edit.lead.SEPA_FOREIGN", messages.at("recipients.lead.add.SEPA_FOREIGN"));
		case CHEQUE -> messages.at("recipients.edit.lead.CHEQUE", messages.at("recipients.lead.add." + PaymentType.CHEQUE.name()));
		case AUSTRIAN_TAX_OFFICE -> messages.at("recipients.edit.lead.AUSTRIAN_TAX_OFFICE", messages.at("recipients.lead.add." + PaymentType.AUSTRIAN_TAX_OFFICE.name()));
		case AUSTRIAN_POSTBAR -> messages.at("recipients.edit.lead.AUSTRIAN_POSTBAR", messages.at("recipients.lead.add." + PaymentType.AUSTRIAN_POSTBAR.name()));
		default -> "";
		};

		// Types without a case produce the empty string, which becomes null so callers can tell
		// that no lead text exists.
		if (text.isEmpty()) {
			return null;
		}
		return text;
	}

	private static String getLeadingTextNewRecipient(PaymentType paymentType, Messages messages, boolean useNewWording) {

		// Mirrors the edit variant with the recipients.new.lead keys; the set of handled types has
		// to be kept the same in both switches.
		String text = switch (paymentType) {
		case DTAZV -> messages.at("recipients.new.lead.DTAZV", messages.at("recipients.lead.add." + PaymentType.DTAZV.name()));
		case MT101 -> messages.at("recipients.new.lead.MT101", messages.at("recipients.lead.add." + PaymentType.MT101.name()));
		case SEPA -> messages.at("recipients.new.lead.SEPA", messages.at("recipients.lead.add." + PaymentType.SEPA.name()));
		case MANDATE -> messages.at("recipients.new.lead.MANDATE", messages.at("recipients.lead.add." + PaymentType.MANDATE.name()));
		case SEPA_FOREIGN -> useNewWording ? messages.at("recipients.new.lead.SEPA_FOREIGN.new", messages.at("recipients.lead.add.SEPA_FOREIGN.new")) : messages.at("recipients.new.lead.SEPA_FOREIGN", messages.at("recipients.lead.add.SEPA_FOREIGN"));
		case CHEQUE -> messages.at("recipients.new.lead.CHEQUE", messages.at("recipients.lead.add." + PaymentType.CHEQUE.name()));
		case AUSTRIAN_TAX_OFFICE -> messages.at("recipients.new.lead.AUSTRIAN_TAX_OFFICE", messages.at("recipients.lead.add." + PaymentType.AUSTRIAN_TAX_OFFICE.name()));
		case AUSTRIAN_POSTBAR -> messages.at("recipients.new.lead.AUSTRIAN_POSTBAR", messages.at("recipients.lead.add." + PaymentType.AUSTRIAN_POSTBAR.name()));
		default -> "";
		};

		if (text.isEmpty()) {
			return null;
		}
		return text;
	}

	/**
	 * Returns a description for the order.
	 */
	public static String getOrderDescription(BankSettings bank, String orderOrFileType, String orderNumber, Messages messages) {
		// Same protocol and bank split as getPaymentTypeDescription: the value is a file format
		// under BTU or FUL, or a plain order type for other banks.
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			return getOrderDescription(bank, "BTU", orderOrFileType, orderNumber, messages);
		} else if (bank.isFrenchBank()) {
			return getOrderDescription(bank, "FUL", orderOrFileType, orderNumber, messages);
		} else {
			return getOrderDescription(bank, orderOrFileType, null, orderNumber, messages);
		}
	}

	/**
	 * Returns a description for the order.
	 */
	public static String getOrderDescription(BankSettings bank, PmtType pmtType, String orderNumber, String orderType, Messages messages) {
		// Unlike the bank-based overload this never queries OrderType rows; the description comes
		// from the PmtType only.
		String description = null;
		if (pmtType != null) {
			description = getPaymentTypeDescription(pmtType, null, messages);
			
			// A name equal to the constant's toString is treated as having no real localized name
			// and is dropped, so the constant is not shown as a description.
			if (pmtType.toString().equals(description)) {
				description = null;
			}
		}

		StringBuilder result = new StringBuilder();
		if (description != null) {
			result.append(description).append(" (");
		}
		
		// get order or file format
		orderType = orderType != null ? orderType : pmtType != null ? SendParameters.getTransferTypeByBank(bank, pmtType) : null;

		// An explicit orderType wins; otherwise the bank's transfer type for the PmtType is used.
		// Example: "Name (ABC 42)" with both parts, "ABC 42" without a description, or just "42"
		// when neither exists.
		if (orderType != null) {
			result.append(orderType).append(' ');
		}
		
		result.append(orderNumber);

		if (description != null) {
			result.append(')');
		}

		return result.toString();
	}

	/**
	 * Get all supported payment types, that are allowed for sending for this bank and user.
	 */
	public static Seq<Tuple2<String, String>> getPaymentTypesForSending(Messages messages, String username) {
		// Send targets never include the Austrian, confidential, foreign-currency, foreign-cheque
		// or urgent-foreign types listed here, whatever the permissions say.
		List<Tuple2<String, String>> result = new ArrayList<>();
		List<PmtType> excludedPmtTypes = new ArrayList<>();
		
		excludedPmtTypes.add(PmtType.AUSTRIAN_POSTBAR_PAYMENT);
		excludedPmtTypes.add(PmtType.AUSTRIAN_TAX_PAYMENT);
		excludedPmtTypes.add(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
		excludedPmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CHEQUE);
		excludedPmtTypes.add(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_FOREIGN_TRANSFER);

		// Branding exclusions are added on top; the list is only used for contains checks, so
		// duplicate entries do no harm.
		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);
		
		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, false)) {
			if (!excludedPmtTypes.contains(tuple._1)) {
				// Keys are the enum constant names, which PmtType.valueOf maps back to the type.
				result.add(new Tuple2<>(tuple._1.name(), tuple._2));
			}
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * Get all payment types supported by backend, that are allowed for the import functionality.
	 */
	public static Seq<Tuple2<String, String>> getPaymentTypesForImport(Messages messages, String username, boolean csvImport) {
		// Import keeps the Austrian postbar and tax types that sending excludes; the two cheque
		// types are dropped only for CSV import.
		List<Tuple2<String, String>> result = new ArrayList<>();
		List<PmtType> excludedPmtTypes = new ArrayList<>();
		
		excludedPmtTypes.add(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
		excludedPmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_FOREIGN_TRANSFER);

		if (csvImport) {
			excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CHEQUE);
			excludedPmtTypes.add(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
		}
		
		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);
		
		// appendOrderType true makes each label end with the permitted order or file type in
		// parentheses.
		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, true)) {
			if (!excludedPmtTypes.contains(tuple._1)) {
				result.add(new Tuple2<>(tuple._1.name(), tuple._2));
			}
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * Can a payment with this payment type be created on the order screen.
	 */
	public static boolean canRecordPmtType(Messages messages, String username, PmtType pmtType) {
		// Reads the list cached by BLSyncCache instead of recomputing permissions; pmtType must
		// not be null because equals is called on it.
		for (Tuple2<PmtType, String> tuple : BLSyncCache.getCachedPaymentTypesForNewPayment(messages, username)) {
			if (pmtType.equals(tuple._1)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Excludes fewer types than the sending list, so Austrian postbar and tax payments and cheques
	 * stay recordable on the order screen.
	 */
	public static List<Tuple2<PmtType, String>> getPaymentTypesForNewPayment(Messages messages, String username) {
		List<Tuple2<PmtType, String>> result = new ArrayList<>();
		List<PmtType> excludedPmtTypes = new ArrayList<>();
		
		excludedPmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
		excludedPmtTypes.add(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_FOREIGN_TRANSFER);

		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);
		
		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, false)) {
			// exclude the payment types from list of types that should not be created on the order screen
			if (!excludedPmtTypes.contains(tuple._1)) {
				result.add(tuple);
			}
		}
		
		return result;
	}

	/**
	 * Get a list of all possible states, that can be selected while filtering the payments list.
	 */
	public static Seq<Tuple2<String, String>> getStatesForFilter(Locale locale) {
		// The leading empty pair gives the filter an "any state" option.
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));
		
		for (PaymentFilter.State s : PaymentFilter.State.values()) {
			result.add(Scala.Tuple(s.name(), SendUtil.getStateFilterText(s, locale)));
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * Get all payment types, that should be selectable while filtering the payments list.
	 */
	public static Seq<Tuple2<String, String>> getPaymentTypesForFilter(Messages messages, String username) {
		// Only branding exclusions apply here, and keys come from toString rather than name.
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));
		List<PmtType> excludedPmtTypes = new ArrayList<>();
		
		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);
		
		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, false)) {
			if (!excludedPmtTypes.contains(tuple._1)) {
				Tuple2<String, String> t = Scala.Tuple(tuple._1.toString(), tuple._2);
				result.add(t);
			}
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * No bank restriction: the permissions of all the user's bank connections are considered.
	 */
	private static List<Tuple2<PmtType, String>> getPaymentTypes(Messages messages, String username, boolean appendOrderType) {
		return getPaymentTypes(messages, username, appendOrderType, null);
	}

	/**
	 * Get all supported payment types that the user is allowed to use.
	 *
	 * @param bank For what bank the user permissions should be checked.
	 */
	private static List<Tuple2<PmtType, String>> getPaymentTypes(Messages messages, String username, boolean appendOrderType, BankSettings bank) {
		// Works in two phases: first each bank connection is mapped to the set of order or file
		// codes it may send, then each supported PmtType is kept if some connection's set contains
		// the bank's transfer code for it.
		User user = User.getUser(username);
		
		// check permissions
		Map<BankUser, Set<String>> allowedOrderTypes = new HashMap<>();
		boolean includeCor1 = false;
		List<BankUser> bankUsers = null;

		// A given bank restricts the check to that one connection; if the user has no connection
		// there, all connections are used instead.
		if (bank != null) {
			BankUser bankUser = BankUser.findBankUser(bank, user);
			if (bankUser != null) {
				bankUsers = Collections.singletonList(bankUser);
			}
		}

		if (bankUsers == null) {
			bankUsers = BankUser.findBanksForUser(user);
		}


		for (BankUser bankUser : bankUsers) {
			boolean isH005OrNewer = BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion());

			// Permissions are read only when HTD info exists for the connection and the tenant's
			// preference asks for the check; otherwise every send order type configured for the
			// bank counts as allowed.
			if (BankUserHtdInfo.findForBankUser(bankUser) != null
					&& new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, bankUser.getBank().getTenant())
							.getBoolean(PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING)) {
				// collect order types from permissions
				List<UserPermission> userPermissions = UserPermission.findSendPermissionsForBankUser(bankUser).findList();
				
				for (UserPermission userPermission : userPermissions) {
					if (userPermission.getOrderType() != null) {
						// The kind of code depends on the protocol: the file format for H005 or
						// newer, the order type for older banks.
						String orderOrFileType = isH005OrNewer ? userPermission.getOrderType().getFileFormat() : userPermission.getOrderType().getOrderType();
						
						if (orderOrFileType != null) {
							// administrative order types are allowed
							if (!allowedOrderTypes.containsKey(bankUser)) {
								allowedOrderTypes.put(bankUser, new HashSet<>());
							}
							
							allowedOrderTypes.get(bankUser).add(orderOrFileType);
						}
					}
				}
			} else {
				// collect order types from database (no permissions available)
				if (isH005OrNewer) {
					for (OrderType orderType : OrderType.findSendOrderTypesForBank(bankUser.getBank())) {
						if (orderType.getFileFormat() != null) {
							if (!allowedOrderTypes.containsKey(bankUser)) {
								allowedOrderTypes.put(bankUser, new HashSet<>());
							}
							
							allowedOrderTypes.get(bankUser).add(orderType.getFileFormat());
						}
					}
				} else {
					for (OrderType orderType : OrderType.findSendOrderTypesForBank(bankUser.getBank())) {
						if (orderType.getOrderType() != null) {
							if (!allowedOrderTypes.containsKey(bankUser)) {
								allowedOrderTypes.put(bankUser, new HashSet<>());
							}
							
							allowedOrderTypes.get(bankUser).add(orderType.getOrderType());
						}
					}
				}
			}
			
			// COR1 debits are included as soon as any connection's bank supports them.
			if (!includeCor1) {
				includeCor1 = isCOR1SupportedByBank(bankUser.getBank());
			}
		}

		List<Tuple2<PmtType, String>> result = new ArrayList<>();
		StringBuilder builder = new StringBuilder();
		
		// Salary types are left out when the user must not see salaries at all; SEPA callback
		// types are never listed here.
		for (PmtType pmtType : getSupportedPaymentTypes(includeCor1, !Util.hideSalariesCompletely(user), false)) {
			String orderType = null;
			
			// check if at least one bank user has this order type assigned
			loop:
			for (Entry<BankUser, Set<String>> entry : allowedOrderTypes.entrySet()) {
				// Stops at the first connection whose set contains the plain transfer code; for
				// VoP-capable types the bank's VoP code is tried next. With several matching
				// connections, HashMap iteration order decides which code is shown.
				String paymentTransferType = SendParameters.getTransferTypeByBank(entry.getKey().getBank(), pmtType);
				
				if (entry.getValue().contains(paymentTransferType)) {
					orderType = paymentTransferType;
					break;
				}

				if (!pmtType.supportsVop()) {
					continue;
				}

				String paymentTransferTypeVop = SendParameters.getTransferTypeVopByBank(entry.getKey().getBank(), pmtType);

				if (entry.getValue().contains(paymentTransferTypeVop)) {
					orderType = paymentTransferTypeVop;
					break loop;
				}
			}
			
			if (orderType != null) {
				// The builder is reused across iterations, so it is cleared before each label.
				builder.setLength(0);

				String description = appendOrderType ? getPaymentTypeDescription(pmtType, orderType, messages) :
						getPaymentTypeDescription(pmtType, null, messages);

				builder.append(description);
				
				// An empty name falls back to the code itself.
				if (builder.isEmpty()) {
					builder.append(orderType);
				}

				result.add(Scala.Tuple(pmtType, builder.toString()));
			}
		}
		
		return result;
	}

	/**
	 * Get a list with all payment types that are supported by the backend.
	 */
	public static List<PmtType> getSupportedPaymentTypes(boolean includeCOR1, boolean includeSalaryPayments, boolean includeSepaCallbackTypes) {
		// Order of the result: SEPA types, DTAZV, MT101, optionally the two callback types, then
		// the Austrian types when the flag is set. Lists built from it keep this order.
		List<PmtType> result = new ArrayList<>();

		Collections.addAll(result, SepaPaymentForm.getPmtTypes(includeCOR1, includeSalaryPayments));
		Collections.addAll(result, DtazvPaymentForm.PMT_TYPES);
		Collections.addAll(result, Mt101PaymentForm.getPmtTypes());
		
		if (includeSepaCallbackTypes) {
			result.add(PmtType.C55_CALLBACK);
			result.add(PmtType.C55_SDD_CALLBACK);
		}
		
		if (SHOW_AUSTRIAN_PAYMENT_TYPES) {
			Collections.addAll(result, AustrianForeignPaymentForm.getPmtTypes());
			Collections.addAll(result, TaxOfficePaymentForm.getPmtTypes());
			Collections.addAll(result, PostbarPaymentForm.getPmtTypes());
		}

		return result;
	}

	public static List<PmtType> getSupportedVopPaymentTypes(boolean includeSalaryPayments) {
		// COR1 and callback types are never considered; the rest is filtered by supportsVop, then
		// the two AT_THM types are appended without going through that filter.
		List<PmtType> list = getSupportedPaymentTypes(false, includeSalaryPayments, false).stream()
			.filter(PmtType::supportsVop)
			.collect(Collectors.toList());

		list.add(PmtType.AT_THM_PAYMENTS);
		list.add(PmtType.AT_THM_INST_PAYMENTS);
		
		return list;
	}

	/**
	 * Checks, if the bank supports SEPA COR1 transfers. 
	 */
	public static boolean isCOR1SupportedByBank(BankSettings bank) {
		// Support is decided by the SEPA format version configured for this bank's COR1 direct
		// debit.
		return GeneralSEPAWriter.isCOR1Supported(SepaSchemeHandler.getSepaVersion(bank, PmtType.SEPA_COR1_DIRECT_DEBIT));
	}

	/**
	 * Get the matching icon path for the payment type (with prefix of 'fa').
	 *
	 * @param pmtType A PmtType
	 */
	public static String getPmtTypeIcon(PmtType pmtType) {
		// Checks run in a fixed order and the first match wins: DTAZV, foreign SEPA, MT101,
		// postbar, tax office, relay transfer, then plain SEPA. The foreign check comes before
		// isSepaPmtType, so a type in both groups gets the globe icon; unmatched types give "".
		if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.DTAZV);
		}
		if (SepaApi.isForeignPayment(pmtType)) {
			return getPaymentTypeIcon(PaymentType.SEPA_FOREIGN);
		}
		if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.MT101);
		}
		if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.AUSTRIAN_POSTBAR);
		}
		if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.AUSTRIAN_TAX_OFFICE);
		}
		if (PmtType.RELAY_TRANSFER.equals(pmtType)) {
			return getPaymentTypeIcon(PaymentType.SEPA_FOREIGN);
		}
		if (SepaPaymentForm.isSepaPmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.SEPA);
		}
		
		return "";
	}

	/**
	 * Get the matching icon path for the payment type (with prefix of 'fa').
	 *
	 * @param paymentType A PaymentType
	 */
	public static String getPaymentTypeIcon(String paymentType) {
		// PaymentType.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		return getPaymentTypeIcon(PaymentType.valueOf(paymentType));
	}

	/**
	 * Get the matching icon path for the payment type (with prefix of 'fa').
	 *
	 * @param paymentType A PaymentType
	 */
	private static String getPaymentTypeIcon(PaymentType paymentType) {
		// International kinds share the globe icon, SEPA and mandates the euro icon, the Austrian
		// kinds a custom class; any other kind gets an empty class string.
		if (paymentType == PaymentType.DTAZV || paymentType == PaymentType.SEPA_FOREIGN
				|| paymentType == PaymentType.CHEQUE || paymentType == PaymentType.MT101) {

			return "fa fa-globe";
		}

		if (paymentType == PaymentType.SEPA || paymentType == PaymentType.MANDATE) {
			return "fa fa-eur";
		}

		if (paymentType == PaymentType.AUSTRIAN_TAX_OFFICE || paymentType == PaymentType.AUSTRIAN_POSTBAR) {
			return "fa austrian";
		}

		return "";
	}

	/**
	 * Only SEPA, DTAZV and MT101 are listed; getOriginatorType returns an empty label for any
	 * other kind.
	 */
	public static Seq<Tuple2<String, String>> getOriginatorTypes(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();

		result.add(Scala.Tuple(PaymentType.SEPA.name(), getOriginatorType(messages, PaymentType.SEPA)));
		result.add(Scala.Tuple(PaymentType.DTAZV.name(), getOriginatorType(messages, PaymentType.DTAZV)));
		result.add(Scala.Tuple(PaymentType.MT101.name(), getOriginatorType(messages, PaymentType.MT101)));

		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getDeliveryMethods(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		// The empty first entry lets the select start without a delivery method.
		result.add(Scala.Tuple("", ""));

		for (ChequeDeliveryCode method : ChequeDeliveryCode.values()) {
			result.add(Scala.Tuple(method.name(), method.getDescription(locale)));
		}
		
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getChequeTypes(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();

		result.add(Scala.Tuple("", ""));

		for (ChequeType method : ChequeType.values()) {
			result.add(Scala.Tuple(method.name(), method.getDescription(locale)));
		}

		return Scala.toSeq(result);
	}

	public static String getOriginatorType(Messages messages, PaymentType paymentType) {
		if (paymentType == PaymentType.DTAZV) {
			return messages.at("originators.type.dtazv");
		}

		if (paymentType == PaymentType.SEPA) {
			return messages.at("originators.type.sepa");
		}

		if (paymentType == PaymentType.MT101) {
			return messages.at("originators.type.mt101");
		} 

		return "";
	}

	/**
	 * Get available recipient types.
	 */
	public static Seq<Tuple2<String, String>> getRecipientTypes(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		// Without branding exclusions an empty list is used, so every check below passes.
		List<PmtType> excludedPmtTypes = Branding.getBranding().excludedPaymentTypes().orElse(new ArrayList<>());
		
		result.add(Scala.Tuple(PaymentType.SEPA.name(), getRecipientType(messages, PaymentType.SEPA)));

		// Mandates are offered unless both B2B and CORE direct debits are excluded; one remaining
		// debit type is enough.
		if (!(excludedPmtTypes.contains(PmtType.SEPA_B2B_DIRECT_DEBIT)) ||
				!(excludedPmtTypes.contains(PmtType.SEPA_CORE_DIRECT_DEBIT))) {
			result.add(Scala.Tuple(PaymentType.MANDATE.name(), getRecipientType(messages, PaymentType.MANDATE)));
		}

		if (!excludedPmtTypes.contains(PmtType.DTAZV_TRANSFER)) {
			result.add(Scala.Tuple(PaymentType.DTAZV.name(), getRecipientType(messages, PaymentType.DTAZV)));
		}

		if (!excludedPmtTypes.contains(PmtType.MT101_TRANSFER)) {
			result.add(Scala.Tuple(PaymentType.MT101.name(), getRecipientType(messages, PaymentType.MT101)));
		}
		
		// Foreign recipients are offered unless all three foreign transfer kinds are excluded.
		if (!(excludedPmtTypes.contains(PmtType.SEPA_FOREIGN_TRANSFER)) ||
			!(excludedPmtTypes.contains(PmtType.SEPA_URGENT_FOREIGN_TRANSFER)) 
			|| !(excludedPmtTypes.contains(PmtType.AUSTRIAN_FOREIGN))) {
			
			result.add(Scala.Tuple(PaymentType.SEPA_FOREIGN.name(), getRecipientType(messages, PaymentType.SEPA_FOREIGN)));
		}

		// Cheque recipients are offered unless both cheque kinds are excluded.
		if (!(excludedPmtTypes.contains(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE)) ||
			!(excludedPmtTypes.contains(PmtType.SEPA_FOREIGN_CHEQUE))) {
			
			result.add(Scala.Tuple(PaymentType.CHEQUE.name(), getRecipientType(messages, PaymentType.CHEQUE)));
		}

		// Austrian kinds need the global flag first, then each is checked against its own
		// exclusion.
		if (SHOW_AUSTRIAN_PAYMENT_TYPES) {
			if (!excludedPmtTypes.contains(PmtType.AUSTRIAN_TAX_PAYMENT)) {
				result.add(Scala.Tuple(PaymentType.AUSTRIAN_TAX_OFFICE.name(), getRecipientType(messages, PaymentType.AUSTRIAN_TAX_OFFICE)));
			}
			
			if (!excludedPmtTypes.contains(PmtType.AUSTRIAN_POSTBAR_PAYMENT)) {
				result.add(Scala.Tuple(PaymentType.AUSTRIAN_POSTBAR.name(), getRecipientType(messages, PaymentType.AUSTRIAN_POSTBAR)));
			}
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * Get available recipient types for csv/mt940 import.
	 */
	public static Seq<Tuple2<String, String>> getRecipientTypesForImport(Messages messages) {
		// Import ignores branding exclusions entirely; only the Austrian flag narrows this list.
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		result.add(Scala.Tuple(PaymentType.SEPA.name(), getRecipientType(messages, PaymentType.SEPA)));
		result.add(Scala.Tuple(PaymentType.MANDATE.name(), getRecipientType(messages, PaymentType.MANDATE)));
		result.add(Scala.Tuple(PaymentType.DTAZV.name(), getRecipientType(messages, PaymentType.DTAZV)));
		result.add(Scala.Tuple(PaymentType.MT101.name(), getRecipientType(messages, PaymentType.MT101)));
		result.add(Scala.Tuple(PaymentType.SEPA_FOREIGN.name(), getRecipientType(messages, PaymentType.SEPA_FOREIGN)));
		result.add(Scala.Tuple(PaymentType.CHEQUE.name(), getRecipientType(messages, PaymentType.CHEQUE)));

		if (SHOW_AUSTRIAN_PAYMENT_TYPES) {
			result.add(Scala.Tuple(PaymentType.AUSTRIAN_TAX_OFFICE.name(), getRecipientType(messages, PaymentType.AUSTRIAN_TAX_OFFICE)));
			result.add(Scala.Tuple(PaymentType.AUSTRIAN_POSTBAR.name(), getRecipientType(messages, PaymentType.AUSTRIAN_POSTBAR)));
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * Get the recipient type
	 */
	public static String getRecipientType(Messages messages, PaymentType paymentType) {
		// SEPA and mandate labels come from the branding, all other kinds from PaymentTypeUtil.
		if (paymentType == PaymentType.SEPA) {
			return Branding.getBranding().getSepaRecipientLabel(messages);
		}

		if (paymentType == PaymentType.MANDATE) {
			return Branding.getBranding().getSepaMandateLabel(messages);
		}
		
		return PaymentTypeUtil.getRecipientType(messages.lang().locale(), paymentType, Branding.getBranding().useNewATXWording());
	}
	
	/**
	 * Get the payment type name
	 */
	public static String getPaymentTypeName(Messages messages, PaymentType paymentType) {
		// Mandates use a fixed recipient-title key; a null type yields an empty string.
		if (paymentType == PaymentType.MANDATE) {
			return BankingApiMessages.getString(messages.lang().locale(), "PaymentTypeUtil.sepaMandate.titleRecipient");
		}

		if (paymentType != null) {
			return PaymentTypeUtil.getUniquePaymentTypeName(messages.lang().toLocale(), paymentType, Branding.getBranding().useNewATXWording());
		}
		
		return "";
	}
	
	/**
	 * Get accounts that can be selected in forms.
	 */
	public static Seq<Tuple2<String, String>> getAccountsSeq(User user, PmtType paymentType, 
			AccountType accountType, boolean includeEmptyLine, boolean includeDeactivatedBanks) {
		// Whether the bank name and IBAN are appended is taken from the user's payments
		// preference.
		boolean usePrefAccountNameAndIban = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				.getBoolean(PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN);
		return getAccountsSeq(user.getName(), paymentType, accountType, includeEmptyLine, usePrefAccountNameAndIban, includeDeactivatedBanks);
	}

	/**
	 * Get accounts that can be selected in forms.
	 */
	public static Seq<Tuple2<String, String>> getAccountsSeq(String userName, PmtType paymentType, 
			AccountType accountType, boolean includeEmptyLine, boolean includeDeactivatedBanks) {
		// This overload never appends the IBAN; the branding's account suffix is used instead.
		return getAccountsSeq(userName, paymentType, accountType, includeEmptyLine, false, includeDeactivatedBanks);
	}

	/**
	 * Get accounts that can be selected in forms.	
	 *
	 * @param appendIBAN Append the IBAN to the account name
	 */
	public static Seq<Tuple2<String, String>> getAccountsSeq(String userName, PmtType pmtType, 
			AccountType accountType, boolean includeEmptyLine, boolean appendIBAN, boolean includeDeactivatedBanks) {

		List<Tuple2<String, String>> resultList = new ArrayList<>();

		if (includeEmptyLine) {
			resultList.add(Scala.Tuple("", ""));
		}

		// Domestic credit types are limited to EUR accounts when the branding demands it; foreign
		// and debit types and a null type get no currency filter. Example: a non-foreign,
		// non-debit type with the branding rule on passes "EUR" to getAccounts.
		String accountCurrency = (pmtType != null) && !SepaApi.isForeignPayment(pmtType) && !SepaApi.isDebitPmtType(pmtType)
				&& Branding.getBranding().allowOnlyEURAccountsForSepaPayments() ? "EUR" : null;

		// Passed on so getAccountDisplayName can drop accounts that can't be used for urgent
		// payments.
		boolean isUrgent = SepaApi.isUrgent(pmtType);

		for (Account account : getAccounts(userName, pmtType, accountType, accountCurrency, includeDeactivatedBanks)) {
			String accountDisplayName = getAccountDisplayName(accountType, isUrgent, account, appendIBAN);

			// A null name marks an account rejected for urgent payments, which is then not
			// offered.
			if (accountDisplayName != null) {
				// The account id becomes the option value, and addZWNJ is applied to the label.
				resultList.add(Scala.Tuple(String.valueOf(account.getId()), Utils.addZWNJ(accountDisplayName)));
			}
		}

		// Sort list
		resultList.sort((o1, o2) -> {
			// Null tuples or labels sort last, others by String.compareTo, which is case-sensitive
			// and not locale-aware; the empty line from includeEmptyLine has an empty label and so
			// sorts first.
			if (o1 == null || o1._2 == null) {
				if (o2 == null || o2._2 == null) {
					return 0;
				}
				return 1;
			}
			if (o2 == null || o2._2 == null) {
				return -1;
			}
			return o1._2.compareTo(o2._2);
		});

		return Scala.toSeq(resultList);
	}

	/**
	 * Get accounts that can be selected in forms with id banking connection name account name and currency for tooltip.
	 * @param userName name of the user
	 * @param paymentType pmt type
	 * @param accountType account type
	 * @param includeEmptyLine empty line
	 * @param includeDeactivatedBanks include deactivated bank connection
	 * @return Seq of id, banking connection name account name+currency and for tooltip: account name, account number, bank code,
	 * account currency
	 */
	public static Seq<Tuple3<String, String, String>> getAccountsSeq(String userName, PmtType paymentType, AccountType accountType,
			boolean includeEmptyLine, boolean includeDeactivatedBanks, Messages messages) {
		// Same as the seven-argument variant, with the IBAN preference read for the user looked up
		// by name.
		User user = User.getUser(userName);
		boolean usePrefAccountNameAndIban = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				.getBoolean(PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN);
		return getAccountsSeq(userName, paymentType, accountType, includeEmptyLine, usePrefAccountNameAndIban, includeDeactivatedBanks, messages);
	}

	/**
	 * Get accounts that can be selected in forms with id banking connection name account name and currency for tooltip.
	 *
	 * @param appendIBAN Append the IBAN to the account name
	 */
	public static Seq<Tuple3<String, String, String>> getAccountsSeq(String userName, PmtType pmtType, AccountType accountType,
			boolean includeEmptyLine, boolean appendIBAN, boolean includeDeactivatedBanks, Messages messages) {

		// Each entry is (id, label, tooltip), where the tooltip lists account number, bank code
		// and currency.
		List<Tuple3<String, String, String>> resultList = new ArrayList<>();

		if (includeEmptyLine) {
			Tuple3<String, String, String> empty = new Tuple3<>("", "", "");
			resultList.add(empty);
		}

		String accountCurrency = (pmtType != null) && !SepaApi.isForeignPayment(pmtType) && !SepaApi.isDebitPmtType(pmtType)
				&& Branding.getBranding().allowOnlyEURAccountsForSepaPayments() ? "EUR" : null;

		boolean isUrgent = SepaApi.isUrgent(pmtType);

		for (Account account : getAccounts(userName, pmtType, accountType, accountCurrency, includeDeactivatedBanks)) {
			String accountDisplayName = getAccountDisplayName(accountType, isUrgent, account, appendIBAN);

			if (accountDisplayName != null) {
				Tuple3<String, String, String> t = new Tuple3<>(String.valueOf(account.getId()), Utils.addZWNJ(accountDisplayName),
						getAccountDisplayNameForTooltip(account, messages));
				resultList.add(t);
			}
		}

		// Sort list
		resultList.sort((o1, o2) -> {
			// Same ordering rule as the two-tuple list: null labels last, the empty line first.
			if (o1 == null || o1._2() == null) {
				if (o2 == null || o2._2() == null) {
					return 0;
				}
				return 1;
			}
			if (o2 == null || o2._2() == null) {
				return -1;
			}
			return o1._2().compareTo(o2._2());
		});

		return Scala.toSeq(resultList);
	}

	public static Seq<Tuple3<String, String, String>> getSingleAccountSeq(String userName, String accountId, PmtType paymentType,
			AccountType accountType, Messages messages) {
		// One account at most: a found account gives one triple, a missing id gives one empty
		// triple, and an account rejected for urgent payments gives an empty list.
		List<Tuple3<String, String, String>> resultList = new ArrayList<>();

		User user = User.getUser(userName);
		boolean appendIBAN = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				.getBoolean(PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN);

		boolean isUrgent = SepaApi.isUrgent(paymentType);
		
		// accountId must be a decimal integer; parseInt throws NumberFormatException otherwise,
		// including for null or "".
		Account account = Account.findById(Integer.parseInt(accountId));
		
		if (account != null) {
			String accountDisplayName = getAccountDisplayName(accountType, isUrgent, account, appendIBAN);

			if (accountDisplayName != null) {
				Tuple3<String, String, String> t = new Tuple3<>(String.valueOf(account.getId()), Utils.addZWNJ(accountDisplayName),
						getAccountDisplayNameForTooltip(account, messages));
				resultList.add(t);
			}
		} else {
			Tuple3<String, String, String> empty = new Tuple3<>("", "", "");
			resultList.add(empty);
		}
		
		return Scala.toSeq(resultList);
	}

	/**
	 * Returns null only for IBAN-type lists that reject an account for urgent payments; every
	 * other path returns a label.
	 */
	private static String getAccountDisplayName(AccountType accountType, boolean isUrgent, Account account, boolean appendIBAN) {
		String accountDisplayName;
		
		if (accountType == AccountType.IBAN) {
			// This preference is read from the global SEPA store, with no user.
			boolean urgentAllowsIbanOnly = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, null)
					.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.URGENT_PAYMENT_ALLOWS_IBAN_ONLY);

			// Example: urgent type, preference off and an account without BIC give null, so that
			// account is not offered.
			if (isUrgent && !urgentAllowsIbanOnly && (account.getBic() == null || account.getBic().isEmpty())) {
				return null;
			}

			accountDisplayName = Account.getInternationalDisplayName(account, false, false, false);
		} else if (accountType != AccountType.GERMAN && accountType != AccountType.GERMAN_EUR) {
			accountDisplayName = Account.getDefaultDisplayName(account);
		} else {
			accountDisplayName = Account.getGermanDisplayName(account, false, false);
		}
		
		// Example: "Main (Bank X, <iban>)" when the account has an IBAN, or "Main (Bank X)" when
		// it doesn't.
		if (appendIBAN) {
			StringBuilder sb = new StringBuilder(" (");
			sb.append(account.getBank().getDisplayName());
			
			if (account.getIban() != null) {
				sb.append(", ").append(account.getIban());
			}
			
			sb.append(")");
			accountDisplayName = accountDisplayName + sb.toString();
		} else {
			// Without the IBAN option the branding decides which suffix follows the name.
			accountDisplayName = accountDisplayName + Branding.getBranding().getAccountSuffix(account);
		}
		return accountDisplayName;
	}

	public static String getAccountDisplayNameForTooltip(Account account, Messages messages) {
		StringBuilder sb = new StringBuilder();

		// Account number, bank code and currency are each added only when present, separated by ",
		// ".
		if (!Accounts.getAccountNumber(account).isEmpty()) {
			sb.append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountNumberIban")).append(": ")
					.append(Accounts.getAccountNumber(account));
		}

		if (!Accounts.getBankCode(account).isEmpty()) {
			sb.append(", ").append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bankCodeBic")).append(": ")
					.append(Accounts.getBankCode(account));
		}

		if (account.getCurrency() != null && !account.getCurrency().isEmpty()) {
			sb.append(", ").append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.currency")).append(": ")
					.append(account.getCurrency());
		}

		return sb.toString();
	}

	/**
	 * Get users that can be selected in forms.
	 */
	public static Seq<Tuple2<String, String>> getUsers(String username) {
		return getUsers(username, false);
	}

	/**
	 * Get users that can be selected in forms.
	 */
	public static Seq<Tuple2<String, String>> getUsers(String username, boolean includeRealName) {
		List<Tuple2<String, String>> resultList = new ArrayList<>();

		// The empty first entry is added even for an unknown user, for whom it is then the only
		// entry.
		resultList.add(Scala.Tuple("", ""));
		
		User user = User.getUser(username);
		if (user == null) {
			return Scala.toSeq(resultList);
		}
		
		// Lists users of any of the caller's tenants; labels are the real name in the branding's
		// name order or the login name.
		for (User u : User.getAllForTenants(user.getTenants(), true)) {
			String label = includeRealName ? u.getDisplayName(Branding.getBranding().familyNameFirst(), true) : u.getName();

			resultList.add(Scala.Tuple(String.valueOf(u.getId()), Utils.addZWNJ(label)));
		}

		return Scala.toSeq(resultList);
	}

	/**
	 * Get all accounts, for which the user has a permission to use this payment type.
	 */
	public static List<Account> getAccounts(String userName, PmtType pmtType, 
			AccountType accountType, String accountCurrency, boolean includeDeactivatedBanks) {
		// Two paths: with no pmtType each connection's accounts of the given type are loaded
		// without any order-type filter; otherwise each connection is first mapped to the transfer
		// codes it may use for the type.
		User user = User.getUser(userName);
		// Deactivated bank connections are skipped unless requested.
		List<BankUser> bankUsers = includeDeactivatedBanks ? BankUser.findBanksForUser(user) : BankUser.findActiveBanksForUser(user);
		
		if (pmtType == null) {
			PermissionsLoader loader = new PermissionsLoader(user);

			return bankUsers.stream()
					.map(u -> loader.loadAccounts(null, u, accountType))
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
		}
		
		Map<BankUser, List<String>> transferTypeForBanks = new HashMap<>();
		
		// get all transfer types, that are supported by tenant bank user for this payment type
		for (BankUser bankUser : bankUsers) {
			boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, bankUser.getBank().getTenant())
					.getBoolean(PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING);

			// if permission check is turned off, we are allowing all order types
			if (!checkPermission) {
				// A null value marks "any order type", which reaches PermissionsLoader as a null
				// array.
				transferTypeForBanks.put(bankUser, null);
				continue;
			}

			// Connections for which neither the plain nor the VoP transfer code exists get no map
			// entry and contribute no accounts.
			String transferType = SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType);
			if (transferType != null) {
				transferTypeForBanks.computeIfAbsent(bankUser, k -> new ArrayList<>());
				transferTypeForBanks.get(bankUser).add(transferType);
			}

			// For VoP-capable types the bank's VoP transfer code is added as a second allowed
			// code.
			if (pmtType.supportsVop()) {
				String transferTypeVop = SendParameters.getTransferTypeVopByBank(bankUser.getBank(), pmtType);

				if (transferTypeVop != null) {
					transferTypeForBanks.computeIfAbsent(bankUser, k -> new ArrayList<>());
					transferTypeForBanks.get(bankUser).add(transferTypeVop);
				}
			}
		}

		// get all accounts that can be used for at least one order type
		List<Account> accounts = new ArrayList<>();
		Set<Entry<BankUser, List<String>>> entries = transferTypeForBanks.entrySet();
		PermissionsLoader loader = new PermissionsLoader(user);
		
		for (Entry<BankUser, List<String>> entry : entries) {
			BankUser bankUser = entry.getKey();
			List<String> transferTypes = entry.getValue();

			String[] orderTypes;
			if (transferTypes == null) {
				// if permission check is turned off, we are allowing all order types
				orderTypes = null;
			} else {
				orderTypes = transferTypes.toArray(new String[0]);
			}

			// Accounts are appended per connection without removing duplicates, in the map's
			// iteration order.
			accounts.addAll(loader.loadAccounts(orderTypes, bankUser, accountType));
		}
		
		// filter by currency if needed
		if (accountCurrency != null && !accountCurrency.isEmpty()) {
			accounts = accounts.stream().filter(a -> accountCurrency.equals(a.getCurrency())).collect(Collectors.toList());
		}
		return accounts;
	}

	/**
	 * Check if this user has any permission to use payment and able to record this payment type.
	 */
	public static boolean canUserCreatePayments(String userName, PmtType pmtType) {
		// Uses only active connections with no account-type or currency filter: true when at least
		// one account allows the type; a null pmtType checks for any account at all.
		return !getAccounts(userName, pmtType, null, null, false).isEmpty();
	}

	/**
	 * Get the Statement Number and Statement Date by passing AwzelEntry corresponding.
	 */
	public static String getAccountStatement(Messages messages, AwzelEntry entry) {
		// The result depends on which parts exist: a number only, a date only, or both, each with
		// its own message key; without a booking it is empty.
		String statementNumber = "";
		String statementDateString = "";
		
		if (entry != null && entry.getCmBooking() != null) {
			if (entry.getCmBooking() == null) {
				return "";
			}
			
			if (entry.getCmBooking().getStatement() != null && entry.getCmBooking().getStatement().getStatementNumberToDisplay() != null) {
				statementNumber = entry.getCmBooking().getStatement().getStatementNumberToDisplay().toString();
			}
			
			if (entry.getCmBooking() != null && entry.getCmBooking().getBookingDate() != null) {
				Date statementDate = entry.getCmBooking().getBookingDate();
				// The SQL date is formatted in SHORT style for the request locale.
				statementDateString = DateFormat.getDateInstance(DateFormat.SHORT, messages.lang().locale())
						.format(new java.util.Date(statementDate.getTime()));
			}
			
			// Without a date the number key is used, even when the number is empty too.
			if (statementDateString.isEmpty()) {
				return BankingApiMessages.getString(messages.lang().locale(),
						"GeneralMessages.awv.origin.statementNumber", statementNumber);
			} else if (statementNumber.isEmpty()) {
				return BankingApiMessages.getString(messages.lang().locale(), "AccountOverviewLabelProvider.statementFromDate",
						statementDateString);
			}
			return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.statementNumberAndDate", statementNumber,
					statementDateString);		
			
		}
		
		return "";
	}

	/**
	 * Extract and return the originator account from payment data.
	 * 
	 * @param pmtType 
	 *          payment type to parse
	 * @param paymentData 
	 *          byte representative of the payment
	 * @return  the extracted originator account
	 */
	public static String getOriginatorAccountFromPaymentData(PmtType pmtType, byte[] paymentData) {
		try {
			// PaymentHandler parses the raw bytes for the given type; a PaymentException is logged
			// and becomes an empty string, not an error for the caller.
			PaymentHandler<?> payment = PaymentHandler.getHandler(pmtType, paymentData);
			return payment.getOriginatorAccount();
			
		} catch (PaymentException e) {
			BLLoggerPlay.error("Failed to load payment data!");
			return "";
		}
	}

	/**
	 * Get SEPA categories that should be displayed for the user.
	 */
	public static Seq<Tuple2<String, String>> getSepaCategories(User user, Locale locale, boolean urgent) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		result.add(Scala.Tuple("", ""));
		
		// Salary categories are included only if the user may see open salaries; urgent payments
		// use their own category set.
		boolean withSalaries = Util.displayOpenSalaries(user);
		String[] categories;
		
		if (urgent) {
			categories = SEPAPaymentCategory.getUrgentPaymentCategories(withSalaries);
		} else {
			categories = SEPAPaymentCategory.getPaymentCategories(withSalaries);
		}

		for (String category : categories) {
			result.add(Scala.Tuple(category, SEPAPaymentCategory.getDescription(category, locale)));
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * Get SEPA purpose codes that should be displayed for the user.
	 */
	public static Seq<Tuple2<String, String>> getSepaPurposeCodes(User user, Locale locale, boolean urgent) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));
		
		boolean withSalaries = Util.displayOpenSalaries(user);
		String[] purposeCodes;
		
		if (urgent) {
			purposeCodes = SEPAPurposeCode.getUrgentPaymentPurposeCodes(withSalaries);
		} else {
			purposeCodes = SEPAPurposeCode.getPurposeCodes(withSalaries);
		}
		
		for (String s : purposeCodes) {
			result.add(Scala.Tuple(s, SEPAPurposeCode.getDescription(s, locale)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Get SEPA instruction priorities, that should be displayed as possible selection.
	 */
	public static Seq<Tuple2<String, String>> getSepainstructionPriorities(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();

		result.add(Scala.Tuple("", ""));

		for (SEPAInstructionPriority instructionPriority : SEPAInstructionPriority.values()) {
			result.add(Scala.Tuple(instructionPriority.name(), instructionPriority.getDescription(locale)));
		}
		
		return Scala.toSeq(result);
	}

	/**
	 * Get all SEPA debit types without COR1 type.
	 */
	public static Seq<Tuple2<String, String>> getSepaDebitTypes( Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		// COR1 is never offered in this list.
		for (SepaDebitType debitType : SepaDebitType.values()) {
			// Filter out COR1 type
			if (!debitType.equals(SepaDebitType.COR1)) {
				result.add(Scala.Tuple(debitType.name(), debitType.getDescription(locale)));
			}
		}
		
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getSepaSequenceTypes(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		for (SepaSequenceType sequenceType : SepaSequenceType.values()) {
			result.add(Scala.Tuple(sequenceType.name(), sequenceType.getDescription(locale)));
		}
		
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getRecipientSepaSequenceTypes(Messages messages, boolean includeEmptyLine) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		if (includeEmptyLine) {
			result.add(Scala.Tuple("", ""));
		}
		
		result.add(Scala.Tuple(SepaSequenceType.OOFF.name(),
				SepaSequenceType.OOFF.getDescription(messages.lang().locale())));
		// Only OOFF and RCUR are offered for recipients; RCUR gets the generic "repeating" label
		// rather than its own description.
		result.add(Scala.Tuple(SepaSequenceType.RCUR.name(),
				BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sequenceType.repeating")));
		
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getCurrencies() {
		return getCurrencies(false);
	}

	public static Seq<Tuple2<String, String>> getCurrencies(boolean includeEmpty) {
		try {
			// When loading fails this returns null rather than an empty list, so callers must
			// handle null.
			String[] currencies  = CurrenciesLoader.getCurrencies();	
			List<Tuple2<String, String>> result = new ArrayList<>();
			
			if (includeEmpty) {
				result.add(Scala.Tuple("", ""));
			}
			
			// A null array yields only the optional empty line; value and label are both the
			// currency code.
			for (int i = 0; currencies != null && i < currencies.length; i++) {
				result.add(Scala.Tuple(currencies[i], currencies[i]));
			}
			
			return Scala.toSeq(result);
		} catch (IOException e) {
			BLLoggerPlay.warning("Failed to load currencies!", e);
			return null;
		}
	}

	public static Seq<Tuple2<String, String>> getDtazvPaymentTypes(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		// A null exclusion list from the branding means nothing is excluded.
		List<DtazvPaymentType> excludedPaymentTypes = Branding.getBranding().excludedDtazvPaymentTypes();
		
		for (DtazvPaymentType dtazvPaymentType : DtazvPaymentType.values()) {
			if (excludedPaymentTypes == null || !excludedPaymentTypes.contains(dtazvPaymentType)) {
				result.add(Scala.Tuple(dtazvPaymentType.getKey(), dtazvPaymentType.getDescription(locale)));
			}
		}

		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getDtazvFeeTypes(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		for (DtazvFeeType feeType : DtazvFeeType.values()) {
			result.add(Scala.Tuple(feeType.getKey(), feeType.getDescription(locale)));
		}

		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getDtazvInstructionCodes(boolean isUrgentPayment, Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		for (DtazvInstructionCode instructionCode : DtazvInstructionCode.values()) {
			// For urgent payments only codes marked as usable for EUE remain; otherwise all codes
			// are listed.
			if (!isUrgentPayment || instructionCode.isUsedForEue()) {
				result.add(Scala.Tuple(instructionCode.getKey(), instructionCode.getDescription(locale)));
			}
		}

		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getDtazvCounterValueInstructionCodes(Messages messages) {
		// A single fixed option with value "91" and its label from the messages.
		return Scala.toSeq(Collections.singletonList(Scala.Tuple("91",
				messages.at("dtazvpayment.instructioncode91"))));
	}

	public static Seq<Tuple2<String, String>> getCountries(Locale locale, boolean includeEmptyLine) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		CountriesLoader countriesLoader = CountriesLoader.getInstance(locale);
		
		if (includeEmptyLine) {
			result.add(Scala.Tuple("", ""));
		}
		
		// Codes and names are parallel arrays from the loader, so index i pairs a code with its
		// name; the loop expects both arrays to have the same length.
		for (int i = 0; i < countriesLoader.getCountryCodes().length; i++) {
			result.add(Scala.Tuple(countriesLoader.getCountryCodes()[i], countriesLoader.getCountryNames()[i]));
		}
		
		return Scala.toSeq(result);
	}

	public static List<BankUserHtdInfo> getBankAddressFromHTD(User user) {
		List<BankUserHtdInfo> result = new ArrayList<>();
		
		// Only active connections count, and those without HTD info are skipped, so the list can
		// be shorter than the number of connections.
		for (BankUser bankUser : BankUser.findActiveBanksConnection(user)) {
			BankUserHtdInfo htdinfo = BankUserHtdInfo.findForBankUser(bankUser);
			
			if (htdinfo != null) {
				result.add(htdinfo);
			}
		}
		
		return result;
	}

	/**
	 * Get the country name for specified country code and locale.
	 */
	public static String getCountry(Locale locale, String countryCode) {
		CountriesLoader countriesLoader = CountriesLoader.getInstance(locale);
		return countriesLoader.getCountryName(countryCode);
	}

	public static Seq<Tuple2<String, String>> getFolders(User user, Messages messages, PaymentFolder... excluding) {
		return getFolders(user, messages, true, false, excluding);
	}

	public static Seq<Tuple2<String, String>> getFolders(User user, Messages messages, boolean includeEmpty,
			boolean includeKeepFolder, PaymentFolder... excluding) {
		// The ids -3 and -2 go with the keepFolder and nofolder labels and come before the real
		// folders.
		List<Tuple2<String, String>> resultList = new ArrayList<>();

		if (includeKeepFolder) {
			resultList.add(Scala.Tuple(String.valueOf(-3), messages.at("payment.keepFolder")));
		}

		if (includeEmpty) {
			resultList.add(Scala.Tuple(String.valueOf(-2), messages.at("payment.nofolder")));
		}

		for (PaymentFolder paymentFolder : PaymentFolder.findAll(user)) {
			boolean exclude = false;
			
			// Excluded folders are found with PaymentFolder.equals.
			for (PaymentFolder f : excluding) {
				if (paymentFolder.equals(f)) {
					exclude = true;
					break;
				}
			}
			
			if (!exclude) {
				String folderName = paymentFolder.getName();
				
				// For users of more than one tenant the tenant name is appended, so folders of
				// different tenants can be told apart.
				if (user.getTenants().size() > 1) {
					folderName = folderName + " (" + paymentFolder.getTenant().getName() + ")";
				}
				
				resultList.add(Scala.Tuple(String.valueOf(paymentFolder.getId()), Utils.addZWNJ(folderName)));
			}
		}

		return Scala.toSeq(resultList);
	}

	/**
	 * Counts honour two settings: showing only payments the user has permission for, and hiding
	 * salaries when open salaries may not be displayed.
	 */
	public static int countOpenPaymentsForFolder(String username, int folderId) {
		User user = User.getUser(username);
		PaymentFolder folder = PaymentFolder.findById(folderId, user);
		
		boolean onlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);
		
		return OpenPayment.getOpenPaymentsCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
	}

	public static int countPeriodicPaymentsForFolder(String username, int folderId) {
		User user = User.getUser(username);
		PaymentFolder folder = PaymentFolder.findById(folderId, user);
		
		boolean onlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);
		
		return PeriodicPayment.getPeriodicPaymentsCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
	}

	public static int countSignedPaymentsForFolder(String username, int folderId) {
		User user = User.getUser(username);
		PaymentFolder folder = PaymentFolder.findById(folderId, user);

		// Signed payments also read SHOW_ALL_SIGNED_PAYMENTS from the same store.
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		boolean onlyPaymentsWithPermission = store.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);
		boolean showAllPayments = store.getBoolean(PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS);

		return SignedPayment.getSignedPaymentsCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user), showAllPayments);
	}

	public static int countPaymentTemplatesForFolder(String username, int folderId) {
		User user = User.getUser(username);
		PaymentFolder folder = PaymentFolder.findById(folderId, user);
		
		boolean onlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);

		return PaymentTemplate.getPaymentTemplatesCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
	}

	public static String getSendStateDescription(Send send, Messages messages) {
		return SendUtil.getExtendedState(send, messages.lang().toLocale());
	}

	public static String getSendTicket(Send send, Locale locale) {
		// The ticket stored in the protocol is preferred; only when there is none and a data file
		// exists is a display message generated.
		SendOrderHandler handler = new SendOrderHandler(send);
		
		String ticket = handler.getTicketFromProtocol(locale);
		
		if (ticket == null && handler.getDataFile() != null) {
			try {
				ticket = Util.getDisplayMessage(send, locale);
			} catch (Exception e) {
				// Generation errors are logged and lead to an empty ticket.
				BLLoggerPlay.error("Failed to generate accompanying ticket for send order!", e);
			}
		}
		
		if (ticket == null) {
			ticket = "";
		}
		
		return ticket;
	}

	public static Integer getSendId(int paymentId) {
		// Null when the payment doesn't exist or has no send order.
		SignedPayment pay = DB.find(SignedPayment.class, paymentId);
		
		if (pay != null && pay.getSend() != null) {
			return pay.getSend().getId();
		}

		return null;
	}

	public static Integer getSignedOrCancelledOrderDetailsFromSend(int paymentId) {

		// Expects a signed payment that has a send order: a null id from getSendId can't be
		// unboxed into getSend's int parameter.
		Send send = getSend(getSendId(paymentId));

		String ot = send.getOrderType();
		String on = send.getOrderNumber();
		BankSettings bank = send.getBank();
		PmtType pmtType = send.getPmtType();
		
		// Order details are matched on bank id, PmtType ordinal, order type as file_type and order
		// number; using the ordinal ties stored rows to the enum's declaration order.
		Query<DsOrderDetails> q = DB.find(DsOrderDetails.class);
		q.where().add(Expr.eq("bank_id", bank.getBankId()));
		q.where().add(Expr.eq("pmt_type", pmtType.ordinal()));
		q.where().add(Expr.eq("file_type", ot));
		q.where().add(Expr.eq("order_id", on));

		DsOrderDetails dsOrderDetails = q.findOne();
		
		if (dsOrderDetails == null) {
			return null;
		}
		
		return dsOrderDetails.getId();
	}

	public static Send getSend(int sendId) {
		return DB.find(Send.class, sendId);
	}

	public static String getSignedPaymentStateDescription(SignedPayment signedPayment, Messages messages) {
		return SendUtil.getExtendedState(signedPayment, messages.lang().toLocale());
	}

	/**
	 * Check, if this send order has an error state.
	 */
	public static boolean isErrorState(State state) {
		// A finished-with-error state and a still-missing signature both count as errors.
		return State.FINISHED_ERROR.equals(state) || State.SIGNATURE_STILL_MISSING.equals(state);
	}

	public static AddressData getStructuredAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName,
			String floor, String postBox, String room, String town, String townLocationName, String districtName, String postCode,
			String subCountry, String countryCode) {
		// Structured-only variant: the address-line array is null, so no lines are parsed.
		return PaymentUtils.getFullAddressData(dept, subDept, street, buildingNumber, buildingName, floor, postBox, room, town,
				townLocationName, districtName, postCode, subCountry, (String[]) null, countryCode);
	}

	public static AddressData getFullAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName,
			String floor, String postBox, String room, String town, String townLocationName, String districtName, String postCode,
			String subCountry, String addressLines, String countryCode) {

		// "\r\n" and "\n\r" become "\n", then any remaining "\r" is deleted before splitting;
		// example "A\r\nB" gives ["A", "B"], while "A\rB" gives ["AB"].
		String[] splitAddress = addressLines != null
				? addressLines.replace("\r\n", "\n").replace("\n\r", "\n").replace("\r", "").split("\n") : null;
		return PaymentUtils.getFullAddressData(dept, subDept, street, buildingNumber, buildingName, floor, postBox, room, town,
				townLocationName, districtName, postCode, subCountry, splitAddress, countryCode);
	}

	public static AddressData getFullAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName,
			String floor, String postBox, String room, String town, String townLocationName, String districtName, String postCode,
			String subCountry, Collection<String> addressLines, String countryCode) {
		// The collection is converted to an array; unlike the String and array overloads,
		// addressLines must not be null here.
		return PaymentUtils.getFullAddressData(dept, subDept, street, buildingNumber, buildingName, floor, postBox, room, town,
				townLocationName, districtName, postCode, subCountry, addressLines.toArray(addressLines.toArray(new String[0])), countryCode);
	}

	/**
	 * Get structured address data object with set fields
	 */
	public static AddressData getFullAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName,
			String floor, String postBox, String room, String town, String townLocationName, String districtName, String postCode,
			String subCountry, String[] addressLines, String countryCode) {

		// Only the first two lines are used; any further lines are ignored.
		String addressLine1 = (addressLines != null && addressLines.length >= 1) ? addressLines[0] : null;
		String addressLine2 = (addressLines != null && addressLines.length >= 2) ? addressLines[1] : null;

		// The two lines and the country seed a structured address when getStructuredAddress can
		// derive one; otherwise an empty AddressData is filled.
		AddressData addressData = AddressData.getStructuredAddress(addressLine1, addressLine2, countryCode);
		if (addressData == null) {
			addressData = new AddressData();
		}

		// Each non-null argument overwrites the value derived from the lines, so explicit fields
		// win; a null argument keeps the derived value.
		if (dept != null) {
			addressData.setDepartment(dept);
		}
		if (subDept != null) {
			addressData.setSubDepartment(subDept);
		}
		if (street != null) {
			addressData.setStreetName(street);
		}
		if (buildingNumber != null) {
			addressData.setBuildingNumber(buildingNumber);
		}
		if (buildingName != null) {
			addressData.setBuildingName(buildingName);
		}
		if (floor != null) {
			addressData.setFloor(floor);
		}
		if (postBox != null) {
			addressData.setPostBox(postBox);
		}
		if (room != null) {
			addressData.setRoom(room);
		}
		if (town != null) {
			addressData.setTownName(town);
		}
		if (townLocationName != null) {
			addressData.setTownLocationName(townLocationName);
		}
		if (districtName != null) {
			addressData.setDistrictName(districtName);
		}
		if (postCode != null) {
			addressData.setPostCode(postCode);
		}
		if (subCountry != null) {
			addressData.setCountrySubDivision(subCountry);
		}
		if (countryCode != null) {
			addressData.setCountry(countryCode);
		}

		return addressData;
	}

	/**
	 * Returns the first address line of a denmark address.
	 */
	public static String getDKAddressLine1(AddressData address, String addressLine1) {
		return getDKAddressLine(address, addressLine1, 1);
	}

	/**
	 * Returns the second address line of a denmark address.
	 */
	public static String getDKAddressLine2(AddressData address, String addressLine2) {
		return getDKAddressLine(address, addressLine2, 2);
	}

	/**
	 * Returns a requested address line of a denmark address by considering the preset address line and the new structured address line.
	 *
	 * @param address
	 * 		AddressData object from model
	 * @param addressLine
	 * 		Preset address line (from form)
	 * @param lineNumber
	 * 		Line number
	 */
	private static String getDKAddressLine(AddressData address, String addressLine, int lineNumber) {
		// A non-empty line from the form wins; otherwise line n comes from the DK conversion of
		// the structured address, then from its stored text lines, else "".
		if (addressLine != null && !addressLine.isEmpty()) {
			return addressLine;
		}

		if (address != null) {

			List<String> convertedStructuredAddressLines = AddressData.convertToDKSepaAddress(address).getAddressLines();

			if (convertedStructuredAddressLines != null && convertedStructuredAddressLines.size() >= lineNumber) {
				// lineNumber is 1-based: lineNumber 2 reads index 1 and needs at least two lines.
				return convertedStructuredAddressLines.get(lineNumber-1);

			} else {
				// Fallback to the old textual one address line
				List<String> addressLines = address.getAddressLines();
				if (addressLines != null && addressLines.size() >= lineNumber) {
					return addressLines.get(lineNumber-1);
				}
			}
		}

		return "";
	}

	/**
	 * Get periodic payment intervals
	 */
	public static Seq<Tuple2<String, String>> getPeriodicPaymentIntervals(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		for (ExecutionInterval interval : ExecutionInterval.values()) {
			// Labels come from message keys built from each interval's code.
			result.add(new Tuple2<>(interval.name(),
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.executionInterval." + interval.getCode())));
		}
		
		return Scala.toSeq(result);
	}

	public static List<String> getCreditorIds(String username) {
		User user = User.getUser(username);

		List<String> result = new ArrayList<>();
		
		// Collects distinct, non-empty creditor ids across the SEPA originators of all the user's
		// tenants, sorted ascending; originators that fail to load are logged and skipped.
		for (PaymentOriginator paymentOriginator : PaymentOriginator.findSEPAOriginators(user.getTenants())) {
			SepaOriginatorData sepaOriginator = new SepaOriginatorData();
			try {
				sepaOriginator.setPaymentOriginator(paymentOriginator);

				// contains keeps the list free of duplicates through a linear scan per originator.
				if (sepaOriginator.getCreditorId() != null && !sepaOriginator.getCreditorId().isEmpty() && !result.contains(sepaOriginator.getCreditorId())) {
					result.add(sepaOriginator.getCreditorId());
				}
				 
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load SEPA creditor IDs!", e);
			}
		}

		Collections.sort(result);
	
		return result;
	}

	public static Seq<Tuple2<String, String>> getCreditors(String username) {
		User user = User.getUser(username);

		List<Tuple2<String, String>> result = new ArrayList<>();

		for (PaymentOriginator paymentOriginator : PaymentOriginator.findSEPAOriginators(user.getTenants())) {
			SepaOriginatorData sepaOriginator = new SepaOriginatorData();
			try {
				sepaOriginator.setPaymentOriginator(paymentOriginator);
				// Unlike getCreditorIds, duplicates and null ids are kept; each pair is (name,
				// creditor id).
				result.add(Scala.Tuple(sepaOriginator.getName(), sepaOriginator.getCreditorId()));

			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load SEPA creditor IDs!", e);
			}
		}
		
		// Sorted by name, with null tuples and null names last.
		result.sort((o1, o2) -> {
			if (o1 == null) return o2 == null ? 0 : 1;
			if (o2 == null) return -1;
			if (o1._1 == null) return o2._1 == null ? 0 : 1;
			if (o2._1 == null) return -1;

			return o1._1.compareTo(o2._1);
		});

		return Scala.toSeq(result);
	}

	/**
	 * @return true for credit orders, false for debit orders.
	 */
	public static boolean isCredit(String orderType, String fileFormat) {
		String orderTypeOrFileFormat;
		
		// A non-empty file format takes precedence; example orderType "X" with fileFormat "" uses
		// "X".
		if (fileFormat != null && !fileFormat.isEmpty()) {
			orderTypeOrFileFormat = fileFormat;
		} else {
			orderTypeOrFileFormat = orderType;
		}
		
		// Anything SepaApi does not classify as a debit counts as credit.
		return !SepaApi.isDebitOrderType(orderTypeOrFileFormat);
	}


	/**
	 * Is signed payment with the given id cancellable.
	 */
	public static boolean isSignedPaymentCancellable(Integer id) {
		// False when the payment or its send order is missing; otherwise the send state decides.
		SignedPayment payment = DB.find(SignedPayment.class).where().eq("id", id).findOne();
		
		if (payment != null && payment.getSend() != null) {
			return SendUtil.isCancellableState(payment.getSend().getState());
		}
		
		return false;
	}


	/**
	 * Is signed payment with the given id recallable.
	 */
	public static boolean isSignedPaymentRecallable(Integer id, User user) {
		SignedPayment payment = DB.find(SignedPayment.class).where().eq("id", id).findOne();
		
		if (payment != null && payment.getSend() != null) {
			// Delegates to the send-order check with the payment's send id.
			return isSentItemRecallable(payment.getSend().getId(), user);
		}
		
		return false;
	}


	/**
	 * Is send order with the given id recallable.
	 */
	public static boolean isSentItemRecallable(Integer sendId, User user) {
		Send sentItem = DB.find(Send.class).where().eq("id", sendId).findOne();
		
		if (sentItem != null) {
			// Any non-null permission message means recall is refused; the message itself is
			// discarded, so the locale used for it does not affect the result.
			String permissionError = SepaCallbackApi.checkSepaCallbackPermission(user, sentItem, Locale.getDefault());

			if (permissionError != null) {
				return false;
			}

			// The transfer preference ALLOW_CALLBACK_FOR_ALL_STATES is passed with the send order
			// to isCallbackAllowed, which gives the final answer.
			return SepaCallbackApi.isCallbackAllowed(new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
					.getBoolean(de.businesslogics.banking.transfer.gui.PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES), sentItem);
		}
		
		return false;
	}


	/**
	 * Returns true, if the given {@link Send} entry was created outside of payments page.
	 */
	public static boolean isSendItemExternal(Send send) {
		// Only the first matching signed payment is examined.
		SignedPayment sp = DB.find(SignedPayment.class).where().eq("send", send).setMaxRows(1).findOne();
		
		if (sp != null) {
			// if this send order originates from a signed payment -> returns true if the signed payment is imported from an external file
			return !sp.isManualPayment();
		} else {
			// if there is no signed payment for the send order, it must be external
			return true;
		}
	}


	public static String getEditHelpUrl(PaymentContextType paymentContextType, PmtType pmtType) {
		// Open payments pick a page by kind: within SEPA, foreign cheques before foreign
		// transfers, then debits, then plain transfers; other kinds by form type, with a generic
		// page last. Contexts not listed return null.
		if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
			if (SepaPaymentForm.isSepaPmtType(pmtType)) {
				if (SepaApi.isForeignPayment(pmtType)) {
					if (SepaApi.isChequePayment(pmtType)) { 
						return "payments/xml-cheque";
					}
					return "payments/xml-transfer";
				} else if (SepaApi.isDebitPmtType(pmtType)) {
					return "payments/sepa-debit";
				} else {
					return "payments/sepa-transfer";
				}
			} else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
				return "payments/foreign-transfer";
			} else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
				return "payments/mt101-transfer";
			} else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
				return "payments/tax-payment";
			} else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
				return "payments/postbar-payment";
			} else {
				return "payments/record-payment";
			}
		} else if (paymentContextType == PaymentContextType.SIGNED_PAYMENT) {
			return "payments/signed-payments";
		} else if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT || paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT ||
				paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT) {
			return "payments/periodic-payment";
		} else if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {
			return "payments/payment-template";
		} else if (paymentContextType == PaymentContextType.OPEN_DES_DETAILS) {
			return "orders/payment-details";
		} else if (paymentContextType == PaymentContextType.DES_HISTORY_DETAILS) {
			return "orders/signed-order";
		} else {
			return null;
		}
	}

	public static String getEditPaymentJsParameters(Request request, Integer paymentId, boolean inEditMode) {
		ObjectNode resultJson = Json.newObject();
		
		// The WebSocket URL is added only in edit mode.
		if (inEditMode) {
			resultJson.put("wsUrl", Utils.webSocketUrl(routes.Payments.editPaymentController(), request));
		}
		
		resultJson.put("user", request.attrs().get(Security.USERNAME));
		resultJson.put("paymentId", paymentId);
		// The JSON is written ASCII-only and then Base64 encoded; whoever reads it must reverse
		// both steps.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	public static Seq<Tuple2<String, String>> getClearingSystems() {
		List<Tuple2<String, String>> result = new ArrayList<>();

		// BIC is only a dummy entry
		result.add(new Tuple2<>("bic", "BIC"));
		
		// Real clearing systems are sorted by description, while the BIC entry stays first.
		List<Tuple2<String, String>> clearingSystems = new ArrayList<>();
		for (ClearingSystem clearingSystem : ClearingSystem.values()) {
			clearingSystems.add(Scala.Tuple(clearingSystem.name(), clearingSystem.getDescription()));
		}
		clearingSystems.sort(Comparator.comparing(Tuple2::_2));
		result.addAll(clearingSystems);
		
		return Scala.toSeq(result);
	}

	/**
	 * Get xls format with specific params.
	 */
	public static Format2 getCsvFormat2(BankSettings bank, PmtType pmtType, String formatString, String language) {
		// The instant and international flags come from the PmtType.
		Format2 format = new Format2(formatString, language, new XLSColumHandler());
		format.setCreateInstantPayments(SepaApi.isInstantCreditPaymentType(pmtType));
		format.setCreateInternationalPayments(SepaApi.isForeignPayment(pmtType));
		
		GeneralSEPAWriter.Version sepaVersion = SepaSchemeHandler.getSepaVersion(bank, pmtType);
		// With no version configured for the bank, debit types use the default debit version,
		// foreign types the foreign default and everything else the credit default.
		if (sepaVersion == null) {
			if (SepaApi.isDebitPmtType(pmtType)) {
				sepaVersion = GeneralSEPAWriter.DEFAULT_DEBIT_VERSION;
			} else {
				if (SepaApi.isForeignPayment(pmtType)) {
					sepaVersion = GeneralSEPAWriter.DEFAULT_FOREIGN_VERSION;
				} else {
					sepaVersion = GeneralSEPAWriter.DEFAULT_CREDIT_VERSION;
				}
			}
		}
		
		format.setSepaVersion(sepaVersion);
		return format;
	}

	/**
	 * Divide the purpose into 4 lines with max length 35 to used in MT101 transfer form. Remove not compatible characters.
	 */
	public static String[] createMt101PurposeLines(String purpose) {
		// Converts to MT101 characters capped at 140 (4 × 35), splits into four lines of up to 35,
		// then lets StringUtils adjust lines that start with a minus.
		if (purpose == null) {
			purpose = "";
		}
  
		int maxLineLength = 35;
		int maxLineCount = 4;

		purpose = Mt101PaymentForm.convertToMt101StringFormat(purpose, maxLineCount * maxLineLength);
		return StringUtils.addSpaceWhenLineStartsWithMinus(createPurposeLines(purpose, maxLineCount, maxLineLength), maxLineCount, maxLineLength);
	}

	/**
	 * Divide the purpose into 4 lines with max length 35 to used in DTAZV transfer form. Remove not compatible characters.
	 */
	public static String[] createDtazvPurposeLines(String purpose) {
		if (purpose == null) {
			purpose = "";
		}
		int maxLineLength = 35;
		int maxLineCount = 4;
  		// Same split as MT101, but with the DTAZV conversion and no minus handling.
  		purpose = DtazvPaymentForm.convertToDtazvStringFormat(purpose, maxLineCount * maxLineLength);
		return createPurposeLines(purpose, maxLineCount, maxLineLength);
	}

	/**
	 * Divide the purpose into lines with defined max length to used in transfer form
	 */
	public static String[] createPurposeLines(String purpose, int maxLineCount, int maxLineLength) {
		// Always returns exactly maxLineCount elements, with "" for lines past the text; text
		// beyond maxLineCount × maxLineLength is dropped.
		if (purpose == null) {
			purpose = "";
		}

		List<String> newPurposeLines = new ArrayList<>();
		for (int i = 0; i < maxLineCount; i++) {

			String bySubstring;

			if (purpose.length() <= i * maxLineLength) {
				bySubstring = "";
			} else {
				// Example: 80 characters with 4 × 35 give lines of 35, 35, 10 and 0 characters.
				bySubstring = purpose.substring(i * maxLineLength, Math.min((i + 1) * maxLineLength, purpose.length()));
			}
			newPurposeLines.add(bySubstring);
		}

		return newPurposeLines.toArray(new String[0]);
	}

	/**
	 * Adds restrictions to the given query in place; the caller builds the query beforehand and
	 * runs it afterwards.
	 */
	public static void setupPaymentQuery(Query<? extends EntityBean> query, PaymentContextType type, User user, PaymentFolder folder,
			boolean onlyPaymentsWithPermission, boolean excludeSalaries, Boolean onlyManualSignedPayments) {

		// A persisted folder filters by that folder, the NULL_FOLDER marker selects payments with
		// no folder, and any other value, including null, applies no folder filter.
		if (folder != null && folder.getId() != null) {
			query.where().eq("folder", folder);
		} else if (PaymentFolder.NULL_FOLDER.equals(folder)) {
			query.where().isNull("folder");
		}

		if (excludeSalaries) {
			// A null salary flag counts as not a salary payment.
			query.where().or(Expr.isNull("salaryPayment"), Expr.eq("salaryPayment", false));
		}

		if (type == PaymentContextType.OPEN_PAYMENT) {
			// Open payments hide historic versions.
			query.where().ne("version", Version.HISTORIC);
		}

		// onlyManualSignedPayments is unboxed here when type is SIGNED_PAYMENT, so it must not be
		// null in that case.
		if (type == PaymentContextType.SIGNED_PAYMENT && onlyManualSignedPayments) {
			query.where().add(Expr.eq("manualPayment", true));
		}

		List<BankSettings> banksList = BankUser.findBanksForUser(user).stream().map(BankUser::getBank).toList();

		// Signed payments reach the bank through their account; the other entities have a direct
		// bank field.
		String bankField = (type == PaymentContextType.SIGNED_PAYMENT ? "account.bank" : "bank");

		// With permission filtering, a payment passes if its account is manually permitted, or if
		// it matches both the PmtType and the account permission expressions.
		if (onlyPaymentsWithPermission) {
			Expression pmtTypeFilter = buildExpressionForPmtTypePermissions(user, bankField, "pmtType", "account");

			if (pmtTypeFilter == null) {
				// Without any PmtType permission the query is limited to rows with no bank, and
				// the method returns early.
				query.where(Expr.isNull(bankField));
				return;
			}

			Expression accountFilter = Account.buildExpressionForAccountPermissions(user, "account");

			if (accountFilter == null) {
				query.where(Expr.isNull(bankField));
				return;
			}

			Expression manualAccounts = Account.buildExpressionForManualAccountPermissions(user, "account");

			query.where().or(manualAccounts, Expr.and(pmtTypeFilter, accountFilter));

		} else {
			// Without permission filtering only the bank list matters: none gives rows without a
			// bank, one gives an equality test, several give an IN clause.
			if (banksList.isEmpty()) {
				query.where(Expr.isNull(bankField));
			} else if (banksList.size() == 1) {
				query.where().eq(bankField, banksList.getFirst());
			} else {
				query.where().in(bankField, banksList);
			}
		}
	}

	/**
	 * Builds a filter expression for payments that filters according to a users payment permissions.
	 *
	 * @param user
	 * 		The user
	 * @param bankField
	 * 		the DB field name of the payment's bank
	 * @param pmtTypeField
	 * 		the DB field name of the payment type
	 * @param accountField
	 * 		the DB field name of the payment's account (optional)
	 * @return an expression for payments based on permissions or null if no permission is given at all
	 */
	public static Expression buildExpressionForPmtTypePermissions(User user, String bankField, String pmtTypeField, String accountField) {

		// The result is an OR over banks; each bank's part is "bank = B", ANDed with that bank's
		// PmtType condition when one exists, and it stays null when no bank contributes.
		Expression result = null;

		for (BankUser bankUser : BankUser.findBanksForUser(user)) {
			BankSettings bank = bankUser.getBank();
			Set<PmtType> pmtTypes = new HashSet<>();

			Map<Account, SortedSet<PmtType>> accountPmtTypes = new HashMap<>();

			// Permissions tied to an account, when an accountField is given, go into the
			// per-account map; all others widen the bank-wide type set.
			for (UserPermission permission : UserPermission.findSendPermissionsForBankUser(bankUser).findList()) {
				if (permission.getOrderType() != null) {

					// probe file format first, then order type.
					if (permission.getOrderType().getFileFormat() != null) {

						Set<PmtType> pts = SendParameters.getPmtTypes(bank, permission.getOrderType().getFileFormat());
						if (permission.getAccountPermission() != null && accountField != null) {
							accountPmtTypes.computeIfAbsent(permission.getAccountPermission().getAccount(), s -> new TreeSet<>()).addAll(pts);
						} else {
							pmtTypes.addAll(pts);
						}

					} else {
						String ot = permission.getOrderType().getOrderType();

						// Administrative order types are skipped only in the order-type branch;
						// file-format permissions are not checked this way.
						if (!OrderType.isAdministrativeSendOrderType(ot)) {
							Set<PmtType> pts = SendParameters.getPmtTypes(bank, ot);
							if (permission.getAccountPermission() != null && accountField != null) {
								accountPmtTypes.computeIfAbsent(permission.getAccountPermission().getAccount(), s -> new TreeSet<>()).addAll(pts);
							} else {
								pmtTypes.addAll(pts);
							}
						}
					}
				}
			}

			// A bank with known permissions but none for payments is skipped; without HTD info the
			// permissions are unknown, so the bank stays, with no PmtType condition when no types
			// were found.
			if (pmtTypes.isEmpty() && accountPmtTypes.isEmpty() && BankUserHtdInfo.findForBankUser(bankUser) != null) {
				// Permissions are known but none allow payments, so this bank is skipped.
				continue;
			}

			Expression currentExpression = Expr.eq(bankField, bankUser.getBank());

			Expression pmtTypeExpression = null;

			// Only a set of at most 1000 types becomes an IN clause; a larger set adds no
			// bank-wide type condition.
			if (!pmtTypes.isEmpty() && pmtTypes.size() <= 1000) {
				pmtTypeExpression = Expr.in(pmtTypeField, pmtTypes);
			}

			// Here the 1000 limit counts accounts. Accounts with identical type sets are grouped,
			// so each distinct set yields one term "type IN set AND account IN accounts".
			if (!accountPmtTypes.isEmpty() && accountPmtTypes.size() <= 1000) {
				HashMap<PmtTypesList, HashSet<Account>> map = new HashMap<>();

				for (Account account : accountPmtTypes.keySet()) {
					// PmtTypesList compares by its ordinal key, so equal sets land in one group;
					// example: accounts A and B both allowing {X, Y} give one term with account IN
					// (A, B).
					map.computeIfAbsent(new PmtTypesList(accountPmtTypes.get(account)),
							myOrderTypes -> new HashSet<>()).add(account);
				}

				for (PmtTypesList pmtTypesList : map.keySet()) {
					// Bank-wide types and per-account groups are ORed, so a payment passes if
					// either applies.
					if (pmtTypeExpression == null) {
						pmtTypeExpression = Expr.and(
								Expr.in(pmtTypeField, pmtTypesList.getPmtTypes()),
								Expr.in(accountField, map.get(pmtTypesList)));
					} else {
						pmtTypeExpression =
								Expr.or(
										pmtTypeExpression,
										Expr.and(
												Expr.in(pmtTypeField, pmtTypesList.getPmtTypes()),
												Expr.in(accountField, map.get(pmtTypesList))
										));
					}
				}
			}

			if (pmtTypeExpression != null) {
				currentExpression = Expr.and(
						currentExpression,pmtTypeExpression);
			}

			if (result == null) {
				result = currentExpression;
			} else {
				result = Expr.or(result, currentExpression);
			}
		}

		return result;
	}

	/**
	 * Helper class for grouping by payment type lists.
	 */
	private static class PmtTypesList {
		/**
		 * The set is sorted, so equal contents always produce the same key.
		 */
		private final SortedSet<PmtType> pmtTypes;
		private final String key;

		/**
		 * The set is held by reference, not copied; changing it after construction would leave the
		 * key out of date.
		 */
		public PmtTypesList(SortedSet<PmtType> list) {
			this.pmtTypes = list;

			// Ordinals are joined in the set's sorted order; example: ordinals 2 and 5 give the
			// key "2,5".
			key = list.stream().map(pt -> String.valueOf(pt.ordinal())).collect(Collectors.joining(","));
		}

		public SortedSet<PmtType> getPmtTypes() {
			return pmtTypes;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			PmtTypesList that = (PmtTypesList) o;

			// equals and hashCode both rely only on the key, which keeps them consistent for use
			// as a HashMap key.
			return key.equals(that.key);
		}

		@Override
		public int hashCode() {
			return Objects.hash(key);
		}

	}
}
