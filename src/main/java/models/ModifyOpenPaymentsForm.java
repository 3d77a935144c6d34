/*
 * Backs a bulk edit of open payments: each field group pairs a toggle with a new value. validate
 * resolves the originator account and originator ids into value objects, stores them in private
 * fields and checks permission, date and amount. modify reads those stored objects, so validate
 * must run first on the same instance; otherwise modify drops those changes with an error flash.
 * modify then applies every enabled change to each payment inside one database transaction, logs
 * each real change, saves changed payments and reports counts as flash messages. getOriginators
 * builds the selectable originator list.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.PermissionsLoader;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.BankOrderPayment;
import de.businesslogics.util.Currency;
import de.businesslogics.util.PaymentUtils;

import io.ebean.Transaction;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Each modifyX flag enables one kind of change; its value fields are only read when the flag is
 * set.
 */
public final class ModifyOpenPaymentsForm {

	public String paymentIds;

	public boolean modifyOriginatorAccount;
	public Integer originatorAccount;

	public boolean modifyOriginator;
	public Integer originator;

	public boolean modifyPurpose;
	public String replacePurpose;
	public String byPurpose;

	public boolean modifyExecutionDate;
	public Date executionDate;

	public boolean modifyAmount;
	/**
	 * Expected to be ADD, SUBTRACT or REPLACE; any other value, including null, counts as a failed
	 * amount change on every payment.
	 */
	public String amountOperation;
	/**
	 * Used as the operand of amountOperation, and validate requires it to be greater than zero.
	 */
	public BigDecimal amount;

	// vars for storing the VOs when getting Ids from db
	private Account originatorAccountVO;
	/**
	 * Filled by validate from the ids above and read by modify; both stay null until validate
	 * resolves a matching id.
	 */
	private PaymentOriginator originatorVO;


	/**
	 * Returns (originator id as text, display label) pairs for DTAZV, SEPA, MANDATE and MT101
	 * originators within the user's tenants, sorted by label.
	 */
	public static Seq<Tuple2<String, String>> getOriginators(String username) {
		User user = User.getUser(username);

		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();

		List<PaymentType> paymentTypes = new ArrayList<PaymentType>();
		paymentTypes.add(PaymentType.DTAZV);
		paymentTypes.add(PaymentType.SEPA);
		paymentTypes.add(PaymentType.MANDATE);
		paymentTypes.add(PaymentType.MT101);

		for (PaymentOriginator po : PaymentOriginator.findOriginatorsForPaymentTypes(paymentTypes, user.getTenants())) {
			// add type to name for display
			String name = po.getName() + " - " + po.getPaymentType().name();
			// The label joins name and payment type, such as "Main - SEPA", and is then passed
			// through Utils.addZWNJ.
			result.add(Scala.Tuple(String.valueOf(po.getId()), Utils.addZWNJ(name)));
		}

		// entries without a name are sorted to the end
		result.sort((o1, o2) ->
		{
			// Null pairs or null labels sort last and compare equal to each other. Labels "B",
			// null, "A" end up as "A", "B", null.
			if ((o1 == null || o1._2 == null)) {
				return (o2 == null || o2._2 == null) ? 0 : 1;
			}
			return (o2 == null || o2._2 == null) ? -1 : o1._2.compareTo(o2._2);
		});

		return Scala.toSeq(result);
	}


	public ModifyOpenPaymentsForm() {
		super();

		// A new form starts with the current date and time, which passes the today-or-later check
		// in validate.
		executionDate = new Date();
	}


	/**
	 * Returns the form with any errors added. withError yields a new form, so the result is
	 * reassigned each time and must be used by the caller. As a side effect, the resolved account
	 * and originator are kept for modify.
	 */
	public Form<ModifyOpenPaymentsForm> validate(Form<ModifyOpenPaymentsForm> form, User user) {

		if (modifyOriginatorAccount) {
			if (originatorAccount != null) {
				// With a null id the lookup is skipped and the field stays as it was, null on a
				// fresh instance, which then yields the error below.
				originatorAccountVO = Account.findById(originatorAccount);
			}

			if (originatorAccountVO == null) {
				form = form.withError("originatorAccount", "error.invalid");
			}
			else {
				// check if access to originator account is granted
				PermissionsLoader permissionsLoader = new PermissionsLoader(user);
				// Access is granted only if the account appears in the list of accounts the user
				// may load.
				if (!permissionsLoader.loadAccounts(null, null).contains(originatorAccountVO)) {
					form = form.withError("originatorAccount", "payment.error.nopermissionfororiginatoraccount");
				}
			}
		}

		if (modifyOriginator) {
			if (originator != null) {
				originatorVO = PaymentOriginator.findById(originator, user);
			}

			if (originatorVO == null) {
				form = form.withError("originator", "error.invalid");
			}
		}

		if (modifyExecutionDate) {
			// Midnight of today in the default time zone. Any date before it is rejected, so today
			// itself is allowed. At 14:00, a date of today 09:00 still passes.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			// Date and amount are read from the bound form value, while the toggles and ids come
			// from this instance.
			if (null == form.get().executionDate || form.get().executionDate.before(cal.getTime())) {
				form = form.withError("date", "error.invalid");
			}
		}

		if (modifyAmount) {
			// Zero and negative amounts are rejected: for 0, compareTo returns 0, and for -5 it
			// returns 1.
			if (form.get().amount == null || BigDecimal.ZERO.compareTo(form.get().amount) >= 0) {
				form = form.withError("amount", "error.invalid");
			}
		}

		return form;
	}


	/**
	 * Applies the enabled changes to each payment and returns how many were saved. Result and
	 * failure messages go into flashMap.
	 */
	public int modify(List<BankOrderPayment<PaymentHandler<?>>> payments, User user, Messages messages, Map<String, String> flashMap)
			throws PaymentException {
		// The try-with-resources closes the transaction. If anything throws before commit, no
		// saves are committed.
		try (Transaction t = DB.beginTransaction()) {
			// Payment properties cached per bank, so each bank is looked up once per call.
			Map<BankSettings, PaymentProperties> paymentPropertiesMap = new HashMap<>();
			PermissionsLoader permissionsLoader = new PermissionsLoader(user);

			int countSuccess = 0;
			int countWithErrors = 0;
			int countUnmodified = 0;
			int failedNoAccountPermission = 0;
			int failedCannotChangeAccount = 0;
			int failedCannotChangeOriginator = 0;
			int failedCannotChangePurpose = 0;
			int failedCannotChangePurposeTaxPayment = 0;
			int failedCannotChangeAmount = 0;
			int failedCannotChangeAmountTaxPayment = 0;
			int failedCannotChangeAmountTooLow = 0;

			// Each missing value disables its change for the whole run and adds one error flash,
			// instead of failing on every payment.
			if (modifyOriginatorAccount && originatorAccountVO == null) {
				Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.unknownAccount"));
				modifyOriginatorAccount = false;
			}
			if (modifyOriginator && originatorVO == null) {
				Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.unknownOriginator"));
				modifyOriginator = false;
			}
			if (modifyExecutionDate && executionDate == null) {
				Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.noExecutionDate"));
				modifyExecutionDate = false;
			}
			if (modifyAmount && amount == null) {
				Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.noAmount"));
				modifyAmount = false;
			}
			if (modifyPurpose) {
				// Null texts count as empty. Two empty texts are equal and disable the purpose
				// change.
				if (replacePurpose == null) { replacePurpose = ""; }
				if (byPurpose == null) { byPurpose = ""; }
				if (replacePurpose.equals(byPurpose)) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.samePurpose"));
					modifyPurpose = false;
				}
			}

			// Each payment lands in exactly one bucket. Any saved change counts as success even if
			// another field failed on it. Failures alone count as errors, and otherwise the
			// payment is unmodified.
			for (BankOrderPayment<PaymentHandler<?>> p : payments) {
				boolean paymentModified = false;
				boolean paymentHasErrors = false;

				// get the payment properties first since the bank is needed for most of the operations
				BankSettings bank = p.getOpenPayment().getBank();
				PaymentProperties paymentProperties = paymentPropertiesMap.get(bank);
				if (paymentProperties == null) {
					paymentProperties = PaymentProperties.findForBank(bank);
					paymentPropertiesMap.put(bank, paymentProperties);
				}

				if (modifyOriginatorAccount) {
					// Permission is checked for the payment's own type, so the same account can
					// pass for one payment and fail for another.
					if (!permissionsLoader.hasPermissionForAccount(originatorAccountVO, p.getOpenPayment().getPmtType())) {
						paymentHasErrors = true;
						failedNoAccountPermission++;
						BLLoggerPlay.warning("Failed to set originator account to open payment with ID " + p.getOpenPayment().getId() +
								", no permission for account " + originatorAccount + "!");
					}
					else if (!p.getPaymentData().setOriginatorAccount(originatorAccountVO)) {
						paymentHasErrors = true;
						failedCannotChangeAccount++;
						BLLoggerPlay.warning("Failed to set originator account to open payment with ID " + p.getOpenPayment().getId() +
								", originator account cannot be used for payment type!");
					}
					else {
						// The payment data already received the account above. The open payment is
						// only updated and logged when the account id differs.
						if (Utils.fieldValueChanged(p.getOpenPayment().getAccount().getId(), originatorAccount)) {
							String oldAccountName = p.getOpenPayment().getAccount().getName();
							// also set the bank from the account so bank and account stay consistent
							p.getOpenPayment().setBank(originatorAccountVO.getBank());
							p.getOpenPayment().setAccount(originatorAccountVO);
							// the following operations use the settings of the new bank
							bank = originatorAccountVO.getBank();
							paymentProperties = paymentPropertiesMap.get(bank);
							if (paymentProperties == null) {
								paymentProperties = PaymentProperties.findForBank(bank);
								paymentPropertiesMap.put(bank, paymentProperties);
							}
							paymentModified = true;

							Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.ORIGINATOR_ACCOUNT,
									oldAccountName, originatorAccountVO.getName());
						}
					}
				}

				if (modifyOriginator) {
					// Read before setOriginator so the log shows the previous value.
					String oldOriginator = p.getOpenPayment().getOriginator();
					if (!p.getPaymentData().setOriginator(originatorVO)) {
						paymentHasErrors = true;
						failedCannotChangeOriginator++;
						BLLoggerPlay.warning("Failed to set originator to open payment with ID " + p.getOpenPayment().getId() +
								", originator cannot be used for payment type!");
					}
					else {
						// The change is detected by comparing the old originator text with the new
						// originator's name.
						if (Utils.fieldValueChanged(oldOriginator, originatorVO.getName())) {
							paymentModified = true;

							Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.ORIGINATOR,
									oldOriginator, originatorVO.getName());
						}
					}
				}

				if (modifyPurpose) {
					// the purpose of tax payments cannot be changed
					if (PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(p.getOpenPayment().getPmtType())) {
						paymentHasErrors = true;
						failedCannotChangePurposeTaxPayment++;
					}
					else {
						// Payments with a structured purpose keep their text in the reference
						// field, so that field is read, compared and written instead.
						boolean useReference = p.getPaymentData().hasStructuredPurpose();
						String oldPurpose = useReference ? p.getPaymentData().getPurposeReference() : p.getPaymentData().getPurpose();
						boolean changed = false;
						try {
							// A PatternSyntaxException can escape this call, so the search text
							// may be evaluated as a pattern. When it does, changed stays false and
							// nothing is saved for the purpose.
							changed = p.getPaymentData().replaceInPurpose(replacePurpose, byPurpose);
						}
						catch (PatternSyntaxException e) {
							// watch out for failed regex (i.e. catchable exception)
							paymentHasErrors = true;
							failedCannotChangePurpose++;
							BLLoggerPlay.warning("Error trying to replace payment purpose: " + e.getDescription());
						}

						String newPurpose = useReference ? p.getPaymentData().getPurposeReference() : p.getPaymentData().getPurpose();
						if (changed && Utils.fieldValueChanged(oldPurpose, newPurpose)) {
							// also set the new purpose in the open payment
							if (useReference) {
								p.getOpenPayment().setPurposeReference(newPurpose);
							}
							else {
								p.getOpenPayment().setPurpose(newPurpose);
							}
							paymentModified = true;

							Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.PURPOSE,
									oldPurpose, newPurpose);
						}
					}
				}

				if (modifyExecutionDate) {
					Timestamp oldExecutionDate = p.getOpenPayment().getExecutionDate();
					// the PaymentHandler determines the earliest possible execution date
					p.getPaymentData().setEarliestExecutionDate(executionDate, bank, paymentProperties);
					Timestamp newExecutionDate = new Timestamp(p.getPaymentData().getExecutionDate().getTime());
					// Both sides are wrapped as plain Date so the values compared have the same
					// type.
					if (Utils.fieldValueChanged(new Date(oldExecutionDate.getTime()), new Date(newExecutionDate.getTime()))) {
						// also set the new date in the open payment
						p.getOpenPayment().setExecutionDate(newExecutionDate);
						paymentModified = true;

						Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.EXECUTION_DATE,
								DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(oldExecutionDate.getTime())),
								DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(newExecutionDate.getTime())));
					}
				}

				if (modifyAmount) {
					// the amount of tax payments cannot be changed
					if (PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(p.getOpenPayment().getPmtType())) {
						paymentHasErrors = true;
						failedCannotChangeAmountTaxPayment++;
					}
					else {
						BigDecimal oldAmount = p.getOpenPayment().getAmount();
						BigDecimal newAmount = oldAmount;
						// With an old amount of 100 and an operand of 30, ADD gives 130, SUBTRACT
						// gives 70 and REPLACE gives 30. SUBTRACT with 100 would give 0, so the
						// old amount is kept and counted as too low.
						switch (amountOperation) {
						case "ADD":
							newAmount = oldAmount.add(amount);
							break;
						case "SUBTRACT":
							newAmount = oldAmount.subtract(amount);
							if (BigDecimal.ZERO.compareTo(newAmount) >= 0) {
								newAmount = oldAmount;
								paymentHasErrors = true;
								failedCannotChangeAmountTooLow++;
								BLLoggerPlay.warning("The amount to be subtracted is too large!");
							}
							break;
						case "REPLACE":
							newAmount = amount;
							break;
						// The null case lets an unset operation reach the failure branch instead
						// of throwing.
						case null, default:
							paymentHasErrors = true;
							failedCannotChangeAmount++;
							BLLoggerPlay.warning("Unknown amount modification operator '" + amountOperation + "'!");
							break;
						}

						// Error branches leave newAmount equal to oldAmount, so nothing is written
						// or logged for them.
						if (Utils.fieldValueChanged(oldAmount, newAmount)) {
							// set the new amount in both the open payment and the PaymentHandler
							p.getOpenPayment().setAmount(newAmount);
							p.getPaymentData().setAmount(newAmount);
							paymentModified = true;

							Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.AMOUNT,
									PaymentUtils.formatAmount(oldAmount, (Currency) null),
									PaymentUtils.formatAmount(newAmount, (Currency) null));
						}
					}
				}

				// The payment data is rebuilt with the current bank, which is the new one if the
				// account changed, and only then saved.
				if (paymentModified) {
					// set payment data of bank order
					p.getOpenPayment().setPaymentData(p.getPaymentData().buildPaymentData(bank));

					p.getOpenPayment().save(user, false);
					countSuccess++;
				}
				else if (paymentHasErrors) {
					countWithErrors++;
				}
				else {
					countUnmodified++;
				}
			}

			// Committed after all payments, so either every save in this call is committed or none
			// is.
			t.commit();

			if (countSuccess > 0) {
				Utils.addToFlash(flashMap, "success", messages.at("openpayments.modifypayments.done", countSuccess));
			}
			if (countUnmodified > 0) {
				Utils.addToFlash(flashMap, "info", messages.at("openpayments.modifypayments.done.unmodified", countUnmodified));
			}
			if (countWithErrors > 0) {
				// set an error flash for each kind of failed change attempt
				if (failedNoAccountPermission > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.accountPermission", failedNoAccountPermission));
				}
				if (failedCannotChangeAccount > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.account", failedCannotChangeAccount));
				}
				if (failedCannotChangeOriginator > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.originator", failedCannotChangeOriginator));
				}
				if (failedCannotChangePurpose > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.purpose", failedCannotChangePurpose));
				}
				if (failedCannotChangePurposeTaxPayment > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.purposeTaxPayment", failedCannotChangePurposeTaxPayment));
				}
				if (failedCannotChangeAmountTooLow > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.amountTooLow", failedCannotChangeAmountTooLow));
				}
				if (failedCannotChangeAmountTaxPayment > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.amountTaxPayment", failedCannotChangeAmountTaxPayment));
				}
				if (failedCannotChangeAmount > 0) {
					Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.amount", failedCannotChangeAmount));
				}
			}

			// Unmodified and failed payments are not included in this count.
			return countSuccess;
		}
	}
}
