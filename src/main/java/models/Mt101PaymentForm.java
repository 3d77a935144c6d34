package models;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.FormSettings;
import de.businesslogics.banking.api.Logger.PaymentField;
import de.businesslogics.banking.api.mt101.MT101FeeType;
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
import de.businesslogics.banking.mt101.api.MT101Api;
import de.businesslogics.banking.mt101.api.MT101OriginatorData;
import de.businesslogics.banking.mt101.api.MT101RecipientData;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.util.Currency;
import de.businesslogics.util.DateUtils;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;

/**
 * Form model for MT101 requests for transfer. A form holds one transaction: the ordering customer
 * (originator) with up to four name and address lines and the institutions sending and receiving
 * the request, the beneficiary (recipient) with its lines, account and bank, an intermediary
 * bank, four purpose lines, the charges and the instruction codes. loadPaymentDataInfo copies the
 * stored MT101PaymentData into these fields, and loadPaymentHandler writes them back. All text
 * goes through {@link #convertToMt101StringFormat(String, int)} before it is checked or written.
 */
public class Mt101PaymentForm extends PaymentForm {

    /** Length of a SWIFT text line (names, addresses, purpose lines). */
    public static final int MAX_LINE_LENGTH = 35;

    /** Length of the transaction reference (field 21). */
    private static final int MAX_REFERENCE_LENGTH = 16;

    /** Longest account number of field 59 or 50H, without the leading slash. */
    private static final int MAX_ACCOUNT_LENGTH = 34;

    /** Execution dates may lie at most this many days ahead, as the MT101 handler accepts. */
    private static final int MAX_EXECUTION_DATE_OFFSET = 15;

    /** The SWIFT character set X. */
    private static final Pattern SWIFT_CHARACTERS = Pattern.compile("[A-Za-z0-9/\\-?:().,'+ ]*");

    /** An instruction code of field 23E: four letters, optionally followed by "/" and details. */
    private static final Pattern INSTRUCTION_CODE = Pattern.compile("[A-Z]{4}(/[A-Za-z0-9/\\-?:().,'+ ]{1,30})?");

    /** Returns the supported MT101 {@link PmtType}s. */
    public static PmtType[] getPmtTypes() {
        return new PmtType[] { PmtType.MT101_TRANSFER };
    }

    public static boolean isMt101PmtType(PmtType pmtType) {
        return MT101Api.isMt101PmtType(pmtType);
    }

    /**
     * Brings a text into the SWIFT character set: umlauts and the sharp s are transcribed ("ä"
     * becomes "ae"), other letters lose their accents, "&" becomes "+", tabs and line breaks
     * become blanks, any other character SWIFT does not know is removed, and the result is cut to
     * maxLength. For example "Müller & Söhne; Köln" becomes "Mueller + Soehne Koeln". Null stays
     * null.
     */
    public static String convertToMt101StringFormat(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case 'Ä' -> result.append("AE");
                case 'Ö' -> result.append("OE");
                case 'Ü' -> result.append("UE");
                case 'ä' -> result.append("ae");
                case 'ö' -> result.append("oe");
                case 'ü' -> result.append("ue");
                case 'ß' -> result.append("ss");
                case '&' -> result.append('+');
                case '\t', '\n', '\r' -> result.append(' ');
                default -> {
                    String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                    for (char b : base.toCharArray()) {
                        if (SWIFT_CHARACTERS.matcher(String.valueOf(b)).matches()) {
                            result.append(b);
                        }
                    }
                }
            }
        }
        return result.substring(0, Math.min(maxLength, result.length()));
    }

    /** True if the text consists of SWIFT characters only; null is not. */
    public static boolean isMt101String(String text) {
        return (text != null) && SWIFT_CHARACTERS.matcher(text).matches();
    }

    // Originator (ordering customer)
    public String originatorName2;
    public String originatorStreet;
    public String originatorTown;
    /** BIC of the institution sending the request. */
    public String senderBic;
    /** BIC of the institution receiving the request. */
    public String receiverBic;

    // Recipient (beneficiary)
    public String recipientName2;
    public String recipientStreet;
    public String recipientTown;
    public String intermediaryBankCode;

    // Payment
    public String purpose1;
    public String purpose2;
    public String purpose3;
    public String purpose4;
    /** OUR, SHA or BEN (see MT101FeeType). */
    public String feeType;
    /** Instruction codes of field 23E, separated by commas or line breaks, e.g. "URGP, PHON". */
    public String instructionCodes;

    protected MT101PaymentData paymentData;

    public Mt101PaymentForm() {
    }

    /**
     * Creates an empty form for a new payment with shared charges.
     */
    public Mt101PaymentForm(PaymentContextType paymentContextType, PmtType pmtType, PaymentFolder folder,
            boolean saveRecipient) throws PaymentException {
        super(paymentContextType, pmtType, folder, saveRecipient);
        paymentData = new MT101PaymentData();
        feeType = MT101FeeType.SHA.name();
        currency = "EUR";
    }

    /**
     * Loads a stored payment. Without stored bytes, paymentData stays null and the form fields
     * keep their defaults.
     */
    public Mt101PaymentForm(Object databaseVO, boolean allowRecipientRecording, boolean saveRecipient)
            throws PaymentException {
        super(databaseVO, saveRecipient);
        byte[] rawPaymentData = getPaymentData();
        if (rawPaymentData != null) {
            this.paymentData = (MT101PaymentData) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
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
    public Mt101PaymentForm(Object dsOrder, MT101PaymentData mt101Payment, boolean allowRecipientRecording,
            boolean saveRecipient) throws PaymentException {
        super(dsOrder, saveRecipient);
        this.paymentData = mt101Payment;
        loadPaymentDataInfo(allowRecipientRecording);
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
                this.paymentData = (MT101PaymentData) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
            }
        }
        boolean newPayment = false;
        if (paymentData == null) {
            paymentData = new MT101PaymentData();
            newPayment = true;
        }

        // Originator
        String originator = convertToMt101StringFormat(originatorName, MAX_LINE_LENGTH);
        if (!newPayment) {
            reportFieldChange(PaymentField.ORIGINATOR, paymentData.getOriginatorName(), originator);
        }
        paymentData.setOriginatorName(originator);
        paymentData.setOriginatorName2(convertToMt101StringFormat(originatorName2, MAX_LINE_LENGTH));
        paymentData.setOriginatorStreet(convertToMt101StringFormat(originatorStreet, MAX_LINE_LENGTH));
        paymentData.setOriginatorTown(convertToMt101StringFormat(originatorTown, MAX_LINE_LENGTH));
        paymentData.setSenderBic(upper(compact(senderBic)));
        paymentData.setReceiverBic(upper(compact(receiverBic)));

        // Recipient
        String recipient = convertToMt101StringFormat(recipientName, MAX_LINE_LENGTH);
        if (!newPayment) {
            reportFieldChange(PaymentField.RECIPIENT, paymentData.getRecipientName(), recipient);
        }
        paymentData.setRecipientName(recipient);
        paymentData.setRecipientName2(convertToMt101StringFormat(recipientName2, MAX_LINE_LENGTH));
        paymentData.setRecipientStreet(convertToMt101StringFormat(recipientStreet, MAX_LINE_LENGTH));
        paymentData.setRecipientTown(convertToMt101StringFormat(recipientTown, MAX_LINE_LENGTH));
        String account = compact(recipientAccount);
        if (!newPayment) {
            reportFieldChange(PaymentField.RECIPIENT_IBAN, paymentData.getRecipientAccount(), account);
        }
        paymentData.setRecipientAccount(account);
        String bic = upper(compact(recipientBankCode));
        if (!newPayment) {
            reportFieldChange(PaymentField.RECIPIENT_BIC, paymentData.getRecipientBankCode(), bic);
        }
        paymentData.setRecipientBankCode(bic);
        paymentData.setIntermediaryBankCode(upper(compact(intermediaryBankCode)));

        // Amount
        Currency newCurrency = null;
        if ((currency != null) && !currency.isEmpty()) {
            try {
                newCurrency = Currency.getInstance(currency);
            } catch (IllegalArgumentException e) {
                // an invalid currency was refused by the validation
            }
        }
        if (!newPayment) {
            reportFieldChange(PaymentField.CURRENCY, paymentData.getCurrency(), newCurrency);
        }
        paymentData.setCurrency(newCurrency);
        if (amount != null) {
            amount = amount.setScale((newCurrency != null) ? newCurrency.getDefaultFractionDigits() : 2, RoundingMode.DOWN);
        }
        if (!newPayment) {
            reportFieldChange(PaymentField.AMOUNT, paymentData.getAmount(), amount);
        }
        paymentData.setAmount(amount);

        // Execution date
        if (!newPayment) {
            try {
                reportFieldChange(PaymentField.EXECUTION_DATE, paymentData.getExecutionDateAsDate(), executionDate);
            } catch (ParseException e) {
                reportFieldChange(PaymentField.EXECUTION_DATE, null, executionDate);
            }
        }
        paymentData.setExecutionDate(executionDate);

        // Purpose: the four lines, or else the purpose text split into lines
        String[] lines = { convertToMt101StringFormat(purpose1, MAX_LINE_LENGTH), convertToMt101StringFormat(purpose2, MAX_LINE_LENGTH),
            convertToMt101StringFormat(purpose3, MAX_LINE_LENGTH), convertToMt101StringFormat(purpose4, MAX_LINE_LENGTH) };
        if (isEmpty(lines[0]) && isEmpty(lines[1]) && isEmpty(lines[2]) && isEmpty(lines[3]) && !isEmpty(purpose)) {
            lines = PaymentUtils.createMt101PurposeLines(purpose);
        }
        String fullPurpose = nonNull(lines[0]) + nonNull(lines[1]) + nonNull(lines[2]) + nonNull(lines[3]);
        if (!newPayment) {
            reportFieldChange(PaymentField.PURPOSE, nonNull(paymentData.getPurpose()) + nonNull(paymentData.getPurpose2())
                + nonNull(paymentData.getPurpose3()) + nonNull(paymentData.getPurpose4()), fullPurpose);
        }
        paymentData.setPurpose(emptyToNull(lines[0]));
        paymentData.setPurpose2(emptyToNull(lines[1]));
        paymentData.setPurpose3(emptyToNull(lines[2]));
        paymentData.setPurpose4(emptyToNull(lines[3]));
        // a generic purpose (see internalValidate) stays for templates and standing orders
        purpose = (purpose != null) && purpose.contains("{") ? purpose : fullPurpose;

        // Charges, instructions and reference
        paymentData.setFeeType(isEmpty(feeType) ? null : feeType.trim().toUpperCase(Locale.ROOT));
        paymentData.setInstructionCodeArray(splitInstructionCodes(instructionCodes).toArray(new String[0]));
        String newReference = emptyToNull(convertToMt101StringFormat(reference, MAX_REFERENCE_LENGTH));
        if (!newPayment) {
            reportFieldChange(PaymentField.END_TO_END_REFERENCE, paymentData.getTransactionReference(), newReference);
        }
        paymentData.setTransactionReference(newReference);

        PaymentHandler<?> handler = PaymentHandler.getHandler(paymentData, getPmtType());
        // The originator account sets account number and BIC of the ordering customer.
        Account originatorAccount = (originatorAccountId == null) ? null : DB.find(Account.class, originatorAccountId);
        handler.setOriginatorAccount(originatorAccount);
        return handler;
    }

    /**
     * Copies paymentData into the form fields; without payment data nothing is copied.
     */
    private void loadPaymentDataInfo(boolean allowRecipientRecording) {
        if (paymentData == null) {
            return;
        }
        String accountNumber = compact(paymentData.getOriginatorAccount());
        if (accountNumber != null) {
            String accountCurrency = (paymentData.getCurrency() != null) ? paymentData.getCurrency().getCurrencyCode() : null;
            Account account;
            if (RegularExpressions.IBAN.matches(accountNumber)) {
                account = Account.findAccountByIban(bank, accountNumber, accountCurrency);
                if (account == null) {
                    account = Account.findAccountByIban(bank, accountNumber, null);
                }
            } else {
                account = Account.findNationalAccount(bank, paymentData.getOriginatorBic(), accountNumber, accountCurrency);
                if (account == null) {
                    account = Account.findNationalAccount(bank, paymentData.getOriginatorBic(), accountNumber, null);
                }
            }
            if (account != null) {
                originatorAccountId = account.getId();
            }
        }
        originatorAccount = IbanUtil.formatIfIBAN(paymentData.getOriginatorAccount());
        originatorBankCode = paymentData.getOriginatorBic();
        originatorName = paymentData.getOriginatorName();
        originatorName2 = paymentData.getOriginatorName2();
        originatorStreet = paymentData.getOriginatorStreet();
        originatorTown = paymentData.getOriginatorTown();
        senderBic = paymentData.getSenderBic();
        receiverBic = paymentData.getReceiverBic();

        // Users who may not record recipients see the stored recipient's display name.
        recipientName = paymentData.getRecipientName();
        if (!allowRecipientRecording && (bank != null)) {
            PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(List.of(PaymentType.MT101),
                paymentData.getRecipientName(), paymentData.getRecipientAccount(), paymentData.getRecipientBankCode(),
                List.of(bank.getTenant()));
            if (paymentRecipient != null) {
                recipientName = paymentRecipient.getDisplayName();
            }
        }
        recipientName2 = paymentData.getRecipientName2();
        recipientStreet = paymentData.getRecipientStreet();
        recipientTown = paymentData.getRecipientTown();
        recipientAccount = IbanUtil.formatIfIBAN(paymentData.getRecipientAccount());
        recipientBankCode = paymentData.getRecipientBankCode();
        intermediaryBankCode = paymentData.getIntermediaryBankCode();

        amount = paymentData.getAmount();
        currency = (paymentData.getCurrency() != null) ? paymentData.getCurrency().getCurrencyCode() : "EUR";
        try {
            executionDate = paymentData.getExecutionDateAsDate();
        } catch (ParseException e) {
            BLLoggerPlay.warning("Invalid execution date in MT101 payment!", e);
        }
        purpose1 = paymentData.getPurpose();
        purpose2 = paymentData.getPurpose2();
        purpose3 = paymentData.getPurpose3();
        purpose4 = paymentData.getPurpose4();
        purpose = nonNull(purpose1) + nonNull(purpose2) + nonNull(purpose3) + nonNull(purpose4);
        feeType = paymentData.getFeeType();
        instructionCodes = String.join(", ", paymentData.getInstructionCodeArray());
        reference = paymentData.getTransactionReference();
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
        return PaymentType.MT101;
    }

    /**
     * For users who may not record originators, originatorName holds the id of the MT101
     * originator chosen from the list. On success it is replaced by the name, and the further
     * lines and both institutions are taken from the originator.
     */
    @Override
    protected Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form, Tenant tenant) {
        return loadOriginatorById(form, tenant, PaymentType.MT101, paymentOriginator -> {
            MT101OriginatorData originatorData = new MT101OriginatorData();
            try {
                originatorData.setPaymentOriginator(paymentOriginator);
                originatorName = originatorData.getName();
                originatorName2 = originatorData.getName2();
                originatorStreet = originatorData.getStreet();
                originatorTown = originatorData.getTown();
                senderBic = originatorData.getSenderBic();
                receiverBic = originatorData.getReceiverBic();
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to load MT101 originator!", e);
                originatorName = paymentOriginator.getName();
            }
        });
    }

    /**
     * For users who may not record recipients, the recipient is chosen from the stored MT101
     * recipients, by display name or else by a name only one recipient has. Its data replaces the
     * entered recipient.
     */
    @Override
    protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user,
            Tenant tenant) {
        return loadRecipientByName(form, tenant, PaymentType.MT101, paymentRecipient -> {
            try {
                MT101RecipientData recipientData = new MT101RecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientName2 = recipientData.getName2();
                recipientStreet = recipientData.getStreet();
                recipientTown = recipientData.getTown();
                intermediaryBankCode = recipientData.getIntermediaryBankCode();
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to load MT101 recipient!", e);
            }
        });
    }

    /**
     * Checks all MT101 fields. Text fields are converted into the SWIFT character set first. The
     * execution date is moved to today or to the latest accepted date where needed, which is
     * reported as an error so the user sees the change.
     */
    @Override
    protected Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> form, Messages messages,
            FormFactory formFactory, User user, Map<String, String> flashMap) {
        // a generic purpose keeps its placeholders ({MM}, ...), which the SWIFT character set lacks, and its lines
        String entered = String.join("\n", nonNull(purpose1), nonNull(purpose2), nonNull(purpose3), nonNull(purpose4)).stripTrailing();
        if (entered.contains("{")) {
            purpose = entered;
        }
        convertTextFields();

        if (isEmpty(originatorName)) {
            form = form.withError("originatorName", messages.at("error.required"));
        }
        form = checkBic(form, messages, "senderBic", senderBic, false);
        form = checkBic(form, messages, "receiverBic", receiverBic, false);

        if (isEmpty(recipientName)) {
            form = form.withError("recipientName", messages.at("error.required"));
        }
        String account = compact(recipientAccount);
        if (account == null) {
            form = form.withError("recipientAccount", messages.at("error.required"));
        } else if ((account.length() > MAX_ACCOUNT_LENGTH) || !isMt101String(account)) {
            form = form.withError("recipientAccount", messages.at("error.invalid"));
        } else if (RegularExpressions.IBAN.matches(account.toUpperCase(Locale.ROOT))
            && !IbanUtil.checkIban(account.toUpperCase(Locale.ROOT))) {
            form = form.withError("recipientAccount", messages.at("error.invalid"));
        }
        form = checkBic(form, messages, "recipientBankCode", recipientBankCode, true);
        form = checkBic(form, messages, "intermediaryBankCode", intermediaryBankCode, false);

        if (!isEmpty(currency)) {
            try {
                Currency.getInstance(currency);
            } catch (IllegalArgumentException e) {
                form = form.withError("currency", messages.at("error.invalid"));
            }
        }

        if (isEmpty(purpose1) && isEmpty(purpose2) && isEmpty(purpose3) && isEmpty(purpose4)) {
            if (!isEmpty(purpose)) {
                String[] lines = PaymentUtils.createMt101PurposeLines(purpose);
                purpose1 = lines[0];
                purpose2 = lines[1];
                purpose3 = lines[2];
                purpose4 = lines[3];
            } else if (Branding.getBranding().isPurposeMandatory()) {
                form = form.withError("purpose1", messages.at("error.required"));
            }
        }

        if (isEmpty(feeType)) {
            form = form.withError("feeType", messages.at("error.required"));
        } else if (MT101FeeType.getByKey(feeType) == null) {
            form = form.withError("feeType", messages.at("error.invalid"));
        }
        for (String code : splitInstructionCodes(instructionCodes)) {
            if (!INSTRUCTION_CODE.matcher(code).matches()) {
                form = form.withError("instructionCodes", messages.at("error.invalid"));
                break;
            }
        }

        return validateExecutionDate(form, messages, formFactory);
    }

    /**
     * Periodic payments and templates take the first execution as execution date. Other payments
     * need a date (MT101 requires one) that is neither past nor more than 15 days ahead; such
     * dates are moved.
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
            form = form.withError("executionDate",
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.executionDateUpdated"));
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

    /** A BIC field must hold a valid BIC; an empty one is an error only where it is required. */
    private static Form<? extends PaymentForm> checkBic(Form<? extends PaymentForm> form, Messages messages, String field,
            String value, boolean required) {
        String bic = upper(compact(value));
        if (bic == null) {
            return required ? form.withError(field, messages.at("error.required")) : form;
        }
        if (!RegularExpressions.BIC.matches(bic)) {
            return form.withError(field, messages.at("error.invalid"));
        }
        return form;
    }

    /** All text fields in the SWIFT character set and length. */
    private void convertTextFields() {
        originatorName = convertToMt101StringFormat(originatorName, MAX_LINE_LENGTH);
        originatorName2 = convertToMt101StringFormat(originatorName2, MAX_LINE_LENGTH);
        originatorStreet = convertToMt101StringFormat(originatorStreet, MAX_LINE_LENGTH);
        originatorTown = convertToMt101StringFormat(originatorTown, MAX_LINE_LENGTH);
        recipientName = convertToMt101StringFormat(recipientName, MAX_LINE_LENGTH);
        recipientName2 = convertToMt101StringFormat(recipientName2, MAX_LINE_LENGTH);
        recipientStreet = convertToMt101StringFormat(recipientStreet, MAX_LINE_LENGTH);
        recipientTown = convertToMt101StringFormat(recipientTown, MAX_LINE_LENGTH);
        purpose1 = convertToMt101StringFormat(purpose1, MAX_LINE_LENGTH);
        purpose2 = convertToMt101StringFormat(purpose2, MAX_LINE_LENGTH);
        purpose3 = convertToMt101StringFormat(purpose3, MAX_LINE_LENGTH);
        purpose4 = convertToMt101StringFormat(purpose4, MAX_LINE_LENGTH);
        reference = convertToMt101StringFormat(reference, MAX_REFERENCE_LENGTH);
        currency = upper(currency);
    }

    @Override
    protected void internalRecipientHandling(User user, PaymentHandler<?> paymentHandler, Tenant tenant) {
        // MT101 payments store no recipients beyond the remembered one.
    }

    @Override
    protected PmtType getInternalPmtType() {
        return PmtType.MT101_TRANSFER;
    }

    @Override
    protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
        return formFactory.form(Mt101PaymentForm.class).fill(this);
    }

    @Override
    protected FormSettings.Form getFormSettingsType() {
        return FormSettings.Form.MT101_PAYMENT;
    }

    /** The codes of a list separated by commas, semicolons or line breaks, trimmed and upper-cased. */
    private static List<String> splitInstructionCodes(String codes) {
        List<String> result = new ArrayList<>();
        if (codes != null) {
            for (String code : codes.split("[,;\\r\\n]+")) {
                if (!code.isBlank()) {
                    result.add(code.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
        return result;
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
        return (text == null) ? null : text.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean isEmpty(String text) {
        return (text == null) || text.trim().isEmpty();
    }

    private static String emptyToNull(String text) {
        return isEmpty(text) ? null : text;
    }

    private static String nonNull(String text) {
        return (text == null) ? "" : text;
    }
}
