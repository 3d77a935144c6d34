package models.payments;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt101.api.MT101Api;
import de.businesslogics.banking.mt101.api.MT101OriginatorData;
import de.businesslogics.banking.mt101.api.MT101PaymentPrinter;
import de.businesslogics.banking.mt101.api.MT101RecipientData;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.Mt101PaymentForm;

/**
 * Class implements payment handler for MT101 requests for transfer. Each handler holds one
 * transaction; its data is written as an MT101 message with that single transaction, in
 * ISO-8859-1.
 */
public final class Mt101PaymentHandler extends PaymentHandler<MT101PaymentData> {

    /** SWIFT text lines (names, addresses, purpose) take at most 35 characters. */
    private static final int MAX_LINE_LENGTH = 35;

    /** Execution dates may lie at most this many days ahead. */
    private static final int MAX_EXECUTION_DATE_OFFSET = 15;

    /**
     * @see PaymentHandler#isHandlerPresent(PaymentTransferType.PmtType)
     */
    static boolean handlesPmtType(PaymentTransferType.PmtType type) {
        return MT101Api.isMt101PmtType(type);
    }

    /**
     * Creates a list of MT101 payment handlers from the specified input stream, one handler per
     * transaction, numbered from 1 in file order. A file may hold several messages; each
     * transaction keeps the data of its message's sequence A.
     */
    static List<Mt101PaymentHandler> getMt101Handlers(InputStream paymentData) throws PaymentException {
        List<Mt101PaymentHandler> result = new ArrayList<>();
        try {
            String text = new String(paymentData.readAllBytes(), StandardCharsets.ISO_8859_1);
            int sequenceNumber = 1;
            for (String message : splitMessages(text)) {
                for (MT101PaymentData transaction : MT101PaymentData.parse(message)) {
                    result.add(new Mt101PaymentHandler(transaction, sequenceNumber++));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new PaymentException("Failed to parse MT101 payments from input stream!", e);
        }
        return result;
    }

    /**
     * The messages of an MT101 file: each one ends with "-}". Text without that end counts as one
     * message.
     */
    private static List<String> splitMessages(String text) {
        List<String> messages = new ArrayList<>();
        int start = 0;
        int end;
        while ((end = text.indexOf("-}", start)) >= 0) {
            messages.add(text.substring(start, end + 2));
            start = end + 2;
        }
        if (!text.substring(start).isBlank()) {
            messages.add(text.substring(start));
        }
        return messages;
    }

    /**
     * @see PaymentHandler(PaymentTransferType.PmtType, byte[], int)
     */
    Mt101PaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber)
            throws PaymentException {
        super(pmtType, rawPaymentData, sequenceNumber);
    }

    /**
     * Constructor for an already parsed payment.
     */
    Mt101PaymentHandler(MT101PaymentData payment, int sequenceNumber) {
        super(payment, sequenceNumber);
    }

    @Override
    public String getOriginator() {
        return payment.getOriginatorName();
    }

    /**
     * Only originators of type MT101 are applied: name, address lines and the sending and
     * receiving institution. A null originator, another type or a load failure leaves the payment
     * untouched and returns false.
     */
    @Override
    public boolean setOriginator(PaymentOriginator paymentOriginator) {
        if ((paymentOriginator != null) && (paymentOriginator.getPaymentType() == PaymentType.MT101)) {
            MT101OriginatorData originator = new MT101OriginatorData();
            try {
                originator.setPaymentOriginator(paymentOriginator);
                payment.setOriginatorName(originator.getName());
                payment.setOriginatorName2(originator.getName2());
                payment.setOriginatorStreet(originator.getStreet());
                payment.setOriginatorTown(originator.getTown());
                payment.setSenderBic(originator.getSenderBic());
                payment.setReceiverBic(originator.getReceiverBic());
                return true;
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to load MT101 originator information for originator "
                        + paymentOriginator.getId() + "!", e);
            }
        }
        return false;
    }

    /**
     * The account is looked up by IBAN, or by national account number and BIC, first with the
     * payment currency and then with any currency.
     */
    @Override
    public Account getOriginatorAccount(BankSettings bankSettings) {
        String accountNumber = normalize(payment.getOriginatorAccount());
        if (accountNumber == null) {
            return null;
        }
        String currency = getCurrencyCode();
        Account account;
        if (RegularExpressions.IBAN.matches(accountNumber)) {
            account = Account.findAccountByIban(bankSettings, accountNumber, currency);
            if (account == null) {
                account = Account.findAccountByIban(bankSettings, accountNumber, null);
            }
        } else {
            account = Account.findNationalAccount(bankSettings, payment.getOriginatorBic(), accountNumber, currency);
            if (account == null) {
                account = Account.findNationalAccount(bankSettings, payment.getOriginatorBic(), accountNumber, null);
            }
        }
        return account;
    }

    @Override
    public String getOriginatorAccount() {
        return IbanUtil.formatIfIBAN(payment.getOriginatorAccount());
    }

    /**
     * Takes the IBAN (or else the national account number) and the BIC of the account.
     */
    @Override
    public boolean setOriginatorAccount(Account account) {
        if (account == null) {
            return false;
        }
        if ((account.getIban() != null) && !account.getIban().isEmpty()) {
            payment.setOriginatorAccount(normalize(account.getIban()));
        } else if ((account.getNationalAccountNumber() != null) && !account.getNationalAccountNumber().isEmpty()) {
            payment.setOriginatorAccount(account.getNationalAccountNumber());
        } else {
            return false;
        }
        payment.setOriginatorBic(account.getBic());
        return true;
    }

    @Override
    public String getAccountRepresentation(Account account) {
        if (account != null) {
            if ((account.getIban() != null) && !account.getIban().isEmpty()) {
                return Account.getInternationalDisplayName(account, true, false, false);
            }
            return Account.getGermanDisplayName(account, true, false);
        }
        // Without a stored account, the payment's own account and BIC are shown.
        String accountNumber = IbanUtil.formatIfIBAN(payment.getOriginatorAccount());
        if ((payment.getOriginatorBic() != null) && !payment.getOriginatorBic().isEmpty()) {
            return accountNumber + " / " + payment.getOriginatorBic();
        }
        return accountNumber;
    }

    @Override
    public String getRecipientAccountNumber() {
        return payment.getRecipientAccount();
    }

    @Override
    public String getRecipientBankcode() {
        return payment.getRecipientBankCode();
    }

    @Override
    public String getRecipientAccount() {
        String accountNumber = IbanUtil.formatIfIBAN(payment.getRecipientAccount());
        return (accountNumber == null) ? "" : accountNumber;
    }

    @Override
    public String getRecipientNameAndAccount() {
        return payment.getRecipientName() + " (" + getRecipientAccount() + ")";
    }

    @Override
    public String getRecipient() {
        return payment.getRecipientName();
    }

    /**
     * The country of the recipient's IBAN, or else of the recipient bank's BIC; null if neither
     * tells it.
     */
    @Override
    public String getRecipientCountry() {
        String account = normalize(payment.getRecipientAccount());
        if (RegularExpressions.IBAN.matches(account)) {
            return account.substring(0, 2);
        }
        String bic = payment.getRecipientBankCode();
        if ((bic != null) && RegularExpressions.BIC.matches(bic.trim())) {
            return bic.trim().substring(4, 6);
        }
        return null;
    }

    @Override
    public boolean isSalaryPayment() {
        return false;
    }

    @Override
    public boolean isCredit() {
        return true;
    }

    /**
     * Urgent when the transaction carries the instruction code URGP.
     */
    @Override
    public boolean isUrgent(PaymentTransferType.PmtType pmtType) {
        for (String code : payment.getInstructionCodeArray()) {
            if ((code != null) && code.trim().startsWith("URGP")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Date getExecutionDate() {
        try {
            return payment.getExecutionDateAsDate();
        } catch (ParseException e) {
            BLLoggerPlay.warning("Invalid execution date in MT101 payment!", e);
            return null;
        }
    }

    @Override
    public BigDecimal getAmount() {
        return payment.getAmount();
    }

    @Override
    public void setAmount(BigDecimal amount) {
        payment.setAmount(amount);
    }

    /** Payments without a currency are reported in EUR. */
    @Override
    public String getCurrencyCode() {
        return (payment.getCurrency() != null) ? payment.getCurrency().getCurrencyCode() : "EUR";
    }

    /**
     * The four purpose lines joined without separators, as the lines are cut at fixed columns.
     */
    @Override
    public String getPurpose() {
        String fullPurpose = nonNull(payment.getPurpose()) + nonNull(payment.getPurpose2())
                + nonNull(payment.getPurpose3()) + nonNull(payment.getPurpose4());
        return fullPurpose.substring(0, Math.min(4 * MAX_LINE_LENGTH, fullPurpose.length()));
    }

    /**
     * Only the first four entries are used; lines the list does not provide are cleared.
     */
    @Override
    public void setPurpose(List<String> purpose) {
        List<String> lines = (purpose == null) ? Collections.emptyList() : purpose;
        payment.setPurpose(lines.size() > 0 ? lines.get(0) : null);
        payment.setPurpose2(lines.size() > 1 ? lines.get(1) : null);
        payment.setPurpose3(lines.size() > 2 ? lines.get(2) : null);
        payment.setPurpose4(lines.size() > 3 ? lines.get(3) : null);
    }

    /**
     * Replaces line by line, each line cut to 35 characters; an empty search text replaces the
     * whole purpose, split into four lines.
     */
    @Override
    public boolean replaceInPurpose(String what, String by) {
        if (by == null) {
            by = "";
        }
        by = Mt101PaymentForm.convertToMt101StringFormat(by, 4 * MAX_LINE_LENGTH);
        String[] lines = { payment.getPurpose(), payment.getPurpose2(), payment.getPurpose3(), payment.getPurpose4() };
        if ((what != null) && !what.isEmpty()) {
            boolean modified = false;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    String replace = lines[i].replace(what, by);
                    replace = replace.substring(0, Math.min(replace.length(), MAX_LINE_LENGTH));
                    if (!replace.equals(lines[i])) {
                        lines[i] = replace;
                        modified = true;
                    }
                }
            }
            if (modified) {
                setPurpose(java.util.Arrays.asList(lines));
            }
            return modified;
        }
        setPurpose(java.util.Arrays.asList(PaymentUtils.createMt101PurposeLines(by)));
        return true;
    }

    /**
     * Protocol version H005 or newer sends the generic order type BTU with the file format from
     * getFileFormat; older versions send the MT101 order type itself.
     */
    @Override
    protected String getOrderType(String orderOrFileType, BankSettings bank) {
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
            return "BTU";
        }
        return orderOrFileType;
    }

    @Override
    protected String getFileFormat(String orderOrFileType, BankSettings bank) {
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
            return orderOrFileType;
        }
        return null;
    }

    @Override
    public void print(BLDocument document, Locale locale, String orderType, SignedPayment signedPayment)
            throws PDFException {
        Send send = (signedPayment != null) ? signedPayment.getSend() : null;
        new MT101PaymentPrinter(locale, orderType, send).printPayment(document, payment, null);
    }

    @Override
    public void setEarliestExecutionDate(Date executionDate, BankSettings bank, PaymentProperties paymentProperties) {
        payment.setExecutionDate(executionDate);
    }

    /**
     * Exceeded once a full day has passed after the execution date.
     */
    @Override
    public boolean isExecutionDateExceeded(PaymentProperties paymentProperties, String orderOrFileType) {
        Date executionDate = getExecutionDate();
        if (executionDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(executionDate);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            return new Date().after(cal.getTime());
        }
        return false;
    }

    /**
     * Too early when the execution date lies more than 15 days ahead; this limit must stay equal
     * to getMaxExecutionDateOffset.
     */
    @Override
    public boolean isExecutionDateTooEarly(PaymentProperties paymentProperties) {
        Date executionDate = getExecutionDate();
        if (executionDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(executionDate);
            cal.add(Calendar.DAY_OF_MONTH, -MAX_EXECUTION_DATE_OFFSET);
            return new Date().before(cal.getTime());
        }
        return false;
    }

    @Override
    public String getCorrectionMessage(PaymentProperties paymentProperties, Locale locale) {
        // never corrected
        return null;
    }

    @Override
    public int getMaxExecutionDateOffset(PaymentProperties paymentProperties) {
        return MAX_EXECUTION_DATE_OFFSET;
    }

    @Override
    public void correctPayment(OpenPayment vo, User user) {
        // do nothing, MT101 payments are never corrected
    }

    @Override
    public MT101OriginatorData buildOriginator(Tenant tenant) throws PaymentException {
        // check whether an originator has already been assigned
        PaymentOriginator paymentOriginator = PaymentOriginator.findOriginatorByName(PaymentType.MT101,
                payment.getOriginatorName(), tenant);
        if (paymentOriginator == null) {
            paymentOriginator = new PaymentOriginator();
            paymentOriginator.setPaymentType(PaymentType.MT101);
            paymentOriginator.setName(payment.getOriginatorName());
            paymentOriginator.setTenant(tenant);
        }
        MT101OriginatorData originatorData = new MT101OriginatorData();
        try {
            originatorData.setPaymentOriginator(paymentOriginator);
        } catch (IOException e) {
            throw new PaymentException("Failed to load MT101 originator info!", e);
        }
        // These values come from the payment and overwrite whatever the stored originator holds.
        originatorData.setName2(payment.getOriginatorName2());
        originatorData.setStreet(payment.getOriginatorStreet());
        originatorData.setTown(payment.getOriginatorTown());
        originatorData.setSenderBic(payment.getSenderBic());
        originatorData.setReceiverBic(payment.getReceiverBic());
        return originatorData;
    }

    @Override
    public RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType,
            Tenant tenant, List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException {
        if (paymentType != PaymentType.MT101) {
            throw new PaymentException("Invalid payment type for MT101 recipients: " + paymentType.name());
        }
        PaymentRecipient paymentRecipient = null;
        if (!forceNewRecipient) {
            if (recipientId != null) {
                paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
            }
            if (paymentRecipient == null) {
                paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(
                        Collections.singletonList(PaymentType.MT101), payment.getRecipientName(),
                        normalize(payment.getRecipientAccount()), payment.getRecipientBankCode(), admissibleTenants);
            }
        }
        // A null result means an existing recipient was found but must not be changed.
        if (!allowRecipientModification && (paymentRecipient != null)) {
            return null;
        }
        if (paymentRecipient == null) {
            paymentRecipient = new PaymentRecipient();
            paymentRecipient.setTenant(tenant);
            paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(payment.getRecipientName(),
                    PaymentType.MT101, tenant));
        }
        paymentRecipient.setPaymentType(PaymentType.MT101);
        paymentRecipient.setName(payment.getRecipientName());
        paymentRecipient.setAccountNumber(normalize(payment.getRecipientAccount()));
        paymentRecipient.setBankCode(payment.getRecipientBankCode());
        MT101RecipientData recipientData = new MT101RecipientData();
        try {
            recipientData.setPaymentRecipient(paymentRecipient);
        } catch (IOException e) {
            throw new PaymentException("Failed to load MT101 recipient info!", e);
        }
        recipientData.setName2(payment.getRecipientName2());
        recipientData.setStreet(payment.getRecipientStreet());
        recipientData.setTown(payment.getRecipientTown());
        recipientData.setPurpose1(payment.getPurpose());
        recipientData.setPurpose2(payment.getPurpose2());
        recipientData.setPurpose3(payment.getPurpose3());
        recipientData.setPurpose4(payment.getPurpose4());
        recipientData.setFeeType(payment.getFeeType());
        recipientData.setIntermediaryBankCode(payment.getIntermediaryBankCode());
        return recipientData;
    }

    @Override
    public byte[] buildPaymentData(BankSettings bank) throws PaymentException {
        // A transaction without its own reference gets the one of its position before writing.
        if ((payment.getTransactionReference() == null) || payment.getTransactionReference().isEmpty()) {
            payment.setTransactionReference(getReference());
        }
        return payment.toMessage().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public boolean updatePaymentAfterGeneration() {
        // nothing to do => return false
        return false;
    }

    /**
     * An IBAN must pass its check; any other account number only needs to be given.
     */
    @Override
    public boolean checkRecipientAccount() {
        String account = normalize(payment.getRecipientAccount());
        if (account == null) {
            return false;
        }
        return !RegularExpressions.IBAN.matches(account) || IbanUtil.checkIban(account);
    }

    @Override
    protected MT101PaymentData loadPayment(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData)
            throws PaymentException {
        try {
            // Only the first transaction of the raw data is read.
            List<MT101PaymentData> transactions = MT101PaymentData.parse(
                    new String(rawPaymentData, StandardCharsets.ISO_8859_1));
            return transactions.isEmpty() ? null : transactions.getFirst();
        } catch (RuntimeException e) {
            throw new PaymentException("Failed to read MT101 payment data: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The transaction's own reference (field 21), or else one made from the sender's reference
     * and the position, e.g. "REF1/3", at most 16 characters.
     */
    @Override
    protected String loadReference(int sequenceNumber) {
        if ((payment.getTransactionReference() != null) && !payment.getTransactionReference().isEmpty()
                && !"NONREF".equals(payment.getTransactionReference())) {
            return payment.getTransactionReference();
        }
        if (sequenceNumber <= 0) {
            return null;
        }
        String prefix = (payment.getSenderReference() != null) ? payment.getSenderReference()
                : Long.toString(System.currentTimeMillis() % 100000000L);
        String suffix = "/" + sequenceNumber;
        return prefix.substring(0, Math.min(prefix.length(), 16 - suffix.length())) + suffix;
    }

    @Override
    protected boolean internalResetReference() {
        payment.setTransactionReference(null);
        payment.setSenderReference(null);
        return true;
    }

    @Override
    public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
        // ignore default type
        return PaymentTransferType.PmtType.MT101_TRANSFER;
    }

    /** Blanks removed, e.g. "DE12 3456" becomes "DE123456"; null or empty becomes null. */
    private static String normalize(String accountNumber) {
        if (accountNumber == null) {
            return null;
        }
        String result = accountNumber.replace(" ", "").trim();
        return result.isEmpty() ? null : result;
    }

    private static String nonNull(String text) {
        return (text == null) ? "" : text;
    }
}
