package models;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.format.sepa.SEPAFeeType;
import de.businesslogics.format.sepa.SEPAPaymentCategory;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAPurposeCode;
import de.businesslogics.format.sepa.SEPAServiceLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import models.payments.PaymentContextType;
import models.payments.PaymentException;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form for Austrian foreign payments (ATX): SEPA credit transfers to recipients outside the SEPA
 * area and foreign cheques, sent by Austrian banks. They are SEPA foreign payments with their own
 * choices: the service level is NURG or SDVA, and the charges are shared or borne by one side
 * (never following the SEPA service level).
 */
public class AustrianForeignPaymentForm extends SepaPaymentForm {

	/** Returns the supported Austrian foreign {@link PaymentTransferType.PmtType}s.
	 *
	 * @return All supported Austrian foreign payment types. */
	public static PaymentTransferType.PmtType[] getPmtTypes() {
		return new PaymentTransferType.PmtType[] { PaymentTransferType.PmtType.AUSTRIAN_FOREIGN,
				PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE };
	}

	public static boolean isATXPmtType(PaymentTransferType.PmtType pmtType) {
		return (pmtType != null) && Arrays.asList(getPmtTypes()).contains(pmtType);
	}

	/**
	 * The fee types of ATX payments: everything but SLEV, which only SEPA payments know.
	 */
	public static Seq<Tuple2<String, String>> loadATXFeeTypes(Locale locale) {
		return loadFeeTypes(locale, true);
	}

	/**
	 * The payment categories offered for ATX payments, after an empty choice. Salary categories
	 * are offered to users who may see salaries.
	 */
	public static Seq<Tuple2<String, String>> getCategories(User user, Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));
		for (String category : SEPAPaymentCategory.getPaymentCategories(Util.displayOpenSalaries(user))) {
			result.add(Scala.Tuple(category, SEPAPaymentCategory.getDescription(category, locale)));
		}
		return Scala.toSeq(result);
	}

	/**
	 * The purpose codes offered for ATX payments, after an empty choice. Salary codes are offered
	 * to users who may see salaries.
	 */
	public static Seq<Tuple2<String, String>> getPurposeCodes(User user, Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));
		for (String purposeCode : SEPAPurposeCode.getPurposeCodes(Util.displayOpenSalaries(user))) {
			result.add(Scala.Tuple(purposeCode, SEPAPurposeCode.getDescription(purposeCode, locale)));
		}
		return Scala.toSeq(result);
	}

	/**
	 * The two service levels of ATX payments, NURG and then SDVA, in that order (the same as in
	 * the page's script parameters).
	 */
	public static Seq<Tuple2<String, String>> loadATXInternationalServiceLevel(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>(2);
		result.add(Scala.Tuple(SEPAServiceLevel.NURG.name(), messages.at("sepapayment.atxNURG")));
		result.add(Scala.Tuple(SEPAServiceLevel.SDVA.name(), messages.at("sepapayment.atxSDVA")));
		return Scala.toSeq(result);
	}

	public AustrianForeignPaymentForm() {
	}

	/**
	 * A new payment. The service level starts as NURG, as ATX payments always carry one.
	 */
	public AustrianForeignPaymentForm(PaymentContextType paymentContextType, PaymentTransferType.PmtType pmtType, User user,
			PaymentFolder folder, boolean saveRecipient) throws PaymentException {
		super(paymentContextType, pmtType, user, folder, saveRecipient);
		if ((this.serviceLevel == null) || this.serviceLevel.isEmpty()) {
			this.serviceLevel = SEPAServiceLevel.NURG.name();
			paymentData.setServiceLevel(this.serviceLevel);
		}
	}

	public AustrianForeignPaymentForm(Object databaseVO, boolean displaySalaries, boolean allowRecipientRecording,
			boolean saveRecipient) throws PaymentException {
		super(databaseVO, displaySalaries, allowRecipientRecording, saveRecipient);
	}

	public AustrianForeignPaymentForm(Object dsOrder, SEPAPaymentData sepaPaymentData, boolean displaySalaries,
			boolean allowRecipientRecording, boolean saveRecipient) throws PaymentException {
		super(dsOrder, sepaPaymentData, displaySalaries, allowRecipientRecording, saveRecipient);
	}

	/** The Austrian foreign cheque is this form's cheque type. */
	@Override
	public boolean isChequePayment(final PaymentTransferType.PmtType pmtType) {
		return PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE.equals(pmtType);
	}

	/** Cheques are made to cheque recipients, transfers to foreign recipients. */
	@Override
	protected PaymentType getPaymentType(User user) {
		return isCheque ? PaymentType.CHEQUE : PaymentType.SEPA_FOREIGN;
	}

	/** The cheque type when the form holds a cheque, otherwise the transfer type. */
	@Override
	protected PaymentTransferType.PmtType getInternalPmtType() {
		return isCheque ? PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE
				: PaymentTransferType.PmtType.AUSTRIAN_FOREIGN;
	}

	@Override
	protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
		// Filled as AustrianForeignPaymentForm so the ATX choices survive the reload.
		return formFactory.form(AustrianForeignPaymentForm.class).fill(this);
	}

	/**
	 * Checks the SEPA foreign data, then the ATX choices: a transfer needs one of the two ATX
	 * service levels (none given means NURG) and a fee type other than SLEV.
	 */
	@Override
	protected Form<? extends PaymentForm> validateSEPASpecialisation(Form<? extends PaymentForm> form, FormFactory formFactory,
			Messages messages) {
		form = super.validateSEPASpecialisation(form, formFactory, messages);
		if (!isCheque) {
			if ((serviceLevel == null) || serviceLevel.isEmpty() || "NONE".equals(serviceLevel)) {
				serviceLevel = SEPAServiceLevel.NURG.name();
			} else if (!SEPAServiceLevel.NURG.name().equals(serviceLevel) && !SEPAServiceLevel.SDVA.name().equals(serviceLevel)) {
				form = form.withError("serviceLevel", messages.at("error.invalid"));
			}
			if ((feeType == null) || feeType.isEmpty()) {
				form = form.withError("feeType", messages.at("error.required"));
			} else if (SEPAFeeType.SLEV.name().equals(feeType)) {
				form = form.withError("feeType", messages.at("error.invalid"));
			}
		}
		return form;
	}
}
