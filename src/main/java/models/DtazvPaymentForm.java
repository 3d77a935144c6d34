package models;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.CountriesLoader;
import de.businesslogics.banking.api.FormSettings;
import de.businesslogics.banking.api.Logger.PaymentField;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.dta.api.DtazvApi;
import de.businesslogics.banking.dta.api.DtazvOriginatorData;
import de.businesslogics.banking.dta.api.DtazvRecipientData;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import de.businesslogics.format.dta.DtazvFeeType;
import de.businesslogics.format.dta.DtazvInstructionCode;
import de.businesslogics.format.dta.DtazvPaymentType;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.util.Currency;
import de.businesslogics.util.DateUtils;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;

/**
 * Form model for DTAZV payments (the German format for foreign payments). A form holds one
 * transaction: the originator with up to four name and address lines and a contact person, the
 * recipient and the recipient's bank with their lines and countries, four purpose lines, the
 * kind of payment, the fee type and the instructions to the banks. loadPaymentDataInfo copies the
 * stored DTAZVPayment into these fields, and loadPaymentHandler writes them back. All text goes
 * through {@link #convertToDtazvStringFormat(String, int)} before it is checked or written.
 */
public class DtazvPaymentForm extends PaymentForm {

    /** The payment types of this form. */
    public static final PmtType[] PMT_TYPES = { PmtType.DTAZV_TRANSFER };

    /** Length of a DTAZV text line (names, addresses, purpose lines, contact). */
    public static final int MAX_LINE_LENGTH = 35;

    /** Length of the instructions to the banks (T20). */
    private static final int MAX_INSTRUCTIONS_LENGTH = 25;

    /** Length of the originator's reference (T23). */
    private static final int MAX_REFERENCE_LENGTH = 27;

    /** Longest IBAN or account number of the recipient, without the leading slash. */
    private static final int MAX_ACCOUNT_LENGTH = 34;

    /** Execution dates may lie at most this many days ahead, as the DTAZV handler accepts. */
    private static final int MAX_EXECUTION_DATE_OFFSET = 15;

    /** The instruction code for amounts given as their counter-value in euro. */
    public static final String COUNTER_VALUE_INSTRUCTION_CODE = "91";

    /** The kind of payment that allows only the instructions marked for EU standard transfers. */
    private static final String EU_STANDARD_TRANSFER = "13";

    public static boolean isAzvPmtType(PmtType pmtType) {
        return (pmtType != null) && Arrays.asList(PMT_TYPES).contains(pmtType);
    }

    /**
     * Brings a text into the DTAZV character set: letters with accents lose them (umlauts and the
     * sharp s stay), tabs and line breaks become blanks, any other character that DTAZV does not
     * know is removed, and the result is cut to maxLength. For example "Société Générale;" becomes
     * "Societe Generale". Null stays null.
     */
    public static String convertToDtazvStringFormat(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ("ÄÖÜäöüß".indexOf(c) >= 0) {
                result.append(c);
                continue;
            }
            if ((c == '\t') || (c == '\n') || (c == '\r')) {
                result.append(' ');
                continue;
            }
            if (c == '_') {
                result.append('-');
                continue;
            }
            // Accents are dropped by decomposing the character and keeping its base letter.
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            for (char b : base.toCharArray()) {
                if (RegularExpressions.DTAZV_GUI.matches(String.valueOf(b))) {
                    result.append(b);
                }
            }
        }
        return result.substring(0, Math.min(maxLength, result.length()));
    }

    // Originator
    public String originatorName2;
    public String originatorStreet;
    public String originatorTown;
    public String contact;

    // Recipient
    public String recipientName2;
    public String recipientStreet;
    public String recipientTown;
    public String recipientCountry;

    // Recipient's bank
    public String recipientBank;
    public String recipientBank2;
    public String recipientBankStreet;
    public String recipientBankTown;
    public String recipientBankCountry;

    // Payment
    public String purpose1;
    public String purpose2;
    public String purpose3;
    public String purpose4;
    /** Key of the DtazvPaymentType, e.g. "00". */
    public String paymentType;
    /** Key of the DtazvFeeType, e.g. "01". */
    public String feeType;
    /** Keys of DtazvInstructionCodes; empty for none. */
    public String instructionCode1;
    public String instructionCode2;
    public String instructionCode3;
    /** {@link #COUNTER_VALUE_INSTRUCTION_CODE} or empty. */
    public String instructionCode4;
    /** Free instructions to the banks. */
    public String instructions;

    protected DTAZVPayment paymentData;

    public DtazvPaymentForm() {
    }

    /**
     * Creates an empty form for a new payment: a standard transfer with shared fees.
     */
    public DtazvPaymentForm(PaymentContextType paymentContextType, PmtType pmtType, PaymentFolder folder,
            boolean saveRecipient) throws PaymentException {
        super(paymentContextType, pmtType, folder, saveRecipient);
        paymentData = newPayment();
        paymentType = DtazvPaymentType.TYPE_00.getKey();
        feeType = DtazvFeeType.TYPE_01.getKey();
    }

    /**
     * Loads a stored payment. Without stored bytes, paymentData stays null and the form fields
     * keep their defaults.
     */
    public DtazvPaymentForm(Object databaseVO, boolean allowRecipientRecording, boolean saveRecipient)
            throws PaymentException {
        super(databaseVO, saveRecipient);
        byte[] rawPaymentData = getPaymentData();
        if (rawPaymentData != null) {
            this.paymentData = (DTAZVPayment) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
        }
        loadPaymentDataInfo(allowRecipientRecording);
        // a template's or standing order's purpose lines are those of its generic purpose, with their placeholders
        String generic = (databaseVO instanceof PaymentTemplate t) ? t.getGenericPurpose() : (databaseVO instanceof PeriodicPayment p) ? p.getGenericPurpose() : null;
        if (generic != null) {
            String[] lines = Arrays.copyOf(generic.split("\n", 4), 4);
            purpose1 = lines[0]; purpose2 = lines[1]; purpose3 = lines[2]; purpose4 = lines[3];
            purpose = generic;
        }
    }

    /**
     * Wraps the already parsed payment of an order, so no bytes are decoded here.
     */
    public DtazvPaymentForm(Object dsOrder, DTAZVPayment dtazvPayment, boolean allowRecipientRecording,
            boolean saveRecipient) throws PaymentException {
        super(dsOrder, saveRecipient);
        this.paymentData = dtazvPayment;
        loadPaymentDataInfo(allowRecipientRecording);
    }

    private static DTAZVPayment newPayment() {
        DTAZVPayment payment = new DTAZVPayment();
        payment.getTransactions().add(new DTAZVTransaction());
        return payment;
    }

    /**
     * Writes the form fields into paymentData and returns a handler for it. For a stored payment
     * every reportFieldChange call comes before its setter, as it reads the old value.
     */
    @Override
    public PaymentHandler<?> loadPaymentHandler(User user) throws PaymentException {
        if (paymentData == null) {
            byte[] rawPaymentData = getPaymentData();
            if (rawPaymentData != null) {
                this.paymentData = (DTAZVPayment) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
            }
        }
        boolean newPayment = false;
        if (paymentData == null) {
            paymentData = newPayment();
            newPayment = true;
        }
        if (paymentData.getTransactions().isEmpty()) {
            paymentData.getTransactions().add(new DTAZVTransaction());
        }
        DTAZVTransaction transaction = paymentData.getTransactions().getFirst();
        if (paymentData.getCreationDate() == null) {
            paymentData.setCreationDate(new Date());
        }

        // Originator
        String originator = convertToDtazvStringFormat(originatorName, MAX_LINE_LENGTH);
        if (!newPayment) {
            reportFieldChange(PaymentField.ORIGINATOR, paymentData.getOriginator(), originator);
        }
        paymentData.setOriginator(originator);
        paymentData.setOriginator2(convertToDtazvStringFormat(originatorName2, MAX_LINE_LENGTH));
        paymentData.setOriginator3(convertToDtazvStringFormat(originatorStreet, MAX_LINE_LENGTH));
        paymentData.setOriginator4(convertToDtazvStringFormat(originatorTown, MAX_LINE_LENGTH));
        transaction.setContact(convertToDtazvStringFormat(contact, MAX_LINE_LENGTH));

        // Recipient
        String recipient = convertToDtazvStringFormat(recipientName, MAX_LINE_LENGTH);
        if (!newPayment) {
            reportFieldChange(PaymentField.RECIPIENT, transaction.getRecipient(), recipient);
        }
        transaction.setRecipient(recipient);
        transaction.setRecipient2(convertToDtazvStringFormat(recipientName2, MAX_LINE_LENGTH));
        transaction.setRecipient3(convertToDtazvStringFormat(recipientStreet, MAX_LINE_LENGTH));
        transaction.setRecipient4(convertToDtazvStringFormat(recipientTown, MAX_LINE_LENGTH));
        transaction.setRecipientCountry(upper(recipientCountry));
        // The account is written with a leading slash, as DTAZV takes it; blanks are removed.
        String account = compact(recipientAccount);
        String storedAccount = (account == null) ? null : "/" + account;
        if (!newPayment) {
            reportFieldChange(PaymentField.RECIPIENT_IBAN, transaction.getIban(), storedAccount);
        }
        transaction.setIban(storedAccount);
        String bic = upper(compact(recipientBankCode));
        if (!newPayment) {
            reportFieldChange(PaymentField.RECIPIENT_BIC, transaction.getBic(), bic);
        }
        transaction.setBic(bic);
        transaction.setBank(convertToDtazvStringFormat(recipientBank, MAX_LINE_LENGTH));
        transaction.setBank2(convertToDtazvStringFormat(recipientBank2, MAX_LINE_LENGTH));
        transaction.setBank3(convertToDtazvStringFormat(recipientBankStreet, MAX_LINE_LENGTH));
        transaction.setBank4(convertToDtazvStringFormat(recipientBankTown, MAX_LINE_LENGTH));
        transaction.setBankCountry(upper(recipientBankCountry));

        // Amount
        if (!newPayment) {
            reportFieldChange(PaymentField.CURRENCY, transaction.getCurrency(), upper(currency));
        }
        transaction.setCurrency(upper(currency));
        int currencyDigits = 2;
        if ((currency != null) && !currency.isEmpty()) {
            try {
                currencyDigits = Currency.getInstance(currency).getDefaultFractionDigits();
            } catch (IllegalArgumentException e) {
                // an invalid currency was refused by the validation, keep two digits
            }
        }
        if (amount != null) {
            amount = amount.setScale(currencyDigits, RoundingMode.DOWN);
        }
        if (!newPayment) {
            reportFieldChange(PaymentField.AMOUNT, transaction.getAmount(), amount);
        }
        transaction.setAmount(amount);

        // Execution date, kept equal in header and transaction
        if (!newPayment) {
            reportFieldChange(PaymentField.EXECUTION_DATE, paymentData.getExecutionDate(), executionDate);
        }
        paymentData.setExecutionDate(executionDate);
        transaction.setExecutionDate(executionDate);

        // Purpose: the four lines, or else the purpose text split into lines
        String[] lines = { convertToDtazvStringFormat(purpose1, MAX_LINE_LENGTH), convertToDtazvStringFormat(purpose2, MAX_LINE_LENGTH),
            convertToDtazvStringFormat(purpose3, MAX_LINE_LENGTH), convertToDtazvStringFormat(purpose4, MAX_LINE_LENGTH) };
        if (isEmpty(lines[0]) && isEmpty(lines[1]) && isEmpty(lines[2]) && isEmpty(lines[3]) && !isEmpty(purpose)) {
            lines = PaymentUtils.createDtazvPurposeLines(purpose);
        }
        String fullPurpose = nonNull(lines[0]) + nonNull(lines[1]) + nonNull(lines[2]) + nonNull(lines[3]);
        if (!newPayment) {
            reportFieldChange(PaymentField.PURPOSE, nonNull(transaction.getPurpose()) + nonNull(transaction.getPurpose2())
                + nonNull(transaction.getPurpose3()) + nonNull(transaction.getPurpose4()), fullPurpose);
        }
        transaction.setPurpose(lines[0]);
        transaction.setPurpose2(lines[1]);
        transaction.setPurpose3(lines[2]);
        transaction.setPurpose4(lines[3]);
        // a generic purpose (see internalValidate) stays for templates and standing orders
        purpose = (purpose != null) && purpose.contains("{") ? purpose : fullPurpose;

        // Kind of payment, fees and instructions
        transaction.setPaymentType(toCode(paymentType));
        transaction.setFeeType(toCode(feeType));
        transaction.setInstructionCode(toCode(instructionCode1));
        transaction.setInstructionCode2(toCode(instructionCode2));
        transaction.setInstructionCode3(toCode(instructionCode3));
        transaction.setInstructionCode4(toCode(instructionCode4));
        transaction.setInstructions(convertToDtazvStringFormat(instructions, MAX_INSTRUCTIONS_LENGTH));
        String newReference = convertToDtazvStringFormat(reference, MAX_REFERENCE_LENGTH);
        if (!newPayment) {
            reportFieldChange(PaymentField.END_TO_END_REFERENCE, transaction.getReference(), newReference);
        }
        transaction.setReference(newReference);

        PaymentHandler<?> handler = PaymentHandler.getHandler(paymentData, getPmtType());
        // The originator account sets bank code and account number in header and transaction;
        // the fees are taken from the same account.
        Account originatorAccount = (originatorAccountId == null) ? null : DB.find(Account.class, originatorAccountId);
        if (handler.setOriginatorAccount(originatorAccount)) {
            transaction.setFeeBlz(transaction.getBlz());
            transaction.setFeeAccount(transaction.getAccount());
            transaction.setFeeCurrency(transaction.getAccountCurrency());
        }
        return handler;
    }

    /**
     * Copies paymentData into the form fields; without payment data nothing is copied.
     */
    private void loadPaymentDataInfo(boolean allowRecipientRecording) {
        if ((paymentData == null) || paymentData.getTransactions().isEmpty()) {
            return;
        }
        DTAZVTransaction transaction = paymentData.getTransactions().getFirst();
        // The account is looked up by bank code and number, first with its currency, then with any.
        String accountCurrency = (transaction.getAccountCurrency() != null) ? transaction.getAccountCurrency()
            : transaction.getCurrency();
        Account account = Account.findGermanAccount(bank, String.valueOf(paymentData.getBlz()),
            String.valueOf(transaction.getAccount()), accountCurrency);
        if (account == null) {
            account = Account.findGermanAccount(bank, String.valueOf(paymentData.getBlz()),
                String.valueOf(transaction.getAccount()), null);
        }
        if (account != null) {
            originatorAccountId = account.getId();
            originatorAccount = Account.getGermanDisplayName(account, true, false);
        } else if (transaction.getAccount() != 0) {
            originatorAccount = transaction.getAccount() + " / " + paymentData.getBlz();
        }
        originatorBankCode = (paymentData.getBlz() != 0) ? String.valueOf(paymentData.getBlz()) : null;
        originatorName = paymentData.getOriginator();
        originatorName2 = paymentData.getOriginator2();
        originatorStreet = paymentData.getOriginator3();
        originatorTown = paymentData.getOriginator4();
        contact = transaction.getContact();

        // Users who may not record recipients see the stored recipient's display name.
        recipientName = transaction.getRecipient();
        if (!allowRecipientRecording && (bank != null)) {
            PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(
                List.of(PaymentType.DTAZV), transaction.getRecipient(), stripSlash(transaction.getIban()),
                transaction.getBic(), List.of(bank.getTenant()));
            if (paymentRecipient != null) {
                recipientName = paymentRecipient.getDisplayName();
            }
        }
        recipientName2 = transaction.getRecipient2();
        recipientStreet = transaction.getRecipient3();
        recipientTown = transaction.getRecipient4();
        recipientCountry = transaction.getRecipientCountry();
        recipientAccount = IbanUtil.formatIfIBAN(stripSlash(transaction.getIban()));
        recipientBankCode = transaction.getBic();
        recipientBank = transaction.getBank();
        recipientBank2 = transaction.getBank2();
        recipientBankStreet = transaction.getBank3();
        recipientBankTown = transaction.getBank4();
        recipientBankCountry = transaction.getBankCountry();

        amount = transaction.getAmount();
        currency = transaction.getCurrency();
        executionDate = (paymentData.getExecutionDate() != null) ? paymentData.getExecutionDate()
            : transaction.getExecutionDate();
        purpose1 = transaction.getPurpose();
        purpose2 = transaction.getPurpose2();
        purpose3 = transaction.getPurpose3();
        purpose4 = transaction.getPurpose4();
        purpose = nonNull(purpose1) + nonNull(purpose2) + nonNull(purpose3) + nonNull(purpose4);
        paymentType = toKey(transaction.getPaymentType(), true);
        feeType = toKey(transaction.getFeeType(), true);
        instructionCode1 = toKey(transaction.getInstructionCode(), false);
        instructionCode2 = toKey(transaction.getInstructionCode2(), false);
        instructionCode3 = toKey(transaction.getInstructionCode3(), false);
        instructionCode4 = toKey(transaction.getInstructionCode4(), false);
        instructions = transaction.getInstructions();
        reference = transaction.getReference();
    }

    @Override
    public boolean isUrgentPmtType(PmtType type) {
        return false;
    }

    @Override
    public boolean isCredit() {
        return true;
    }

    @Override
    protected PaymentType getPaymentType(User user) {
        return PaymentType.DTAZV;
    }

    /**
     * For users who may not record originators, originatorName holds the id of the DTAZV
     * originator chosen from the list. On success it is replaced by the name, and the further
     * lines and the contact are taken from the originator.
     */
    @Override
    protected Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form, Tenant tenant) {
        return loadOriginatorById(form, tenant, PaymentType.DTAZV, paymentOriginator -> {
            DtazvOriginatorData originatorData = new DtazvOriginatorData();
            try {
                originatorData.setPaymentOriginator(paymentOriginator);
                originatorName = originatorData.getName();
                originatorName2 = originatorData.getName2();
                originatorStreet = originatorData.getStreet();
                originatorTown = originatorData.getTown();
                contact = originatorData.getContact();
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to load DTAZV originator!", e);
                originatorName = paymentOriginator.getName();
            }
        });
    }

    /**
     * For users who may not record recipients, the recipient is chosen from the stored DTAZV
     * recipients, by display name or else by a name only one recipient has. Its data replaces the
     * entered recipient and bank.
     */
    @Override
    protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user,
            Tenant tenant) {
        return loadRecipientByName(form, tenant, PaymentType.DTAZV, paymentRecipient -> {
            try {
                DtazvRecipientData recipientData = new DtazvRecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientName2 = recipientData.getName2();
                recipientStreet = recipientData.getStreet();
                recipientTown = recipientData.getTown();
                recipientCountry = recipientData.getCountry();
                recipientBank = recipientData.getBankName();
                recipientBank2 = recipientData.getBankName2();
                recipientBankStreet = recipientData.getBankStreet();
                recipientBankTown = recipientData.getBankTown();
                recipientBankCountry = recipientData.getBankCountry();
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to load DTAZV recipient!", e);
            }
        });
    }

    /**
     * Checks all DTAZV fields. Text fields are converted into the DTAZV character set first. The
     * execution date is moved to today or to the latest accepted date where needed, which is
     * reported as an error so the user sees the change.
     */
    @Override
    protected Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> form, Messages messages,
            FormFactory formFactory, User user, Map<String, String> flashMap) {
        // a generic purpose keeps its placeholders ({MM}, ...), which the DTAZV character set lacks, and its lines
        String entered = String.join("\n", nonNull(purpose1), nonNull(purpose2), nonNull(purpose3), nonNull(purpose4)).stripTrailing();
        if (entered.contains("{")) {
            purpose = entered;
        }
        convertTextFields();
        Account account = (originatorAccountId == null) ? null : DB.find(Account.class, originatorAccountId);

        // DTAZV payments are debited from German accounts only.
        if ((account != null) && (isEmpty(account.getGermanAccountNumber()) || isEmpty(account.getGermanBankCode())
            || !RegularExpressions.DIGITS.matches(account.getGermanAccountNumber())
            || !RegularExpressions.DIGITS.matches(account.getGermanBankCode()))) {
            form = form.withError("originatorAccountId", messages.at("dtazvpayment.error.nogermanaccount"));
        }

        // Originator
        if (isEmpty(originatorName)) {
            form = form.withError("originatorName", messages.at("error.required"));
        }

        // Recipient: name, country and account are required
        if (isEmpty(recipientName)) {
            form = form.withError("recipientName", messages.at("error.required"));
        }
        if (isEmpty(recipientCountry)) {
            form = form.withError("recipientCountry", messages.at("error.required"));
        } else if (CountriesLoader.getInstance(messages.lang().locale()).getCountryName(recipientCountry) == null) {
            form = form.withError("recipientCountry", messages.at("error.invalid"));
        }
        String account2 = compact(recipientAccount);
        if (account2 == null) {
            form = form.withError("recipientAccount", messages.at("error.required"));
        } else if (account2.length() > MAX_ACCOUNT_LENGTH) {
            form = form.withError("recipientAccount", messages.at("error.invalid"));
        } else if (RegularExpressions.IBAN.matches(account2.toUpperCase()) && !IbanUtil.checkIban(account2.toUpperCase())) {
            form = form.withError("recipientAccount", messages.at("error.invalid"));
        }

        // Recipient's bank: a BIC, or else name and country of the bank
        String bic = upper(compact(recipientBankCode));
        if (bic != null) {
            if (!RegularExpressions.BIC.matches(bic)) {
                form = form.withError("recipientBankCode", messages.at("error.invalid"));
            }
        } else {
            if (isEmpty(recipientBank)) {
                form = form.withError("recipientBank", messages.at("dtazvpayment.error.bicorbankaddress"));
            }
            if (isEmpty(recipientBankCountry)) {
                form = form.withError("recipientBankCountry", messages.at("dtazvpayment.error.bicorbankaddress"));
            }
        }
        if (!isEmpty(recipientBankCountry)
            && (CountriesLoader.getInstance(messages.lang().locale()).getCountryName(recipientBankCountry) == null)) {
            form = form.withError("recipientBankCountry", messages.at("error.invalid"));
        }

        // Currency
        if (!isEmpty(currency)) {
            try {
                Currency.getInstance(currency);
            } catch (IllegalArgumentException e) {
                form = form.withError("currency", messages.at("error.invalid"));
            }
        }

        // Purpose
        if (isEmpty(purpose1) && isEmpty(purpose2) && isEmpty(purpose3) && isEmpty(purpose4)) {
            if (!isEmpty(purpose)) {
                String[] lines = PaymentUtils.createDtazvPurposeLines(purpose);
                purpose1 = lines[0];
                purpose2 = lines[1];
                purpose3 = lines[2];
                purpose4 = lines[3];
            } else if (Branding.getBranding().isPurposeMandatory()) {
                form = form.withError("purpose1", messages.at("error.required"));
            }
        }

        // Kind of payment, fees and instructions
        if (isEmpty(paymentType)) {
            paymentType = DtazvPaymentType.TYPE_00.getKey();
        } else if (DtazvPaymentType.getForKey(paymentType) == null) {
            form = form.withError("paymentType", messages.at("error.invalid"));
        }
        if (isEmpty(feeType)) {
            form = form.withError("feeType", messages.at("error.required"));
        } else if (DtazvFeeType.getByKey(feeType) == null) {
            form = form.withError("feeType", messages.at("error.invalid"));
        }
        boolean euStandardTransfer = EU_STANDARD_TRANSFER.equals(paymentType);
        form = checkInstructionCode(form, messages, "instructionCode1", instructionCode1, euStandardTransfer);
        form = checkInstructionCode(form, messages, "instructionCode2", instructionCode2, euStandardTransfer);
        form = checkInstructionCode(form, messages, "instructionCode3", instructionCode3, euStandardTransfer);
        if (!isEmpty(instructionCode4) && !COUNTER_VALUE_INSTRUCTION_CODE.equals(instructionCode4)) {
            form = form.withError("instructionCode4", messages.at("error.invalid"));
        }

        // Execution date
        form = validateExecutionDate(form, messages, formFactory);
        return form;
    }

    /**
     * Periodic payments and templates take the first execution as execution date. Other payments
     * need a date that is neither past nor more than 15 days ahead; such dates are moved.
     */
    private Form<? extends PaymentForm> validateExecutionDate(Form<? extends PaymentForm> form, Messages messages,
            FormFactory formFactory) {
        PaymentContextType context = getPaymentContextType();
        if ((context == PaymentContextType.PERIODIC_PAYMENT) || (context == PaymentContextType.PAYMENT_TEMPLATE)) {
            if (executionDate == null) {
                executionDate = firstExecution;
            }
            return form;
        }
        if (executionDate == null) {
            return form.withError("executionDate", messages.at("error.required"));
        }
        boolean reload = false;
        Calendar today = DateUtils.getCurrentCalendarWithoutTimeStamp();
        if (executionDate.before(today.getTime())) {
            executionDate = today.getTime();
            form = form.withError("executionDate", de.businesslogics.banking.api.BankingApiMessages
                .getString(messages.lang().locale(), "GeneralMessages.executionDateUpdated"));
            reload = true;
        }
        Calendar latest = DateUtils.getCurrentCalendarWithoutTimeStamp();
        latest.add(Calendar.DATE, MAX_EXECUTION_DATE_OFFSET);
        if (executionDate.after(latest.getTime())) {
            executionDate = latest.getTime();
            form = form.withError("executionDate", messages.at("payment.error.executiondatefutureadjusted"));
            reload = true;
        }
        if (reload) {
            form = reloadForm(form, formFactory);
        }
        return form;
    }

    /** An instruction is empty or a known code; EU standard transfers allow only their codes. */
    private static Form<? extends PaymentForm> checkInstructionCode(Form<? extends PaymentForm> form, Messages messages,
            String field, String value, boolean euStandardTransfer) {
        if (isEmpty(value)) {
            return form;
        }
        DtazvInstructionCode code = DtazvInstructionCode.getByKey(value);
        if ((code == null) || (euStandardTransfer && !code.isUsedForEue())) {
            return form.withError(field, messages.at("error.invalid"));
        }
        return form;
    }

    /** All text fields in the DTAZV character set and length. */
    private void convertTextFields() {
        originatorName = convertToDtazvStringFormat(originatorName, MAX_LINE_LENGTH);
        originatorName2 = convertToDtazvStringFormat(originatorName2, MAX_LINE_LENGTH);
        originatorStreet = convertToDtazvStringFormat(originatorStreet, MAX_LINE_LENGTH);
        originatorTown = convertToDtazvStringFormat(originatorTown, MAX_LINE_LENGTH);
        contact = convertToDtazvStringFormat(contact, MAX_LINE_LENGTH);
        recipientName = convertToDtazvStringFormat(recipientName, MAX_LINE_LENGTH);
        recipientName2 = convertToDtazvStringFormat(recipientName2, MAX_LINE_LENGTH);
        recipientStreet = convertToDtazvStringFormat(recipientStreet, MAX_LINE_LENGTH);
        recipientTown = convertToDtazvStringFormat(recipientTown, MAX_LINE_LENGTH);
        recipientBank = convertToDtazvStringFormat(recipientBank, MAX_LINE_LENGTH);
        recipientBank2 = convertToDtazvStringFormat(recipientBank2, MAX_LINE_LENGTH);
        recipientBankStreet = convertToDtazvStringFormat(recipientBankStreet, MAX_LINE_LENGTH);
        recipientBankTown = convertToDtazvStringFormat(recipientBankTown, MAX_LINE_LENGTH);
        purpose1 = convertToDtazvStringFormat(purpose1, MAX_LINE_LENGTH);
        purpose2 = convertToDtazvStringFormat(purpose2, MAX_LINE_LENGTH);
        purpose3 = convertToDtazvStringFormat(purpose3, MAX_LINE_LENGTH);
        purpose4 = convertToDtazvStringFormat(purpose4, MAX_LINE_LENGTH);
        instructions = convertToDtazvStringFormat(instructions, MAX_INSTRUCTIONS_LENGTH);
        reference = convertToDtazvStringFormat(reference, MAX_REFERENCE_LENGTH);
        recipientCountry = upper(recipientCountry);
        recipientBankCountry = upper(recipientBankCountry);
        currency = upper(currency);
    }

    @Override
    protected void internalRecipientHandling(User user, PaymentHandler<?> paymentHandler, Tenant tenant) {
        // DTAZV payments store no recipients beyond the remembered one.
    }

    @Override
    protected PmtType getInternalPmtType() {
        return DtazvApi.getPmtType();
    }

    @Override
    protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
        return formFactory.form(DtazvPaymentForm.class).fill(this);
    }

    @Override
    protected FormSettings.Form getFormSettingsType() {
        return FormSettings.Form.DTAZV_PAYMENT;
    }

    /** The DTAZV code of a key ("01" gives 1); 0 for none or an invalid key. */
    private static byte toCode(String key) {
        if (isEmpty(key)) {
            return 0;
        }
        try {
            return Byte.parseByte(key.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The key of a DTAZV code: two digits; 0 gives "00" where zero is a choice, else "". */
    private static String toKey(byte code, boolean zeroIsChoice) {
        if ((code == 0) && !zeroIsChoice) {
            return "";
        }
        return String.format("%02d", code);
    }

    private static String stripSlash(String account) {
        if ((account != null) && account.startsWith("/")) {
            return account.substring(1);
        }
        return account;
    }

    /** Blanks removed; null or empty becomes null. */
    private static String compact(String text) {
        if (text == null) {
            return null;
        }
        String result = text.replaceAll("\\s", "");
        return result.isEmpty() ? null : result;
    }

    private static String upper(String text) {
        return (text == null) ? null : text.trim().toUpperCase(java.util.Locale.ROOT);
    }

    private static boolean isEmpty(String text) {
        return (text == null) || text.trim().isEmpty();
    }

    private static String nonNull(String text) {
        return (text == null) ? "" : text;
    }
}
