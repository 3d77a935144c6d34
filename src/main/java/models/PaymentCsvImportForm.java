package models;

import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.BankOrderFactory;
import controllers.util.CsvImport;

import de.businesslogics.banking.api.CsvColumnSeparator;
import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.mt101.MT101FeeType;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.ConverterFormat;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.dta.api.DtazvApi;
import de.businesslogics.banking.mt101.api.MT101Api;
import de.businesslogics.banking.payments.api.BankOrderPayment;
import de.businesslogics.banking.payments.api.TableFileReader;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import de.businesslogics.format.dta.DtazvFeeType;
import de.businesslogics.format.sepa.GeneralSEPAExtractor;
import de.businesslogics.format.sepa.SEPAFeeType;
import de.businesslogics.format.sepa.SEPALocalInstrument;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.util.Currency;
import de.businesslogics.util.DateUtils;
import de.businesslogics.util.SystemUtils;
import de.businesslogics.validation.RegularExpressions;

import java.security.GeneralSecurityException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import models.payments.PaymentContextType;
import models.payments.PaymentConversionHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;

import views.Utils;

/**
 * The column assignment step of the CSV payment import. The rows of a CSV or Excel file are shown
 * with the payment fields of the payment type; each field takes a column of the file or a fixed
 * value (form values "&lt;field&gt;" with the column number and "&lt;field&gt;_fix"). The rows
 * are then turned into payments of the format of the payment type (SEPA, DTAZV or MT101) and
 * stored as open payments, periodic payments or templates, or sent at once as bank orders.
 * <p>
 * The load methods set the payment type and context the other methods work with, and
 * {@link #validate} sets bank and schedule for {@link #runImport}, so they are called on the same
 * object in that order. After a successful import the assignment is kept as the user's default
 * for the payment type (and converter format).
 * </p>
 */
public class PaymentCsvImportForm {

    /** The payment fields a column can be assigned to. */
    static final class Id {
        static final String ORIGINATOR_ACCOUNT = "originatorAccount";
        static final String ORIGINATOR_NAME = "originatorName";
        static final String RECIPIENT_NAME = "recipientName";
        static final String RECIPIENT_ACCOUNT = "recipientAccount";
        static final String RECIPIENT_BANK_CODE = "recipientBankCode";
        static final String RECIPIENT_STREET = "recipientStreet";
        static final String RECIPIENT_TOWN = "recipientTown";
        static final String RECIPIENT_COUNTRY = "recipientCountry";
        static final String AMOUNT = "amount";
        static final String CURRENCY = "currency";
        static final String PURPOSE = "purpose";
        static final String REFERENCE = "reference";
        static final String EXECUTION_DATE = "executionDate";
        static final String PURPOSE_CODE = "purposeCode";
        static final String PAYMENT_CATEGORY = "paymentCategory";
        static final String FEE_TYPE = "feeType";
        static final String MANDATE_REFERENCE = "mandateReference";
        static final String MANDATE_SIGN_DATE = "mandateSignDate";
        static final String CREDITOR_ID = "creditorId";
        static final String SEQUENCE_TYPE = "sequenceType";
        static final String TEMPLATE_NAME = "templateName";

        private Id() {
        }
    }

    /** Form values that are no column assignment. */
    private static final Set<String> SETTINGS = Set.of("hasHeadline", "numberFormat");

    /** Date formats tried for dates of the file, after the date picker format of the language. */
    private static final String[] DATE_PATTERNS = { "dd.MM.yy", "dd.MM.yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "yyyyMMdd" };

    /** SEPA purposes take at most 140 characters. */
    private static final int MAX_SEPA_PURPOSE_LENGTH = 140;

    /** SEPA names take at most 70 characters. */
    private static final int MAX_SEPA_NAME_LENGTH = 70;

    /** SEPA end-to-end references take at most 35 characters. */
    private static final int MAX_SEPA_REFERENCE_LENGTH = 35;

    /** The first row is a headline. */
    public boolean hasHeadline;

    /** Language of the amounts in the file: "de", "en" or "fr". */
    public String numberFormat;

    private PmtType pmtType;
    private PaymentContextType paymentContext;
    private BankSettings bank;
    private Integer converterFormatId;
    private String templateName;
    private Date firstExecution;
    private Date nextExecution;
    private Date lastExecution;
    private PeriodicPayment.ExecutionInterval executionInterval;
    private int importedPayments;
    private List<Account> accounts;

    /** The format the payment type is written in. */
    private enum Format {
        SEPA, DTAZV, MT101
    }

    public PaymentCsvImportForm() {
        // nothing
    }

    /**
     * Reads the uploaded file for the column assignment and fills dataMap with the default
     * assignment: the one kept from the last import of the payment type (and converter format),
     * or else the columns whose headline names a field. The first row counts as headline when it
     * holds no digit.
     *
     * @param paymentConversionHandler The reading of the file, if already done; else the file is
     *            read with the encoding.
     * @return The rows of the file, the headline included; empty if the file cannot be read.
     */
    public String[][] loadFromCsv(User user, File csvFile, PmtType pmtType, PaymentContextType paymentContext,
            Map<String, String> dataMap, PaymentConversionHandler paymentConversionHandler,
            PaymentConversionHandler paymentConversionHandler2, ConverterFormat converterFormat, String encoding) {
        this.pmtType = pmtType;
        this.paymentContext = paymentContext;
        this.converterFormatId = (converterFormat != null) ? converterFormat.getId() : null;
        String[][] content;
        try {
            content = (paymentConversionHandler != null) ? paymentConversionHandler.getContent()
                : PaymentConversionHandler.readFile(csvFile, encoding).getContent();
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to read the CSV payment file of user " + user.getName() + "!", e);
            return new String[0][];
        }
        if (content.length == 0) {
            return content;
        }
        Properties stored = loadAssignment(user);
        if (!stored.isEmpty()) {
            for (String key : stored.stringPropertyNames()) {
                dataMap.put(key, stored.getProperty(key));
            }
        } else {
            boolean headline = Arrays.stream(content[0]).noneMatch(cell -> (cell != null) && cell.matches(".*\\d.*"));
            dataMap.put("hasHeadline", String.valueOf(headline));
            if (headline) {
                for (CsvImport.Field field : getFields()) {
                    for (int i = 0; i < content[0].length; i++) {
                        if ((content[0][i] != null) && field.getFieldId().equalsIgnoreCase(content[0][i].trim())) {
                            dataMap.put(field.getFieldId(), String.valueOf(i));
                            break;
                        }
                    }
                }
            }
        }
        return content;
    }

    /**
     * Reads the rows kept in the workspace for the column assignment (see CsvImport), with the
     * payment type and context of the import.
     *
     * @param orderTypeOrBtf The order type or BTF of a direct send; null for imports.
     * @param converterFormatId The converter format the assignment is kept for; null or -1 for
     *            none.
     * @return The rows, the headline included; empty if the file cannot be read.
     */
    public String[][] loadFromForm(User user, Integer bankId, PmtType pmtType, PaymentContextType paymentContext,
            String orderTypeOrBtf, Integer converterFormatId, File file) {
        this.pmtType = pmtType;
        this.paymentContext = paymentContext;
        this.bank = (bankId != null) ? BankSettings.getById(bankId) : null;
        this.converterFormatId = ((converterFormatId != null) && (converterFormatId > 0)) ? converterFormatId : null;
        TableFileReader reader = new TableFileReader(CsvColumnSeparator.SEMICOLON, Charset.defaultCharset(), 0);
        InputStream in = null;
        try {
            in = EncryptData.getInstance().openInputStream(file);
            reader.readCsvFile(in);
        } catch (IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to read the kept CSV payment file for user " + user.getName()
                + ((orderTypeOrBtf != null) ? " and order type " + orderTypeOrBtf : "") + "!", e);
            return new String[0][];
        } finally {
            SystemUtils.close(in);
        }
        return reader.getTableContent(false);
    }

    /**
     * The payment fields of the payment type: originator account and name, recipient, amount,
     * currency, purpose, reference and execution date, then the fields of the format (mandate data
     * of direct debits, country and fees of foreign payments, address of DTAZV and MT101
     * recipients) and the template name of template imports.
     */
    public List<CsvImport.Field> getColumnFields(Messages messages) {
        return getFields();
    }

    private List<CsvImport.Field> getFields() {
        Format format = getFormat();
        boolean debit = (format == Format.SEPA) && SepaApi.isDebitPmtType(pmtType);
        boolean foreign = (format == Format.SEPA) && (SepaApi.isForeignPayment(pmtType) || (pmtType == PmtType.RELAY_TRANSFER));
        List<CsvImport.Field> fields = new ArrayList<>();
        fields.add(CsvImport.Field.getTextField("GeneralMessages.originatorAccount", Id.ORIGINATOR_ACCOUNT, true));
        fields.add(CsvImport.Field.getTextField(debit ? "GeneralMessages.creditor" : "GeneralMessages.originator",
            Id.ORIGINATOR_NAME, false));
        fields.add(CsvImport.Field.getTextField(debit ? "GeneralMessages.debtor" : "GeneralMessages.recipient",
            Id.RECIPIENT_NAME, true));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.accountNumberIban", Id.RECIPIENT_ACCOUNT, true));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.bic", Id.RECIPIENT_BANK_CODE, format != Format.SEPA));
        if (format != Format.SEPA) {
            fields.add(CsvImport.Field.getTextField("GeneralMessages.street", Id.RECIPIENT_STREET, false));
            fields.add(CsvImport.Field.getTextField("GeneralMessages.town", Id.RECIPIENT_TOWN, false));
        }
        if ((format == Format.DTAZV) || foreign) {
            fields.add(CsvImport.Field.getTextField("GeneralMessages.country", Id.RECIPIENT_COUNTRY, format == Format.DTAZV));
        }
        fields.add(CsvImport.Field.getTextField("GeneralMessages.amount", Id.AMOUNT, true));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.currency", Id.CURRENCY, false));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.purpose", Id.PURPOSE, false));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.reference", Id.REFERENCE, false));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.executionDate", Id.EXECUTION_DATE, false));
        if (format == Format.SEPA) {
            fields.add(CsvImport.Field.getTextField("GeneralMessages.paymentCategory", Id.PAYMENT_CATEGORY, false));
            fields.add(CsvImport.Field.getTextField("GeneralMessages.paymentMethod", Id.PURPOSE_CODE, false));
        }
        if ((format != Format.SEPA) || foreign) {
            fields.add(CsvImport.Field.getTextField("GeneralMessages.feeType", Id.FEE_TYPE, false));
        }
        if (debit) {
            fields.add(CsvImport.Field.getTextField("GeneralMessages.mandateReference", Id.MANDATE_REFERENCE, true));
            fields.add(CsvImport.Field.getTextField("GeneralMessages.mandateSignDate", Id.MANDATE_SIGN_DATE, true));
            fields.add(CsvImport.Field.getTextField("GeneralMessages.creditorId", Id.CREDITOR_ID, true));
            fields.add(CsvImport.Field.getTextField("GeneralMessages.sequenceType", Id.SEQUENCE_TYPE, false));
        }
        if (paymentContext == PaymentContextType.PAYMENT_TEMPLATE) {
            fields.add(CsvImport.Field.getTextField("GeneralMessages.templateName", Id.TEMPLATE_NAME, false));
        }
        return fields;
    }

    /**
     * Checks the import: bank, schedule or template name, the assignment of the mandatory fields,
     * and every row, which must give a valid payment. Bank and schedule are kept for runImport.
     *
     * @param firstExecution Schedule of periodic payments as shown in the date picker; null
     *            elsewhere.
     * @param importData The rows without headline.
     * @return The form with the errors: assignment errors on their field, row errors on "csv".
     */
    public Form<PaymentCsvImportForm> validate(Form<PaymentCsvImportForm> form, PaymentContextType paymentContext,
            Integer bankId, User user, String templateName, String firstExecution, String nextExecution,
            String lastExecution, String executionInterval, String[][] importData, Messages messages) {
        if (this.paymentContext == null) {
            this.paymentContext = paymentContext;
        }
        this.bank = (bankId != null) ? BankSettings.getById(bankId) : null;
        BankUser bankUser = (bank != null) ? BankUser.findBankUser(bank, user) : null;
        if ((bankUser == null) || bankUser.isDeactivated()) {
            return form.withGlobalError(messages.at("openpayments.error.deactivated"));
        }
        if (pmtType == null) {
            return form.withGlobalError(messages.at("payment.error.unknownpaymenttype", ""));
        }
        this.templateName = (templateName == null) ? null : templateName.trim();
        this.executionInterval = PaymentImportForm.getExecutionInterval(executionInterval);
        Locale locale = messages.lang().locale();
        try {
            this.firstExecution = parsePickerDate(firstExecution, locale);
            this.nextExecution = parsePickerDate(nextExecution, locale);
            this.lastExecution = parsePickerDate(lastExecution, locale);
        } catch (ParseException e) {
            form = form.withError("csv", messages.at("error.invalid") + ": " + e.getMessage());
        }
        if (this.paymentContext == PaymentContextType.PERIODIC_PAYMENT) {
            if ((this.firstExecution == null) || (this.executionInterval == null)) {
                form = form.withError("csv", messages.at("payment.periodic.invalidparameters"));
            }
        } else if ((this.paymentContext == PaymentContextType.PAYMENT_TEMPLATE) && isEmpty(this.templateName)
            && !isAssigned(form.rawData(), Id.TEMPLATE_NAME)) {
            form = form.withError(Id.TEMPLATE_NAME, messages.at("error.required"));
        }

        Map<String, String> rawData = form.rawData();
        for (CsvImport.Field field : getFields()) {
            if (field.isMandatory() && !isAssigned(rawData, field.getFieldId())) {
                form = form.withError(field.getFieldId(), messages.at("error.required"));
            } else if (!columnIsValid(rawData.get(field.getFieldId()), importData)) {
                form = form.withError(field.getFieldId(), messages.at("error.invalid"));
            }
        }
        if (form.hasErrors()) {
            return form;
        }
        List<ValidationError> errors = new ArrayList<>();
        convertRows(rawData, importData, user, messages, errors);
        for (ValidationError error : errors) {
            form = form.withError(error);
        }
        return form;
    }

    /**
     * Stores the payments of the rows in the payment context, with their recipients and
     * originators if asked for, and keeps the column assignment for the next import. Salary
     * payments the user must not import are left out with a message.
     *
     * @param folderId Target folder: -1 none, -2 no folder.
     * @param errorMessages Takes a message for each payment left out.
     * @throws PaymentException If a row no longer gives a payment or a payment cannot be written.
     */
    public void runImport(Form<PaymentCsvImportForm> form, User user, PmtType pmtType, String[][] importData,
            Integer folderId, boolean saveRecipient, boolean saveOriginator, String encoding, Messages messages,
            Set<String> errorMessages) throws PaymentException {
        if (this.pmtType == null) {
            this.pmtType = pmtType;
        }
        if (bank == null) {
            throw new PaymentException("No bank for the CSV import!");
        }
        Map<String, String> rawData = form.rawData();
        List<ValidationError> errors = new ArrayList<>();
        List<Row> rows = convertRows(rawData, importData, user, messages, errors);
        if (!errors.isEmpty()) {
            throw new PaymentException(errors.getFirst().message());
        }
        PaymentFolder folder = (folderId != null) ? controllers.Payments.getFolder(user, folderId) : null;
        boolean importSalaries = Util.importSalaries(user);
        PaymentContextType context = (paymentContext == null) ? PaymentContextType.OPEN_PAYMENT : paymentContext;
        PaymentHandler.USED_TEMPLATE_NAMES.clear();
        try {
            for (Row row : rows) {
                if (row.handler().isSalaryPayment() && !importSalaries) {
                    errorMessages.add(messages.at("payment.import.nosalarypermission"));
                    continue;
                }
                String name = !isEmpty(row.templateName()) ? row.templateName() : templateName;
                PaymentImportForm.storePayment(row.handler(), bank, this.pmtType, context, folder, user, name,
                    firstExecution, nextExecution, lastExecution, executionInterval);
                PaymentImportForm.storeRecipientAndOriginator(row.handler(), this.pmtType, bank, user, saveRecipient,
                    saveOriginator);
                importedPayments++;
            }
        } finally {
            PaymentHandler.USED_TEMPLATE_NAMES.clear();
        }
        storeAssignment(user, rawData);
    }

    /**
     * Turns the rows into bank orders of the payment type, to be signed and sent at once; the
     * payments are not stored as open payments.
     *
     * @param orderTypeOrBtf The order type or BTF to send with.
     * @param errors Takes the errors of rows that give no payment; then null is returned.
     * @return The orders; empty if no order could be written.
     */
    public List<BankOrderWithPayments> createBankOrders(Form<PaymentCsvImportForm> form, User user, String[][] importData,
            Integer bankId, PmtType pmtType, String orderTypeOrBtf, Messages messages, String encoding,
            List<ValidationError> errors) {
        this.pmtType = pmtType;
        this.bank = (bankId != null) ? BankSettings.getById(bankId) : bank;
        if (bank == null) {
            errors.add(new ValidationError("", messages.at("payment.import.failed", "no bank")));
            return null;
        }
        List<Row> rows = convertRows(form.rawData(), importData, user, messages, errors);
        if (!errors.isEmpty()) {
            return null;
        }
        List<BankOrderPayment<PaymentHandler<?>>> payments = new ArrayList<>();
        try {
            for (Row row : rows) {
                OpenPayment openPayment = row.handler().createOpenPayment(bank, pmtType, null, false);
                if ((orderTypeOrBtf != null) && !orderTypeOrBtf.equals(openPayment.getOrderTypeOrFileType())) {
                    if ((openPayment.getFileTypeOrBTF() != null) && !openPayment.getFileTypeOrBTF().isEmpty()) {
                        openPayment.setFileType(orderTypeOrBtf);
                    } else {
                        openPayment.setOrderType(orderTypeOrBtf);
                    }
                }
                payments.add(new BankOrderPayment<>(openPayment, row.handler()));
            }
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to create payments from the CSV file!", e);
            errors.add(new ValidationError("", messages.at("payment.csv.error.failed", Utils.getLocalizedMessage(e, messages))));
            return null;
        }
        BankOrderFactory factory = new BankOrderFactory(user, messages.lang().locale());
        List<BankOrderWithPayments> result = new ArrayList<>();
        // The payments are no stored open payments, so the orders carry none.
        for (BankOrder bankOrder : factory.createBankOrders(user, payments).keySet()) {
            result.add(new BankOrderWithPayments(bankOrder, null));
        }
        if (!result.isEmpty()) {
            storeAssignment(user, form.rawData());
        }
        return BankOrderWithPayments.sortByPmtType(result);
    }

    /** True once runImport has stored a payment. */
    public boolean hasImportedPayments() {
        return importedPayments > 0;
    }

    /**
     * The message of the import: the payments stored and the rows left out.
     */
    public String getResultMessage(Messages messages, int rowCount) {
        int ignored = Math.max(0, rowCount - importedPayments);
        if (paymentContext == PaymentContextType.PERIODIC_PAYMENT) {
            return messages.at("periodicpayments.import.done", importedPayments, ignored);
        } else if (paymentContext == PaymentContextType.PAYMENT_TEMPLATE) {
            return messages.at("payment.importedtemplates", importedPayments, ignored);
        }
        return messages.at("payment.importedpayments", importedPayments, ignored);
    }

    //
    // Rows into payments
    //

    /** A row turned into a payment, with the template name the row gives. */
    private record Row(PaymentHandler<?> handler, String templateName) {
    }

    /**
     * Turns each row into a payment; a row with invalid values adds an error on "csv" naming the
     * row (counted from 1) and gives no payment.
     */
    private List<Row> convertRows(Map<String, String> rawData, String[][] importData, User user, Messages messages,
            List<ValidationError> errors) {
        List<Row> result = new ArrayList<>();
        if (importData == null) {
            return result;
        }
        Locale numberLocale = Locale.forLanguageTag(isEmpty(rawData.get("numberFormat"))
            ? messages.lang().locale().getLanguage() : rawData.get("numberFormat"));
        for (int i = 0; i < importData.length; i++) {
            List<String> rowErrors = new ArrayList<>();
            RowValues values = new RowValues(rawData, importData[i], numberLocale, messages, rowErrors);
            PaymentHandler<?> handler = null;
            try {
                handler = switch (getFormat()) {
                    case DTAZV -> buildDtazvPayment(values, user);
                    case MT101 -> buildMt101Payment(values, user);
                    default -> buildSepaPayment(values, user);
                };
            } catch (PaymentException | RuntimeException e) {
                // e.g. an account whose bank code is no number for a DTAZV payment
                rowErrors.add(Utils.getLocalizedMessage(e, messages));
            }
            if (rowErrors.isEmpty() && (handler != null)) {
                result.add(new Row(handler, values.text(Id.TEMPLATE_NAME)));
            } else {
                for (String error : rowErrors) {
                    errors.add(new ValidationError("csv", messages.at("payment.csv.error.row", i + 1, error)));
                }
            }
        }
        return result;
    }

    /** The values of one row, read through the column assignment; errors name the field. */
    private static final class RowValues {
        private final Map<String, String> rawData;
        private final String[] row;
        private final Locale numberLocale;
        private final Messages messages;
        private final List<String> errors;

        RowValues(Map<String, String> rawData, String[] row, Locale numberLocale, Messages messages, List<String> errors) {
            this.rawData = rawData;
            this.row = row;
            this.numberLocale = numberLocale;
            this.messages = messages;
            this.errors = errors;
        }

        /** The trimmed value of the assigned column, or else the fixed value; "" for none. */
        String text(String fieldId) {
            String column = rawData.get(fieldId);
            if ((column != null) && !column.trim().isEmpty()) {
                try {
                    int index = Integer.parseInt(column.trim());
                    return ((index >= 0) && (index < row.length) && (row[index] != null)) ? row[index].trim() : "";
                } catch (NumberFormatException e) {
                    return "";
                }
            }
            String fixed = rawData.get(fieldId + "_fix");
            return (fixed == null) ? "" : fixed.trim();
        }

        /** The value, or an error if it is empty. */
        String required(String fieldId) {
            String value = text(fieldId);
            if (value.isEmpty()) {
                error(fieldId, messages.at("error.required"));
            }
            return value;
        }

        void error(String fieldId, String message) {
            errors.add(fieldId + ": " + message);
        }

        /** A positive amount in the number format of the file; null with an error otherwise. */
        BigDecimal amount() {
            String value = required(Id.AMOUNT).replaceAll("[\\s\u00A0]", "").replaceAll("[^0-9,.\\-+']", "");
            if (value.isEmpty()) {
                return null;
            }
            // A single separator not followed by three digits groups no thousands: it is the decimal
            // separator in every number format (as in numeric Excel cells, read as "1875.4").
            if (value.matches("[-+]?\\d*[.,](\\d{1,2}|\\d{4,})")) {
                value = value.replaceAll("[.,]", String.valueOf(DecimalFormatSymbols.getInstance(numberLocale).getDecimalSeparator()));
            }
            NumberFormat format = NumberFormat.getNumberInstance(numberLocale);
            if (format instanceof DecimalFormat decimalFormat) {
                decimalFormat.setParseBigDecimal(true);
            }
            ParsePosition position = new ParsePosition(0);
            Number number = format.parse(value, position);
            if ((number == null) || (position.getIndex() != value.length())) {
                error(Id.AMOUNT, messages.at("error.invalid"));
                return null;
            }
            BigDecimal amount = (number instanceof BigDecimal decimal) ? decimal : new BigDecimal(number.toString());
            if (amount.signum() <= 0) {
                error(Id.AMOUNT, messages.at("error.invalid"));
                return null;
            }
            return amount;
        }

        /** The currency; EUR when none is given, null with an error for an invalid one. */
        Currency currency() {
            String value = text(Id.CURRENCY);
            if (value.isEmpty()) {
                return SEPAPaymentData.EUR;
            }
            try {
                return Currency.getInstance(value);
            } catch (IllegalArgumentException e) {
                error(Id.CURRENCY, messages.at("error.invalid"));
                return null;
            }
        }

        /** A date of the file; the default when none is given, null with an error for an invalid one. */
        Date date(String fieldId, Date defaultDate) {
            String value = text(fieldId);
            if (value.isEmpty()) {
                return defaultDate;
            }
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(value, position);
                if ((date != null) && (position.getIndex() == value.length())) {
                    return date;
                }
            }
            error(fieldId, messages.at("error.invalid"));
            return null;
        }
    }

    /** The account of the row: an IBAN or account number of an account the user may use for the payment type at the bank. */
    private Account findOriginatorAccount(RowValues values, User user) {
        String accountNumber = compact(values.required(Id.ORIGINATOR_ACCOUNT));
        if (accountNumber == null) {
            return null;
        }
        if (accounts == null) {
            accounts = new ArrayList<>();
            for (Account account : PaymentUtils.getAccounts(user.getName(), pmtType, null, null, false)) {
                if ((account.getBank() != null) && account.getBank().equals(bank)) {
                    accounts.add(account);
                }
            }
        }
        for (Account account : accounts) {
            if (accountNumber.equalsIgnoreCase(compact(account.getIban()))
                || accountNumber.equals(account.getGermanAccountNumber())
                || accountNumber.equals(account.getNationalAccountNumber())) {
                return account;
            }
        }
        values.error(Id.ORIGINATOR_ACCOUNT, values.messages.at("accounts.nopermission"));
        return null;
    }

    /** The originator name of the row, or else that of the account's originator, or else the account holder. */
    private static String originatorName(RowValues values, Account account, PaymentOriginator originator) {
        String name = values.text(Id.ORIGINATOR_NAME);
        if (!name.isEmpty()) {
            return name;
        }
        if ((originator != null) && (originator.getName() != null)) {
            return originator.getName();
        }
        if ((account != null) && !isEmpty(account.getAccountHolder())) {
            return account.getAccountHolder();
        }
        return (account != null) ? account.getAccountHolderHTD() : null;
    }

    /** The execution date of a payment: the row's, else the first execution of a schedule, else today. */
    private Date defaultExecutionDate() {
        if ((paymentContext == PaymentContextType.PERIODIC_PAYMENT) && (firstExecution != null)) {
            return firstExecution;
        }
        return DateUtils.getCurrentDateWithoutTimeStamp();
    }

    private PaymentHandler<?> buildSepaPayment(RowValues values, User user) throws PaymentException {
        boolean debit = SepaApi.isDebitPmtType(pmtType);
        boolean foreign = SepaApi.isForeignPayment(pmtType) || (pmtType == PmtType.RELAY_TRANSFER);
        SEPAPaymentData data = new SEPAPaymentData();
        Account account = findOriginatorAccount(values, user);
        String originator = originatorName(values, account, (account != null) ? account.getSepaOriginator() : null);
        if (isEmpty(originator) || (originator.length() > MAX_SEPA_NAME_LENGTH)
            || !RegularExpressions.SEPA_GUI.matches(originator)) {
            values.error(Id.ORIGINATOR_NAME, values.messages.at(isEmpty(originator) ? "error.required" : "error.invalid"));
        }
        data.setOriginator(originator);
        data.setInitiatingParty(originator);
        if (account != null) {
            data.setOriginatorIban(compact(account.getIban()));
            data.setOriginatorBic(account.getBic());
            if ((account.getIban() == null) || account.getIban().isEmpty()) {
                values.error(Id.ORIGINATOR_ACCOUNT, values.messages.at("error.invalid"));
            }
        }

        String recipient = values.required(Id.RECIPIENT_NAME);
        if ((recipient.length() > MAX_SEPA_NAME_LENGTH) || !RegularExpressions.SEPA_GUI.matches(recipient)) {
            values.error(Id.RECIPIENT_NAME, values.messages.at("error.invalid"));
        }
        data.setRecipient(recipient);
        String iban = upper(compact(values.required(Id.RECIPIENT_ACCOUNT)));
        if ((iban != null) && !foreign && !IbanUtil.checkIban(iban)) {
            values.error(Id.RECIPIENT_ACCOUNT, values.messages.at("error.invalid"));
        }
        data.setRecipientIban(iban);
        String bic = upper(compact(values.text(Id.RECIPIENT_BANK_CODE)));
        if ((bic != null) && !RegularExpressions.BIC.matches(bic)) {
            values.error(Id.RECIPIENT_BANK_CODE, values.messages.at("error.invalid"));
        }
        if ((bic == null) && foreign) {
            values.error(Id.RECIPIENT_BANK_CODE, values.messages.at("error.required"));
        }
        data.setRecipientBic(bic);

        Currency currency = values.currency();
        BigDecimal amount = values.amount();
        if (!foreign && (currency != null) && !"EUR".equals(currency.getCurrencyCode())) {
            values.error(Id.CURRENCY, values.messages.at("error.invalid"));
        }
        data.setCurrency(currency);
        if ((amount != null) && (currency != null)) {
            data.setAmount(amount.setScale(currency.getDefaultFractionDigits(), RoundingMode.DOWN));
        }

        String purpose = values.text(Id.PURPOSE);
        if (purpose.length() > MAX_SEPA_PURPOSE_LENGTH) {
            values.error(Id.PURPOSE, values.messages.at("payment.error.length", MAX_SEPA_PURPOSE_LENGTH));
        }
        data.setPurpose(purpose.isEmpty() ? null : purpose);
        String reference = values.text(Id.REFERENCE);
        if (reference.length() > MAX_SEPA_REFERENCE_LENGTH) {
            values.error(Id.REFERENCE, values.messages.at("error.invalid"));
        }
        data.setEndToEndId(reference.isEmpty() ? null : reference);
        data.setExecutionDate(values.date(Id.EXECUTION_DATE, defaultExecutionDate()));
        data.setPaymentCategory(emptyToNull(upper(values.text(Id.PAYMENT_CATEGORY))));
        data.setPurposeCode(emptyToNull(upper(values.text(Id.PURPOSE_CODE))));

        if (debit) {
            data.setDebitType(SepaPaymentForm.getDebitType(pmtType));
            String mandateId = values.required(Id.MANDATE_REFERENCE);
            if (!mandateId.isEmpty() && !RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1.matches(mandateId)) {
                values.error(Id.MANDATE_REFERENCE, values.messages.at("error.invalid"));
            }
            data.setMandateId(mandateId);
            Date signDate = values.date(Id.MANDATE_SIGN_DATE, null);
            if ((signDate == null) && values.text(Id.MANDATE_SIGN_DATE).isEmpty()) {
                values.error(Id.MANDATE_SIGN_DATE, values.messages.at("error.required"));
            }
            data.setMandateSignDate(signDate);
            String creditorId = values.required(Id.CREDITOR_ID);
            data.setCreditorId(creditorId);
            String sequenceType = upper(values.text(Id.SEQUENCE_TYPE));
            data.setSequenceType(isEmpty(sequenceType) ? "RCUR" : sequenceType);
        }
        if (foreign) {
            String country = upper(values.text(Id.RECIPIENT_COUNTRY));
            if (!isEmpty(country)) {
                AddressData address = new AddressData();
                address.setCountry(country);
                data.setRecipientAddressData(address);
            }
            String feeType = upper(values.text(Id.FEE_TYPE));
            if (isEmpty(feeType)) {
                feeType = SEPAFeeType.SHAR.name();
            } else if (!Arrays.asList(SEPAFeeType.SHAR.name(), SEPAFeeType.DEBT.name(), SEPAFeeType.CRED.name()).contains(feeType)) {
                values.error(Id.FEE_TYPE, values.messages.at("error.invalid"));
            }
            data.setChargeBearer(feeType);
            data.setDisplayAsSingleBooking(true);
            if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
                data.setServiceLevel(GeneralSEPAExtractor.NURG);
            }
        } else if (SepaApi.isUrgent(pmtType)) {
            data.setServiceLevel(GeneralSEPAExtractor.URGP);
            data.setChargeBearer(SEPAFeeType.SHAR.name());
        }
        if (SepaApi.isInstantCreditPaymentType(pmtType)) {
            data.setLocalInstrument(SEPALocalInstrument.INST.name());
        }
        if (SepaApi.isSalaryPaymentType(pmtType)) {
            data.setPaymentCategory("SALA");
        }
        return PaymentHandler.getHandler(data, pmtType);
    }

    private PaymentHandler<?> buildDtazvPayment(RowValues values, User user) throws PaymentException {
        DTAZVPayment payment = new DTAZVPayment();
        DTAZVTransaction transaction = new DTAZVTransaction();
        payment.getTransactions().add(transaction);
        payment.setCreationDate(new Date());
        Account account = findOriginatorAccount(values, user);
        String originator = DtazvPaymentForm.convertToDtazvStringFormat(
            originatorName(values, account, (account != null) ? account.getDtazvOriginator() : null),
            DtazvPaymentForm.MAX_LINE_LENGTH);
        if (isEmpty(originator)) {
            values.error(Id.ORIGINATOR_NAME, values.messages.at("error.required"));
        }
        payment.setOriginator(originator);

        transaction.setRecipient(DtazvPaymentForm.convertToDtazvStringFormat(values.required(Id.RECIPIENT_NAME),
            DtazvPaymentForm.MAX_LINE_LENGTH));
        transaction.setRecipient3(DtazvPaymentForm.convertToDtazvStringFormat(values.text(Id.RECIPIENT_STREET),
            DtazvPaymentForm.MAX_LINE_LENGTH));
        transaction.setRecipient4(DtazvPaymentForm.convertToDtazvStringFormat(values.text(Id.RECIPIENT_TOWN),
            DtazvPaymentForm.MAX_LINE_LENGTH));
        transaction.setRecipientCountry(upper(values.required(Id.RECIPIENT_COUNTRY)));
        String recipientAccount = upper(compact(values.required(Id.RECIPIENT_ACCOUNT)));
        transaction.setIban((recipientAccount == null) ? null : "/" + recipientAccount);
        String bic = upper(compact(values.required(Id.RECIPIENT_BANK_CODE)));
        if ((bic != null) && !RegularExpressions.BIC.matches(bic)) {
            values.error(Id.RECIPIENT_BANK_CODE, values.messages.at("error.invalid"));
        }
        transaction.setBic(bic);

        Currency currency = values.currency();
        BigDecimal amount = values.amount();
        transaction.setCurrency((currency != null) ? currency.getCurrencyCode() : null);
        if ((amount != null) && (currency != null)) {
            transaction.setAmount(amount.setScale(currency.getDefaultFractionDigits(), RoundingMode.DOWN));
        }
        String[] purpose = PaymentUtils.createDtazvPurposeLines(values.text(Id.PURPOSE));
        transaction.setPurpose(purpose[0]);
        transaction.setPurpose2(purpose[1]);
        transaction.setPurpose3(purpose[2]);
        transaction.setPurpose4(purpose[3]);
        transaction.setReference(DtazvPaymentForm.convertToDtazvStringFormat(values.text(Id.REFERENCE), 27));
        Date executionDate = values.date(Id.EXECUTION_DATE, defaultExecutionDate());
        payment.setExecutionDate(executionDate);
        transaction.setExecutionDate(executionDate);
        String feeType = values.text(Id.FEE_TYPE);
        DtazvFeeType fee = feeType.isEmpty() ? DtazvFeeType.TYPE_01 : DtazvFeeType.getByKey(feeType);
        if (fee == null) {
            values.error(Id.FEE_TYPE, values.messages.at("error.invalid"));
        } else {
            transaction.setFeeType(Byte.parseByte(fee.getKey()));
        }

        PaymentHandler<?> handler = PaymentHandler.getHandler(payment, DtazvApi.getPmtType());
        if ((account != null) && !handler.setOriginatorAccount(account)) {
            values.error(Id.ORIGINATOR_ACCOUNT, values.messages.at("dtazvpayment.error.nogermanaccount"));
        } else if (account != null) {
            transaction.setFeeBlz(transaction.getBlz());
            transaction.setFeeAccount(transaction.getAccount());
            transaction.setFeeCurrency(transaction.getAccountCurrency());
        }
        return handler;
    }

    private PaymentHandler<?> buildMt101Payment(RowValues values, User user) throws PaymentException {
        MT101PaymentData payment = new MT101PaymentData();
        Account account = findOriginatorAccount(values, user);
        String originator = Mt101PaymentForm.convertToMt101StringFormat(
            originatorName(values, account, (account != null) ? account.getMt101Originator() : null),
            Mt101PaymentForm.MAX_LINE_LENGTH);
        if (isEmpty(originator)) {
            values.error(Id.ORIGINATOR_NAME, values.messages.at("error.required"));
        }
        payment.setOriginatorName(originator);
        payment.setRecipientName(Mt101PaymentForm.convertToMt101StringFormat(values.required(Id.RECIPIENT_NAME),
            Mt101PaymentForm.MAX_LINE_LENGTH));
        payment.setRecipientStreet(emptyToNull(Mt101PaymentForm.convertToMt101StringFormat(values.text(Id.RECIPIENT_STREET),
            Mt101PaymentForm.MAX_LINE_LENGTH)));
        payment.setRecipientTown(emptyToNull(Mt101PaymentForm.convertToMt101StringFormat(values.text(Id.RECIPIENT_TOWN),
            Mt101PaymentForm.MAX_LINE_LENGTH)));
        String recipientAccount = upper(compact(values.required(Id.RECIPIENT_ACCOUNT)));
        if ((recipientAccount != null) && RegularExpressions.IBAN.matches(recipientAccount) && !IbanUtil.checkIban(recipientAccount)) {
            values.error(Id.RECIPIENT_ACCOUNT, values.messages.at("error.invalid"));
        }
        payment.setRecipientAccount(recipientAccount);
        String bic = upper(compact(values.required(Id.RECIPIENT_BANK_CODE)));
        if ((bic != null) && !RegularExpressions.BIC.matches(bic)) {
            values.error(Id.RECIPIENT_BANK_CODE, values.messages.at("error.invalid"));
        }
        payment.setRecipientBankCode(bic);

        Currency currency = values.currency();
        BigDecimal amount = values.amount();
        payment.setCurrency(currency);
        if ((amount != null) && (currency != null)) {
            payment.setAmount(amount.setScale(currency.getDefaultFractionDigits(), RoundingMode.DOWN));
        }
        String[] purpose = PaymentUtils.createMt101PurposeLines(values.text(Id.PURPOSE));
        payment.setPurpose(emptyToNull(purpose[0]));
        payment.setPurpose2(emptyToNull(purpose[1]));
        payment.setPurpose3(emptyToNull(purpose[2]));
        payment.setPurpose4(emptyToNull(purpose[3]));
        payment.setTransactionReference(emptyToNull(Mt101PaymentForm.convertToMt101StringFormat(values.text(Id.REFERENCE), 16)));
        payment.setExecutionDate(values.date(Id.EXECUTION_DATE, defaultExecutionDate()));
        String feeType = upper(values.text(Id.FEE_TYPE));
        if (isEmpty(feeType)) {
            feeType = MT101FeeType.SHA.name();
        } else if (MT101FeeType.getByKey(feeType) == null) {
            values.error(Id.FEE_TYPE, values.messages.at("error.invalid"));
        }
        payment.setFeeType(feeType);

        PaymentHandler<?> handler = PaymentHandler.getHandler(payment, PmtType.MT101_TRANSFER);
        if ((account != null) && !handler.setOriginatorAccount(account)) {
            values.error(Id.ORIGINATOR_ACCOUNT, values.messages.at("error.invalid"));
        }
        return handler;
    }

    //
    // Kept column assignment
    //

    private DatabasePreferenceConstant assignmentKey() {
        String id = "paymentCsvImport." + ((pmtType == null) ? "NONE" : pmtType.name())
            + ((converterFormatId != null) ? "." + converterFormatId : "");
        return new DatabasePreferenceConstant(id, DatabasePreferenceConstant.DataType.STRING, null,
            DatabasePreferenceConstant.Scope.USER);
    }

    /** The assignment kept from the last import; empty if there is none. */
    private Properties loadAssignment(User user) {
        Properties properties = new Properties();
        String stored = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getString(assignmentKey());
        if ((stored != null) && !stored.isEmpty()) {
            try {
                properties.load(new StringReader(stored));
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to read the kept CSV column assignment!", e);
            }
        }
        return properties;
    }

    /** Keeps the assignment (columns, fixed values and settings) of the payment fields. */
    private void storeAssignment(User user, Map<String, String> rawData) {
        Properties properties = new Properties();
        for (CsvImport.Field field : getFields()) {
            String column = rawData.get(field.getFieldId());
            String fixed = rawData.get(field.getFieldId() + "_fix");
            if (!isEmpty(column)) {
                properties.setProperty(field.getFieldId(), column.trim());
            } else if (!isEmpty(fixed) && !Id.TEMPLATE_NAME.equals(field.getFieldId())) {
                properties.setProperty(field.getFieldId() + "_fix", fixed.trim());
            }
        }
        for (String setting : SETTINGS) {
            if (rawData.get(setting) != null) {
                properties.setProperty(setting, rawData.get(setting));
            }
        }
        properties.setProperty("hasHeadline", String.valueOf(hasHeadline));
        StringWriter out = new StringWriter();
        try {
            properties.store(out, null);
            new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).setValue(assignmentKey(), out.toString());
        } catch (IOException | RuntimeException e) {
            BLLoggerPlay.warning("Failed to keep the CSV column assignment!", e);
        }
    }

    //
    // Helpers
    //

    private Format getFormat() {
        if (DtazvApi.isDtazvPmtType(pmtType)) {
            return Format.DTAZV;
        } else if (MT101Api.isMt101PmtType(pmtType)) {
            return Format.MT101;
        }
        return Format.SEPA;
    }

    /** A field is assigned a column or a fixed value. */
    private static boolean isAssigned(Map<String, String> rawData, String fieldId) {
        return !isEmpty(rawData.get(fieldId)) || !isEmpty(rawData.get(fieldId + "_fix"));
    }

    /** An assigned column must be a number below the width of the rows; none is fine. */
    private static boolean columnIsValid(String column, String[][] importData) {
        if (isEmpty(column)) {
            return true;
        }
        try {
            int index = Integer.parseInt(column.trim());
            int width = 0;
            for (String[] row : (importData == null) ? new String[0][] : importData) {
                width = Math.max(width, (row == null) ? 0 : row.length);
            }
            return (index >= 0) && ((importData == null) || (importData.length == 0) || (index < width));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A date as the date picker of the language shows it; null for none. */
    private static Date parsePickerDate(String text, Locale locale) throws ParseException {
        if (isEmpty(text)) {
            return null;
        }
        return Utils.getJavaDatePickerFormat(locale).parse(text.trim());
    }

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

    private static String emptyToNull(String text) {
        return isEmpty(text) ? null : text;
    }

    private static boolean isEmpty(String text) {
        return (text == null) || text.trim().isEmpty();
    }
}
