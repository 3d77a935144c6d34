package models.payments;

import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.ds.api.DsUtil;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.ebics.schema.orders.HVTOrderInfo;
import de.businesslogics.ebics.schema.types.AccountHolderRole;
import de.businesslogics.ebics.schema.types.AttributedAccount;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Reads, changes and writes the payment data of one payment, whatever its format (SEPA XML,
 * DTAZV, MT101). Each format has its own subclass; getHandler and getHandlers pick it by the
 * payment type. The handler also turns the payment into the stored open, periodic, template and
 * signed payment entities.
 *
 * @param <T> The parsed payment data of the format.
 */
public abstract class PaymentHandler<T> {

	/**
	 * Names given to templates by createPaymentTemplate since the collection was last cleared.
	 * Callers that create several templates in a row clear it before and after, so templates made
	 * in one run get distinct names even before they are saved.
	 */
	public static final Set<String> USED_TEMPLATE_NAMES = Collections.synchronizedSet(new HashSet<>());

	/** The parsed payment data. */
	protected T payment;

	/**
	 * Position of the payment in its order file, starting at 1; 0 for a single stored payment.
	 */
	private final int sequenceNumber;

	private String reference;

	/**
	 * True if a handler exists for the payment type, i.e. its data can be read with getHandler.
	 */
	public static boolean isHandlerPresent(PaymentTransferType.PmtType pmtType) {
		if (pmtType == null) {
			return false;
		}
		return TaxOfficePaymentHandler.handlesPmtType(pmtType)
				|| PostbarPaymentHandler.handlesPmtType(pmtType)
				|| AustrianForeignPaymentHandler.handlesPmtType(pmtType)
				|| SepaPaymentHandler.handlesPmtType(pmtType)
				|| DtazvPaymentHandler.handlesPmtType(pmtType)
				|| Mt101PaymentHandler.handlesPmtType(pmtType);
	}

	/**
	 * Reads the stored data of one payment.
	 *
	 * @throws PaymentException If no handler exists for the type or the data cannot be read.
	 */
	public static PaymentHandler<?> getHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData)
			throws PaymentException {
		if (rawPaymentData == null) {
			throw new PaymentException("No payment data for payment type " + pmtType + "!");
		}
		// The Austrian types are SEPA types too, so they are checked before the general SEPA
		// handler.
		if (pmtType == null) {
			throw new PaymentException("No payment type given!");
		} else if (TaxOfficePaymentHandler.handlesPmtType(pmtType)) {
			return new TaxOfficePaymentHandler(pmtType, rawPaymentData, 0);
		} else if (PostbarPaymentHandler.handlesPmtType(pmtType)) {
			return new PostbarPaymentHandler(pmtType, rawPaymentData, 0);
		} else if (AustrianForeignPaymentHandler.handlesPmtType(pmtType)) {
			return new AustrianForeignPaymentHandler(pmtType, rawPaymentData, 0);
		} else if (SepaPaymentHandler.handlesPmtType(pmtType)) {
			return new SepaPaymentHandler(pmtType, rawPaymentData, 0);
		} else if (DtazvPaymentHandler.handlesPmtType(pmtType)) {
			return new DtazvPaymentHandler(pmtType, rawPaymentData, 0);
		} else if (Mt101PaymentHandler.handlesPmtType(pmtType)) {
			return new Mt101PaymentHandler(pmtType, rawPaymentData, 0);
		}
		throw new PaymentException("No payment handler for payment type " + pmtType.name() + "!");
	}

	/**
	 * Wraps payment data a form has just filled in.
	 *
	 * @throws PaymentException If the data does not fit the payment type.
	 */
	public static PaymentHandler<?> getHandler(Object payment, PaymentTransferType.PmtType pmtType)
			throws PaymentException {
		if (pmtType == null) {
			throw new PaymentException("No payment type given!");
		}
		if (payment instanceof SEPAPaymentData sepaPayment) {
			if (TaxOfficePaymentHandler.handlesPmtType(pmtType)) {
				return new TaxOfficePaymentHandler(pmtType, sepaPayment, 0);
			} else if (PostbarPaymentHandler.handlesPmtType(pmtType)) {
				return new PostbarPaymentHandler(pmtType, sepaPayment, 0);
			} else if (AustrianForeignPaymentHandler.handlesPmtType(pmtType)) {
				return new AustrianForeignPaymentHandler(pmtType, sepaPayment, 0);
			} else if (SepaPaymentHandler.handlesPmtType(pmtType)) {
				return new SepaPaymentHandler(pmtType, sepaPayment, 0);
			}
		} else if ((payment instanceof DTAZVPayment dtazvPayment) && DtazvPaymentHandler.handlesPmtType(pmtType)) {
			return new DtazvPaymentHandler(dtazvPayment, 0);
		} else if ((payment instanceof MT101PaymentData mt101Payment) && Mt101PaymentHandler.handlesPmtType(pmtType)) {
			return new Mt101PaymentHandler(mt101Payment, 0);
		}
		throw new PaymentException("No payment handler for payment type " + pmtType.name() + " and data "
				+ ((payment == null) ? "null" : payment.getClass().getSimpleName()) + "!");
	}

	/**
	 * Reads all payments of an order file, one handler per payment, numbered from 1 in file
	 * order.
	 *
	 * @param bankCountryCode Country of the bank the order belongs to. The payment type alone
	 *            decides the format, so it is not needed by the current formats.
	 * @throws PaymentException If no handler exists for the type or the file cannot be read.
	 */
	public static List<PaymentHandler<?>> getHandlers(InputStream inputStream, PaymentTransferType.PmtType pmtType,
			String bankCountryCode) throws PaymentException {
		List<PaymentHandler<?>> result = new ArrayList<>();
		if (pmtType == null) {
			// no payments of a known type (a detail list only): the stream stays unread for its HVT fallback
			return result;
		} else if (TaxOfficePaymentHandler.handlesPmtType(pmtType)) {
			result.addAll(TaxOfficePaymentHandler.getTaxOfficeHandlers(inputStream, pmtType));
		} else if (PostbarPaymentHandler.handlesPmtType(pmtType)) {
			result.addAll(PostbarPaymentHandler.getPostbarHandlers(inputStream, pmtType));
		} else if (AustrianForeignPaymentHandler.handlesPmtType(pmtType)) {
			result.addAll(AustrianForeignPaymentHandler.getAustrianForeignHandlers(inputStream, pmtType));
		} else if (SepaPaymentHandler.handlesPmtType(pmtType)) {
			result.addAll(SepaPaymentHandler.getSepaHandlers(inputStream, pmtType));
		} else if (DtazvPaymentHandler.handlesPmtType(pmtType)) {
			result.addAll(DtazvPaymentHandler.getDtazvHandlers(inputStream));
		} else if (Mt101PaymentHandler.handlesPmtType(pmtType)) {
			result.addAll(Mt101PaymentHandler.getMt101Handlers(inputStream));
		} else {
			throw new PaymentException("No payment handler for payment type " + pmtType.name() + "!");
		}
		return result;
	}

	/**
	 * Reads the payments of an order's detail list (an HVT answer) as SEPA payments of the type, one handler per payment
	 * numbered from 1: originator and its account, recipient, account, bank code, amount, currency, execution date and
	 * first purpose.
	 *
	 * @throws PaymentException If the stream holds no detail list.
	 */
	public static List<PaymentHandler<?>> getDetailListHandlers(InputStream inputStream, PaymentTransferType.PmtType pmtType)
			throws PaymentException {
		List<PaymentHandler<?>> result = new ArrayList<>();
		try {
			for (HVTOrderInfo info : DsUtil.readDetailList(inputStream).getOrderInfos()) {
				SEPAPaymentData payment = new SEPAPaymentData();
				for (AttributedAccount account : info.getAccountInfos()) {
					if (account.getAccountHolder() != null && account.getAccountHolder().getRole() == AccountHolderRole.Recipient) {
						payment.setRecipient(account.getAccountHolder().getValue());
						payment.setRecipientIban(account.getAccountNumber() == null ? null : account.getAccountNumber().getValue());
						payment.setRecipientBic(account.getBankCode() == null ? null : account.getBankCode().getValue());
					} else if (account.getAccountHolder() != null && account.getAccountHolder().getRole() == AccountHolderRole.Originator) {
						payment.setOriginator(account.getAccountHolder().getValue());
						payment.setOriginatorIban(account.getAccountNumber() == null ? null : account.getAccountNumber().getValue());
					}
				}
				if (info.getAmount() != null) {
					payment.setAmount(info.getAmount().getValue());
					if (info.getAmount().getCurrency() != null) {
						payment.setCurrency(de.businesslogics.util.Currency.getInstance(info.getAmount().getCurrency().getCurrencyCode()));
					}
				}
				payment.setExecutionDate(info.getExecutionDate() == null ? null : info.getExecutionDate().getDate());
				payment.setPurpose(info.getDescriptions().stream().filter(d -> d.getType() == HVTOrderInfo.DescriptionType.Purpose)
						.map(HVTOrderInfo.MyDescription::getValue).findFirst().orElse(null));
				result.add(new SepaPaymentHandler(pmtType, payment, result.size() + 1));
			}
		} catch (IOException | SAXException e) {
			throw new PaymentException("Failed to read the detail list: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Reads stored payment data with loadPayment.
	 */
	protected PaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber)
			throws PaymentException {
		this.payment = loadPayment(pmtType, rawPaymentData);
		if (this.payment == null) {
			throw new PaymentException("Failed to load payment data of payment type " + pmtType + "!");
		}
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Wraps already parsed payment data.
	 */
	protected PaymentHandler(T payment, int sequenceNumber) {
		this.payment = payment;
		this.sequenceNumber = sequenceNumber;
	}

	public T getPayment() {
		return payment;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * The reference of the payment inside its order, built once by loadReference.
	 */
	public String getReference() {
		if (reference == null) {
			reference = loadReference(sequenceNumber);
		}
		return reference;
	}

	/**
	 * Drops the payment's own reference, so that a copy of it gets a new one when it is sent.
	 *
	 * @return True if the payment data was changed.
	 */
	public boolean resetReference() {
		reference = null;
		return internalResetReference();
	}

	// Reading and changing the payment data

	public abstract String getOriginator();

	/**
	 * Takes name and address of a stored originator.
	 *
	 * @return False if the originator does not fit the format or cannot be read.
	 */
	public abstract boolean setOriginator(PaymentOriginator paymentOriginator);

	/**
	 * The stored account of the bank that the payment is debited from, or null.
	 */
	public abstract Account getOriginatorAccount(BankSettings bankSettings);

	/**
	 * Display text of the originator account.
	 */
	public abstract String getOriginatorAccount();

	/**
	 * @return False if the account cannot be used with the format.
	 */
	public abstract boolean setOriginatorAccount(Account account);

	/**
	 * Display text of the given originator account, or of the account in the payment data when
	 * account is null.
	 */
	public abstract String getAccountRepresentation(Account account);

	public abstract String getRecipientAccountNumber();

	public abstract String getRecipientBankcode();

	/**
	 * Display text of the recipient account.
	 */
	public abstract String getRecipientAccount();

	public abstract String getRecipientNameAndAccount();

	public abstract String getRecipient();

	public abstract String getRecipientCountry();

	public abstract boolean isSalaryPayment();

	public abstract boolean isCredit();

	public abstract boolean isUrgent(PaymentTransferType.PmtType pmtType);

	public abstract Date getExecutionDate();

	public abstract BigDecimal getAmount();

	public abstract void setAmount(BigDecimal amount);

	public abstract String getCurrencyCode();

	/**
	 * The unstructured purpose text.
	 */
	public abstract String getPurpose();

	/**
	 * Sets the purpose lines; formats with a single purpose line keep the first one.
	 */
	public abstract void setPurpose(List<String> purpose);

	/**
	 * The structured purpose (creditor reference), or null for formats without one.
	 */
	public String getPurposeReference() {
		return null;
	}

	/**
	 * The structured purpose if the payment has one, otherwise the purpose text.
	 */
	public String getPurposeOrReference() {
		return hasStructuredPurpose() ? getPurposeReference() : getPurpose();
	}

	public boolean hasStructuredPurpose() {
		return false;
	}

	/**
	 * True if the bank shall book the payment on its own rather than in a batch booking.
	 */
	public boolean isSingleBooking() {
		return true;
	}

	/**
	 * Replaces a text in the purpose; a null or empty text to replace replaces the whole purpose.
	 *
	 * @return True if the purpose was changed.
	 */
	public abstract boolean replaceInPurpose(String what, String by);

	/**
	 * The payment type the data describes; defaultType where the data fits it.
	 */
	public abstract PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType);

	// Sending

	/**
	 * The order type to send the payment with at the bank.
	 *
	 * @param orderOrFileType The bank's order type or file format of the payment type.
	 */
	protected abstract String getOrderType(String orderOrFileType, BankSettings bank);

	/**
	 * The file format to send the payment with, or null if the bank takes order types only.
	 */
	protected abstract String getFileFormat(String orderOrFileType, BankSettings bank);

	public abstract void print(BLDocument document, Locale locale, String orderOrFileType, SignedPayment signedPayment)
			throws PDFException;

	/**
	 * Moves the execution date to the earliest date the bank accepts, starting from executionDate.
	 */
	public abstract void setEarliestExecutionDate(Date executionDate, BankSettings bank,
			PaymentProperties paymentProperties);

	/**
	 * True if the execution date is too old to send the payment.
	 */
	public abstract boolean isExecutionDateExceeded(PaymentProperties paymentProperties, String orderOrFileType);

	/**
	 * True if the execution date lies further ahead than the bank accepts.
	 */
	public abstract boolean isExecutionDateTooEarly(PaymentProperties paymentProperties);

	/**
	 * A hint how correctPayment would change the payment so that it can be sent, or null if
	 * nothing can be corrected.
	 */
	public abstract String getCorrectionMessage(PaymentProperties paymentProperties, Locale locale);

	/**
	 * Days the execution date may lie ahead.
	 */
	public abstract int getMaxExecutionDateOffset(PaymentProperties paymentProperties);

	/**
	 * Applies the correction described by getCorrectionMessage to the stored open payment.
	 */
	public abstract void correctPayment(OpenPayment vo, User user) throws PaymentException;

	// Originators and recipients

	/**
	 * The originator data of the payment, as stored originator of the tenant (new if none has
	 * the originator's name).
	 */
	public abstract Object buildOriginator(Tenant tenant) throws PaymentException;

	/**
	 * The recipient data of the payment to be saved as stored recipient.
	 *
	 * @param forceNewRecipient True to create a new recipient even if a matching one exists.
	 * @param recipientId The stored recipient the payment was made from, or null.
	 * @param paymentType The kind of recipient to build.
	 * @param tenant The tenant of a new recipient.
	 * @param admissibleTenants The tenants to look for an existing recipient in.
	 * @param allowRecipientModification False to return null when a matching recipient exists.
	 */
	public abstract RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType,
			Tenant tenant, List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException;

	/**
	 * Writes the payment data in its format.
	 */
	public abstract byte[] buildPaymentData(BankSettings bank) throws PaymentException;

	/**
	 * Clears data that is only needed until the order file was generated.
	 *
	 * @return True if the payment data was changed.
	 */
	public abstract boolean updatePaymentAfterGeneration();

	/**
	 * True if the recipient account is valid for the format.
	 */
	public abstract boolean checkRecipientAccount();

	/**
	 * Parses stored payment data.
	 */
	protected abstract T loadPayment(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData) throws PaymentException;

	/**
	 * The reference of the payment at the given position of its order.
	 */
	protected abstract String loadReference(int sequenceNumber);

	/**
	 * Drops the payment's own reference from the data.
	 *
	 * @return True if the data was changed.
	 */
	protected abstract boolean internalResetReference();

	// Stored payments

	/**
	 * A new open payment with this payment's data.
	 *
	 * @param folder Folder of the payment; null and the NULL_FOLDER mean no folder.
	 * @param resetReference True to drop the payment's own reference, e.g. when a sent payment is
	 *            recorded again.
	 */
	public OpenPayment createOpenPayment(BankSettings bank, PaymentTransferType.PmtType pmtType, PaymentFolder folder,
			boolean resetReference) throws PaymentException {
		if (resetReference) {
			resetReference();
		}
		PaymentTransferType.PmtType type = getPaymentType(pmtType);
		String orderOrFileType = SendParameters.getTransferTypeByBank(bank, type);
		OpenPayment vo = new OpenPayment();
		vo.setBank(bank);
		vo.setPmtType(type);
		vo.setOrderType(getOrderType(orderOrFileType, bank));
		vo.setFileType(getFileFormat(orderOrFileType, bank));
		vo.setFolder(realFolder(folder));
		vo.setAccount(getOriginatorAccount(bank));
		vo.setOriginator(getOriginator());
		vo.setRecipient(getRecipient());
		vo.setRecipientAccount(getRecipientAccount());
		vo.setPurpose(getPurpose());
		vo.setPurposeReference(getPurposeReference());
		vo.setAmount(getAmount());
		vo.setAmountCurrency(getCurrencyCode());
		vo.setExecutionDate(getExecutionDate());
		vo.setCredit(isCredit());
		vo.setUrgent(isUrgent(type));
		vo.setSalaryPayment(isSalaryPayment());
		vo.setPaymentData(buildPaymentData(bank));
		return vo;
	}

	/**
	 * A new periodic payment with this payment's data; the caller sets the execution dates and
	 * interval.
	 *
	 * @param resetReference True to drop the payment's own reference.
	 */
	public PeriodicPayment createPeriodicPayment(BankSettings bank, PaymentTransferType.PmtType pmtType,
			PaymentFolder folder, boolean resetReference) throws PaymentException {
		if (resetReference) {
			resetReference();
		}
		PaymentTransferType.PmtType type = getPaymentType(pmtType);
		String orderOrFileType = SendParameters.getTransferTypeByBank(bank, type);
		PeriodicPayment vo = new PeriodicPayment();
		vo.setBank(bank);
		vo.setPmtType(type);
		vo.setOrderType(getOrderType(orderOrFileType, bank));
		vo.setFileType(getFileFormat(orderOrFileType, bank));
		vo.setFolder(realFolder(folder));
		vo.setAccount(getOriginatorAccount(bank));
		vo.setOriginator(getOriginator());
		vo.setRecipient(getRecipient());
		vo.setRecipientAccount(getRecipientAccount());
		vo.setPurpose(getPurposeOrReference());
		vo.setAmount(getAmount());
		vo.setAmountCurrency(getCurrencyCode());
		vo.setCredit(isCredit());
		vo.setUrgent(isUrgent(type));
		vo.setSalaryPayment(isSalaryPayment());
		vo.setPaymentData(buildPaymentData(bank));
		return vo;
	}

	/**
	 * A new payment template with this payment's data. The payment's own reference is dropped,
	 * since every payment made from the template needs its own. If the name is already taken in
	 * the bank's tenant, or was used since USED_TEMPLATE_NAMES was cleared, a number is appended:
	 * "Rent" becomes "Rent (2)".
	 */
	public PaymentTemplate createPaymentTemplate(BankSettings bank, PaymentTransferType.PmtType pmtType, String name,
			PaymentFolder folder) throws PaymentException {
		resetReference();
		Tenant tenant = bank.getTenant();
		String uniqueName = name;
		int counter = 2;
		synchronized (USED_TEMPLATE_NAMES) {
			while (USED_TEMPLATE_NAMES.contains(uniqueName)
					|| (PaymentTemplate.findTemplateByNameAndTenant(uniqueName, tenant) != null)) {
				uniqueName = name + " (" + counter++ + ")";
			}
			USED_TEMPLATE_NAMES.add(uniqueName);
		}
		PaymentTransferType.PmtType type = getPaymentType(pmtType);
		PaymentTemplate vo = new PaymentTemplate();
		vo.setName(uniqueName);
		vo.setTenant(tenant);
		vo.setBank(bank);
		vo.setPmtType(type);
		vo.setFolder(realFolder(folder));
		vo.setAccount(getOriginatorAccount(bank));
		vo.setOriginator(getOriginator());
		vo.setRecipient(getRecipient());
		vo.setRecipientAccount(getRecipientAccount());
		vo.setGenericPurpose(((getPurpose() != null) && getPurpose().contains("{")) ? getPurpose() : null);
		vo.setAmount(getAmount());
		vo.setAmountCurrency(getCurrencyCode());
		vo.setSalaryPayment(isSalaryPayment());
		vo.setPaymentData(buildPaymentData(bank));
		return vo;
	}

	/**
	 * Writes this payment's current data into a signed payment, e.g. after it was changed for
	 * sending.
	 */
	public void updateSignedPayment(SignedPayment signedPayment) throws PaymentException {
		BankSettings bank = (signedPayment.getAccount() != null) ? signedPayment.getAccount().getBank() : null;
		signedPayment.setAmount(getAmount());
		signedPayment.setAmountCurrency(getCurrencyCode());
		signedPayment.setExecutionDate(getExecutionDate());
		signedPayment.setOriginator(getOriginator());
		signedPayment.setRecipient(getRecipient());
		signedPayment.setRecipientAccount(getRecipientAccount());
		signedPayment.setPurpose(getPurpose());
		signedPayment.setPurposeReference(getPurposeReference());
		signedPayment.setReference(getReference());
		signedPayment.setCredit(isCredit());
		signedPayment.setSalaryPayment(isSalaryPayment());
		signedPayment.setSalaryAmount(isSalaryPayment() ? null : getAmount());
		signedPayment.setPaymentData(buildPaymentData(bank));
	}

	private static PaymentFolder realFolder(PaymentFolder folder) {
		return (folder == PaymentFolder.NULL_FOLDER) ? null : folder;
	}
}
