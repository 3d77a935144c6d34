package models;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.sepa.api.PostbarRecipientData;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.at.PostbarPurpose;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import models.payments.PaymentContextType;
import models.payments.PaymentException;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form for Austrian Postbar payments. The Postbar details travel inside the SEPA purpose text.
 * validateSEPASpecialisation builds that text, and loadSEPASpecialisationInfo parses it back.
 */
public class PostbarPaymentForm extends SepaPaymentForm {

	public static final int MAX_LENGTH_ADDRESS_LINE = 50;

	/**
	 * PLZ and the payoff post PLZ must be exactly 4 digits.
	 */
	public static final int LENGTH_PLZ = 4;

	/**
	 * SMS numbers must have 9 to 11 digits, bounds included.
	 */
	public static final int MIN_LENGTH_SMS_NUMBER = 9;

	public static final int MAX_LENGTH_SMS_NUMBER = 11;

	/** The Austrian Postbar transfers have these recipient settings. */
	public static final String RECIPIENT = "BAWAGPSK";

	/**
	 * Recipient account and category are fixed, and validation writes them over whatever the form
	 * holds.
	 */
	public static final String RECIPIENT_ACCOUNT = "AT846000000011471508";

	public static final String PAYMENT_CATEGORY = "CPPP";

	/**
	 * Dates inside the purpose are written and parsed as eight digits: year, month, day.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

	private static String formatDate(Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	private static Date parseDate(String text) throws ParseException {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.parse(text);
		}
	}

	/** Returns the supported Postbar {@link PaymentTransferType.PmtType}s.
	 *
	 * @return All supported Postbar payment types. */
	public static PaymentTransferType.PmtType[] getPmtTypes() {
		return new PaymentTransferType.PmtType[] { PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT };
	}

	public static boolean isPostbarPmtType(PaymentTransferType.PmtType pmtType) {
		return PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT.equals(pmtType);
	}

	/** Returns the number of predefined Postbar recipients that are available to the user.
	 *
	 * @param user The current user
	 * @return The number of predefined Postbar recipients that are available to the user */
	public static int getRecipientsCount(User user) {
		// Counts Postbar recipients across all tenants of the user.
		return PaymentRecipient.countRecipientsForPaymentTypes(Collections.singletonList(PaymentType.AUSTRIAN_POSTBAR),
				user.getTenants());
	}

	public static List<PostbarRecipientData> loadRecipients(User user) {
		List<PostbarRecipientData> result = new ArrayList<>();
		for (PaymentRecipient paymentRecipient : PaymentRecipient.findRecipientsForPaymentType(PaymentType.AUSTRIAN_POSTBAR,
				user.getTenants())) {
			PostbarRecipientData postbarRecipientData = new PostbarRecipientData();
			// A recipient whose Postbar data cannot be read is logged and left out of the list.
			try {
				postbarRecipientData.setPaymentRecipient(paymentRecipient);
				result.add(postbarRecipientData);
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load recipient with ID " + paymentRecipient.getId(), e);
			}
		}
		// Sorted by display name, with null entries last.
		result.sort((o1, o2) -> {
			if ((o1 == null) && (o2 == null)) {
				return 0;
			}
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			return o1.getDisplayName().compareTo(o2.getDisplayName());
		});
		return result;
	}

	/**
	 * Pairs of (enum name, localised label) in declaration order. The enum name is the value later
	 * passed to PayOffMode.valueOf.
	 */
	public static Seq<Tuple2<String, String>> payOffModeOptions(Messages messages) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		for (PostbarPurpose.PayOffMode mode : PostbarPurpose.PayOffMode.values()) {
			result.add(new Tuple2<>(mode.name(),
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payoffMode." + mode.name())));
		}
		return Scala.toSeq(result);
	}

	/**
	 * @param fieldName             The name of a form field
	 * @param operator              The user, who edits the Postbar payment
	 * @return true, if the given field should be displayed for the given user.
	 */
	public static boolean isFieldEnabled(String fieldName, User operator) {
		// Address lines and PLZ can be edited only by operators allowed to record recipients
		// without restriction. Every other field is always enabled.
		boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);
		if ("address1".equals(fieldName) ||
				"address2".equals(fieldName) ||
				"plz".equals(fieldName)) {
			return allowRecipientRecording;
		}
		return true;
	}

	public String address1;
	public String address2;
	/** The PLZ of the recipient is required for a postbar transfer. */
	@Constraints.Required
	public String plz;
	public boolean earliestPayment;
	public Date earliestPaymentDate;
	public boolean storeUntil;
	public Date storeUntilDate;
	public boolean noForward;
	public boolean inPerson;
	public String payOffMode;
	public String smsNumber;
	public String postPlz;
	public String purposePart;

	public PostbarPaymentForm() {
	}

	public PostbarPaymentForm(PaymentContextType paymentContextType, PaymentTransferType.PmtType pmtType, User user,
			PaymentFolder folder, boolean saveRecipient) throws PaymentException {
		super(paymentContextType, pmtType, user, folder, saveRecipient);
	}

	public PostbarPaymentForm(Object databaseVO, boolean displaySalaries, boolean allowRecipientRecording,
			boolean saveRecipient) throws PaymentException {
		super(databaseVO, displaySalaries, allowRecipientRecording, saveRecipient);
	}

	public PostbarPaymentForm(Object dsOrder, SEPAPaymentData sepaPaymentData, boolean displaySalaries,
			boolean allowRecipientRecording, boolean saveRecipient) throws PaymentException {
		super(dsOrder, sepaPaymentData, displaySalaries, allowRecipientRecording, saveRecipient);
	}

	@Override
	protected PaymentType getPaymentType(User user) {
		return PaymentType.AUSTRIAN_POSTBAR;
	}

	/** Loads a selected predefined recipient from the database, if one was set
	 * in {@link #ultimateRecipient}.
	 * <p>
	 * This implementation also loads the Postbar specific data of the
	 * recipient (address lines, PLZ and payoff settings).
	 * </p>
	 *
	 * @param form    A valid form
	 * @param user    The current operator
	 * @param tenant  The tenant to search the recipient in.
	 * @return If a valid recipient was found in {@link #ultimateRecipient},
	 * return the given form with data of the existing PaymentRecipient entity
	 * set.</br> Otherwise create a form error and return the
	 * given form. */
	@Override
	protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user, Tenant tenant) {
		if ((ultimateRecipient == null) || ultimateRecipient.isEmpty()) {
			return form.withError("ultimateRecipient", "error.required");
		}
		// The display name is tried first. The plain name is used as a fallback, but only when
		// exactly one recipient has it, so that an ambiguous name never picks a recipient.
		PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByDisplayName(PaymentType.AUSTRIAN_POSTBAR,
				ultimateRecipient, tenant);
		if (paymentRecipient == null) {
			// If the user entered an old or incorrect recipient name, then
			// the recipient might not be found yet.
			// Let's look in the name field...
			List<PaymentRecipient> paymentRecipients = PaymentRecipient.findRecipientByName(PaymentType.AUSTRIAN_POSTBAR,
					ultimateRecipient, tenant);
			// Only a unique name match can be used.
			if (paymentRecipients.size() == 1) {
				paymentRecipient = paymentRecipients.getFirst();
			}
		}
		if (paymentRecipient == null) {
			return form.withError("ultimateRecipient", "error.recipientNotFound");
		} else {
			// store the stored name of the recipient into the
			// ultimateRecipient field, so the displayed name matches
			// the loaded recipient.
			ultimateRecipient = paymentRecipient.getName();
			// now load the special Postbar data (street address, zip code or Postbar
			// specific settings).
			try {
				PostbarRecipientData postbarRecipientData = new PostbarRecipientData();
				postbarRecipientData.setPaymentRecipient(paymentRecipient);
				address1 = postbarRecipientData.getAddress1();
				address2 = postbarRecipientData.getAddress2();
				plz = postbarRecipientData.getPlz();
				// The recipient stores "forward", and the form stores its inverse.
				noForward = !postbarRecipientData.isForward();
				inPerson = postbarRecipientData.isInPerson();
				PostbarPurpose.PayOffMode payOffMode = postbarRecipientData.getPayOffMode();
				this.payOffMode = payOffMode.name();
				// SMS number and post PLZ are kept only for their own payoff mode. A value left
				// over from another mode is cleared.
				this.smsNumber = (PostbarPurpose.PayOffMode.PayOffSms.equals(payOffMode)) ? postbarRecipientData.getSmsNumber() : null;
				this.postPlz = (PostbarPurpose.PayOffMode.PayOffPostPlz.equals(payOffMode)) ? postbarRecipientData.getPostPlz() : null;
			} catch (IOException e) {
				// A read failure is only logged. The form is returned without an error, and any
				// fields set before the failure keep their new values.
				BLLoggerPlay.warning("Failed to load Postbar recipient!", e);
			}
			return form;
		}
	}

	@Override
	protected PaymentTransferType.PmtType getInternalPmtType() {
		return PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT;
	}

	/** Returns what happens when SepaPaymentForm attempts to reload the form. This is necessary to
	 * correctly apply late stage changes after specialisation-specific validation.
	 *
	 * @param formFactory The formFactory instance of the active controller.
	 * @return The reloaded form.
	 */
	@Override
	protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
		// Filled as PostbarPaymentForm so that the Postbar fields survive the reload.
		return formFactory.form(PostbarPaymentForm.class).fill(this);
	}

	/** Validates the SEPA-specific data in this PostbarPaymentForm instance.
	 *
	 * @param form        A Play Form wrapping this PostbarPaymentForm
	 * @param formFactory The formFactory instance of the active controller.
	 * @param messages    The i18n access object of this PostbarPaymentForm instance.
	 * @return The Form object wrapping this PostbarPaymentForm instance, updated by validation.
	 */
	@Override
	protected Form<? extends PaymentForm> validateSEPASpecialisation(Form<? extends PaymentForm> form, FormFactory formFactory,
																	 Messages messages) {
		// The recipient data of Postbar transfers is fixed.
		this.recipientName = RECIPIENT;
		this.recipientAccount = RECIPIENT_ACCOUNT;
		this.paymentCategory = PAYMENT_CATEGORY;

		// Check obligatory Postbar input for validity
		if ((this.address1 != null) &&
				(!RegularExpressions.SEPA_GUI.matches(this.address1) || (this.address1.trim().length() > MAX_LENGTH_ADDRESS_LINE))) {
			form = form.withError("address1", messages.at("error.invalid"));
		}
		if ((this.address2 != null) &&
				(!RegularExpressions.SEPA_GUI.matches(this.address2) || (this.address2.trim().length() > MAX_LENGTH_ADDRESS_LINE))) {
			form = form.withError("address2", messages.at("error.invalid"));
		}
		if ((this.plz == null) || !RegularExpressions.DIGITS.matches(this.plz) || (this.plz.length() != LENGTH_PLZ)) {
			form = form.withError("plz",
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.plz.wrong"));
		}
		// Branding decides whether a free purpose text is required.
		if (Branding.getBranding().isPurposeMandatory() && ((this.purposePart == null) || this.purposePart.isEmpty())) {
			form = form.withError("purposePart", messages.at("error.required"));
		}
		if ((this.purposePart != null) && !RegularExpressions.SEPA_GUI.matches(purposePart)) {
			form = form.withError("purposePart", messages.at("error.invalid"));
		}

		// Check payoff data
		PostbarPurpose.PayOffMode mode = PostbarPurpose.PayOffMode.valueOf(payOffMode);
		// Only the field for the chosen mode is checked. Other modes need neither a post PLZ nor
		// an SMS number.
		if ((mode == PostbarPurpose.PayOffMode.PayOffPostPlz) &&
				((this.postPlz == null) || !RegularExpressions.DIGITS.matches(this.postPlz) || (this.postPlz.length() != LENGTH_PLZ))) {
			form = form.withError("postPlz", BankingApiMessages.getString(messages.lang().locale(),
					"GeneralMessages.payoffMode.PayOffPostPlz.wrong"));
		} else if ((mode == PostbarPurpose.PayOffMode.PayOffSms) &&
				((this.smsNumber == null) || !RegularExpressions.DIGITS.matches(this.smsNumber) ||
						(this.smsNumber.length() < MIN_LENGTH_SMS_NUMBER) || (smsNumber.length() > MAX_LENGTH_SMS_NUMBER))) {
			form = form.withError("smsNumber",
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payoffMode.PayOffSms.wrong"));
		}

		// Construct the Postbar purpose string
		// Parse the start and end dates to a matching format for this field.
		String earliest;
		// A date goes into the purpose only when its checkbox is ticked and a date is given.
		if (earliestPayment && (earliestPaymentDate != null)) {
			earliest = formatDate(earliestPaymentDate);
		} else {
			earliest = null;
		}
		String store;
		if (storeUntil && (storeUntilDate != null)) {
			store = formatDate(storeUntilDate);
		} else {
			store = null;
		}
		// The purpose is built even when errors were added above, so purpose always reflects the
		// current input.
		PostbarPurpose postbarPurpose = new PostbarPurpose(address1, address2, plz,
				earliest, noForward, inPerson,
				store, mode,
				smsNumber, postPlz,
				purposePart);
		// Set the virtual purpose accordingly to ensure that the data is created in the API object.
		this.purpose = postbarPurpose.getTotalPurpose();

		// Check the length of the purpose string.
		if (this.purpose != null) {
			// 140 characters is the SEPA limit for unstructured remittance text. The message gets
			// the excess: a 152-character purpose reports 12.
			if (this.purpose.length() > 140) {
				form = form.withError("purposePart", messages.at("postbarpayment.purpose.tooLong",
						this.purpose.length() - 140));
			}
		}
		return form;
	}

	/** Loads the Postbar-specific data from the purpose of this form. */
	@Override
	protected void loadSEPASpecialisationInfo() {
		// If the purpose cannot be parsed as Postbar data, the form fields stay as they are.
		PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(this.purpose);
		if (postbarPurpose != null) {
			this.address1 = postbarPurpose.getAddress1();
			this.address2 = postbarPurpose.getAddress2();
			this.plz = postbarPurpose.getPlz();
			this.noForward = postbarPurpose.isNoForward();
			this.inPerson = postbarPurpose.isInPerson();
			this.payOffMode = postbarPurpose.getPayOffMode().name();
			this.smsNumber = postbarPurpose.getSmsNumber();
			this.postPlz = postbarPurpose.getPostPLZ();
			this.purposePart = postbarPurpose.getPurpose();
			if (postbarPurpose.getEarliestDate() != null) {
				this.earliestPayment = true;
				try {
					// If parsing fails, earliestPayment stays true and earliestPaymentDate keeps
					// its previous value. Validation then omits the date if that value is null.
					this.earliestPaymentDate = parseDate(postbarPurpose.getEarliestDate());
				} catch (ParseException e) {
					// Do nothing.
				}
			}
			// An empty store date counts as absent. Unlike the earliest date, a parse failure here
			// clears the checkbox.
			if ((postbarPurpose.getStoreDate() != null) && !postbarPurpose.getStoreDate().isEmpty()) {
				this.storeUntil = true;
				try {
					this.storeUntilDate = parseDate(postbarPurpose.getStoreDate());
				} catch (ParseException e) {
					BLLoggerPlay.error("Could not parse 'store until' date for postbar payment! " + e.getMessage());
					this.storeUntil = false;
				}
			}
		}
	}

}
