package models;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.sepa.SepaOriginatorData;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.ConverterFormat;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.dta.api.DtazvOriginatorData;
import de.businesslogics.banking.mt101.api.MT101OriginatorData;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.banking.payments.core.PreferenceConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import models.payments.PaymentContextType;
import models.payments.PaymentConversionHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.data.Form;
import play.i18n.Messages;

/**
 * Form of the payment import: a payment file (SEPA, DTAZV, MT101) or a CSV/Excel file is read and
 * its payments are stored as open payments, periodic payments or payment templates, depending on
 * the payment context. The same form takes the orders selected in the DES overview (then without
 * a file; the controller passes each order's file, type and bank).
 * <p>
 * A CSV file is only read here ({@link #prepareForCsv(File, User)}); its columns are assigned and
 * its payments stored by {@link PaymentCsvImportForm}.
 * </p>
 */
public class PaymentImportForm {

    /** Value of {@link #fileFormat} for CSV and Excel files. */
    public static final String CSV_FILE = "CSV_FILE";

    /** Value of {@link #fileFormat} for payment files in the format of the payment type. */
    public static final String PAYMENT_FILE = "PAYMENT_FILE";

    /** Templates names take at most 80 characters. */
    private static final int MAX_TEMPLATE_NAME_LENGTH = 80;

    /** Name of the {@link PaymentContextType} the payments are stored in. */
    public String paymentContextTypeName;

    /** {@link #CSV_FILE} or {@link #PAYMENT_FILE}. */
    public String fileFormat;

    /** Name of the {@link PmtType} of the payments; "-1" when the orders tell their own. */
    public String pmtTypeName;

    /** The bank the payments are stored for; -1 when the orders tell their own. */
    public Integer bankId;

    /** Target folder: -1 none chosen (the folder of the payment, if any), -2 no folder. */
    public Integer folderId;

    /** Store the recipients of the imported payments. */
    public boolean saveRecipient;

    /** Store the originators of the imported payments. */
    public boolean saveOriginator;

    /** IDs of the orders selected in the DES overview, comma-separated. */
    public String orderIds;

    /** Name of the imported templates; further templates get a number appended. */
    public String templateName;

    /** Schedule of imported periodic payments. */
    public Date firstExecution;
    public Date nextExecution;
    public Date lastExecution;
    public String executionInterval;

    /** Character set of a CSV file. */
    public String encoding;

    /** The stored converter format of a CSV import, if one was chosen. */
    public Integer converterFormatId;

    private PaymentConversionHandler paymentConversionHandler;

    /** Payments read by importPaymentFile and not yet stored, with their bank and type. */
    private final List<PendingPayment> pendingPayments = new ArrayList<>();

    private int savedPayments;
    private int ignoredPayments;

    private record PendingPayment(PaymentHandler<?> handler, BankSettings bank, PmtType pmtType) {
    }

    public PaymentImportForm() {
        // nothing
    }

    /** The payment type named by {@link #pmtTypeName}, or null for none or an unknown name. */
    public PmtType getPmtType() {
        if ((pmtTypeName == null) || pmtTypeName.isEmpty()) {
            return null;
        }
        try {
            return PmtType.valueOf(pmtTypeName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The payment context named by {@link #paymentContextTypeName}; open payments by default. */
    public PaymentContextType getPaymentContextType() {
        try {
            return PaymentContextType.valueOf(paymentContextTypeName);
        } catch (IllegalArgumentException | NullPointerException e) {
            return PaymentContextType.OPEN_PAYMENT;
        }
    }

    /** The chosen converter format, or null. */
    public ConverterFormat getConverterFormat() {
        if ((converterFormatId == null) || (converterFormatId <= 0)) {
            return null;
        }
        return DB.find(ConverterFormat.class, converterFormatId);
    }

    /** The reading of the CSV file, set by {@link #prepareForCsv(File, User)}. */
    public PaymentConversionHandler getPaymentConversionHandler() {
        return paymentConversionHandler;
    }

    /**
     * The check of the payments against one order. Imported payments are stored one by one, so no
     * order limit applies and this is always null.
     */
    public PaymentConversionHandler getPaymentConversionHandler2() {
        return null;
    }

    /**
     * Checks the parameters of a file import.
     *
     * @param csvFile The uploaded CSV file; only checked for CSV imports.
     * @return The form, with an error for each invalid parameter.
     */
    public Form<PaymentImportForm> validate(Form<PaymentImportForm> form, Messages messages, File csvFile, User user) {
        PaymentContextType paymentContext;
        try {
            paymentContext = PaymentContextType.valueOf(paymentContextTypeName);
        } catch (IllegalArgumentException | NullPointerException e) {
            return form.withError("paymentContextTypeName", messages.at("error.invalid"));
        }

        PmtType pmtType = getPmtType();
        if (pmtType == null) {
            form = form.withError("pmtTypeName", messages.at("error.required"));
        } else if (!PaymentUtils.canUserCreatePayments(user.getName(), pmtType)) {
            form = form.withError("pmtTypeName", messages.at("payment.error.nopermission.pmttype", pmtType.name()));
        }

        BankSettings bank = (bankId != null) ? BankSettings.getById(bankId) : null;
        BankUser bankUser = (bank != null) ? BankUser.findBankUser(bank, user) : null;
        if (bankUser == null) {
            form = form.withError("bankId", messages.at("error.required"));
        } else if (bankUser.isDeactivated()) {
            form = form.withError("bankId", messages.at("openpayments.error.deactivated"));
        }

        if ((folderId != null) && (folderId >= 0) && (PaymentFolder.findById(folderId, user) == null)) {
            form = form.withError("folderId", messages.at("error.invalid"));
        }

        if (CSV_FILE.equals(fileFormat)) {
            if ((csvFile == null) || !csvFile.isFile() || (csvFile.length() == 0)) {
                form = form.withError("import_payment_file", messages.at("error.required"));
            }
            if ((encoding != null) && !encoding.isEmpty()) {
                try {
                    Charset.forName(encoding);
                } catch (IllegalArgumentException e) {
                    form = form.withError("encoding", messages.at("error.invalid"));
                }
            }
        }

        if (paymentContext == PaymentContextType.PAYMENT_TEMPLATE) {
            if ((templateName == null) || templateName.trim().isEmpty()) {
                form = form.withError("templateName", messages.at("error.required"));
            } else if (templateName.trim().length() > MAX_TEMPLATE_NAME_LENGTH) {
                form = form.withError("templateName", messages.at("error.invalid"));
            }
        } else if (paymentContext == PaymentContextType.PERIODIC_PAYMENT) {
            if (firstExecution == null) {
                form = form.withError("firstExecution", messages.at("error.required"));
            }
            if (getExecutionInterval() == null) {
                form = form.withError("executionInterval", messages.at("error.required"));
            }
            if ((firstExecution != null) && (lastExecution != null) && lastExecution.before(firstExecution)) {
                form = form.withError("lastExecution", messages.at("error.invalid"));
            }
            if ((firstExecution != null) && (nextExecution != null) && nextExecution.before(firstExecution)) {
                form = form.withError("nextExecution", messages.at("error.invalid"));
            }
        }
        return form;
    }

    /**
     * Reads the uploaded CSV or Excel file, so its rows can be assigned to payment fields.
     *
     * @throws IOException If the file cannot be read.
     */
    public void prepareForCsv(File csvFile, User user) throws IOException {
        paymentConversionHandler = PaymentConversionHandler.readFile(csvFile, encoding);
        BLLoggerPlay.debug("User " + user.getName() + " imports a CSV file of " + paymentConversionHandler.getContent().length
                + " rows.");
    }

    /**
     * Reads the payments of a payment file. They are kept until {@link #savePayment(User)}.
     * Salary payments the user must not import, and payments from accounts the user may not use,
     * are left out and counted as ignored.
     *
     * @param errorMessages Takes a message for each payment left out.
     * @throws PaymentException If the file cannot be read in the format of the payment type.
     */
    public void importPaymentFile(Messages messages, File file, User user, PmtType pmtType, Integer bankId,
            Set<String> errorMessages) throws PaymentException, IOException {
        BankSettings bank = (bankId != null) ? BankSettings.getById(bankId) : null;
        if ((bank == null) || (BankUser.findBankUser(bank, user) == null)) {
            throw new PaymentException("No bank of the user with ID " + bankId + "!");
        }
        if (pmtType == null) {
            throw new PaymentException("No payment type given!");
        }
        List<PaymentHandler<?>> handlers;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            handlers = PaymentHandler.getHandlers(in, pmtType, bank.getCountryCode());
        }
        boolean importSalaries = Util.importSalaries(user);
        for (PaymentHandler<?> handler : handlers) {
            if (handler.isSalaryPayment() && !importSalaries) {
                ignoredPayments++;
                errorMessages.add(messages.at("payment.import.nosalarypermission"));
                continue;
            }
            Account account = handler.getOriginatorAccount(bank);
            if ((account != null) && !Account.isAccountAllowed(account, user, true)) {
                ignoredPayments++;
                errorMessages.add(messages.at("payment.import.accountnotallowed", handler.getOriginatorAccount()));
                continue;
            }
            pendingPayments.add(new PendingPayment(handler, bank, pmtType));
        }
    }

    /**
     * Stores the payments read since the last call in the payment context, with their recipients
     * and originators if asked for.
     *
     * @return The number of payments this form has stored so far.
     * @throws PaymentException If a payment cannot be written.
     */
    public int savePayment(User user) throws PaymentException {
        PaymentContextType paymentContext = getPaymentContextType();
        PaymentFolder folder = (folderId != null) ? controllers.Payments.getFolder(user, folderId) : null;
        PaymentHandler.USED_TEMPLATE_NAMES.clear();
        try {
            for (PendingPayment pending : pendingPayments) {
                storePayment(pending.handler(), pending.bank(), pending.pmtType(), paymentContext, folder, user,
                        templateName, firstExecution, nextExecution, lastExecution, getExecutionInterval());
                storeRecipientAndOriginator(pending.handler(), pending.pmtType(), pending.bank(), user, saveRecipient,
                        saveOriginator);
                savedPayments++;
            }
        } finally {
            pendingPayments.clear();
            PaymentHandler.USED_TEMPLATE_NAMES.clear();
        }
        return savedPayments;
    }

    /** The number of payments this form has left out so far. */
    public int getIgnoredPayments() {
        return ignoredPayments;
    }

    /** The interval named by {@link #executionInterval}, or null. */
    public PeriodicPayment.ExecutionInterval getExecutionInterval() {
        return getExecutionInterval(executionInterval);
    }

    static PeriodicPayment.ExecutionInterval getExecutionInterval(String name) {
        if (name != null) {
            for (PeriodicPayment.ExecutionInterval interval : PeriodicPayment.ExecutionInterval.values()) {
                if (interval.name().equals(name)) {
                    return interval;
                }
            }
        }
        return null;
    }

    /**
     * Stores one payment as open payment, periodic payment or payment template.
     *
     * @param folder The target folder; null keeps no folder.
     * @param templateName Name of a template (numbered if taken); the recipient's name when empty.
     * @param nextExecution Next execution of a periodic payment; the first execution when null.
     */
    static void storePayment(PaymentHandler<?> handler, BankSettings bank, PmtType pmtType, PaymentContextType paymentContext,
            PaymentFolder folder, User user, String templateName, Date firstExecution, Date nextExecution,
            Date lastExecution, PeriodicPayment.ExecutionInterval executionInterval) throws PaymentException {
        if (paymentContext == PaymentContextType.PERIODIC_PAYMENT) {
            PeriodicPayment periodicPayment = handler.createPeriodicPayment(bank, pmtType, folder, false);
            periodicPayment.setFirstExecutionDate(sqlDate(firstExecution));
            periodicPayment.setNextExecutionDate(sqlDate((nextExecution != null) ? nextExecution : firstExecution));
            periodicPayment.setLastExecutionDate(sqlDate(lastExecution));
            periodicPayment.setExecutionInterval(executionInterval);
            periodicPayment.save(user, false);
            Logger.logPeriodicPaymentCreated(user, periodicPayment);
        } else if (paymentContext == PaymentContextType.PAYMENT_TEMPLATE) {
            // Without a name the template is named after its recipient.
            String name = ((templateName == null) || templateName.isBlank()) ? handler.getRecipient() : templateName.trim();
            PaymentTemplate template = handler.createPaymentTemplate(bank, pmtType, name, folder);
            template.save();
            Logger.logPaymentTemplateCreated(user, template);
        } else {
            OpenPayment openPayment = handler.createOpenPayment(bank, pmtType, folder, false);
            openPayment.save(user, false);
            Logger.logOpenPaymentCreated(user, openPayment);
        }
    }

    /**
     * Stores the recipient and the originator of a payment, each only if asked for, allowed by
     * the user's preferences and not stored yet. A failure is logged; the payment stays stored.
     */
    static void storeRecipientAndOriginator(PaymentHandler<?> handler, PmtType pmtType, BankSettings bank, User user,
            boolean saveRecipient, boolean saveOriginator) {
        Tenant tenant = bank.getTenant();
        if (saveRecipient && PreferenceUtil.allowUnrestrictedRecipientRecording(user)) {
            try {
                RecipientData recipient = handler.buildRecipient(false, null, pmtType.getRecipientPaymentType(), tenant,
                        user.getTenants(), false);
                if (recipient != null) {
                    recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
                }
            } catch (PaymentException | IOException | RuntimeException e) {
                BLLoggerPlay.warning("Failed to store the recipient of an imported payment!", e);
            }
        }
        if (saveOriginator && new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                .getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)) {
            try {
                Object originator = handler.buildOriginator(tenant);
                // Only originators not stored yet are saved, stored ones keep their data.
                if ((originator instanceof SepaOriginatorData sepaOriginator) && (sepaOriginator.getId() == null)) {
                    sepaOriginator.save();
                } else if ((originator instanceof DtazvOriginatorData dtazvOriginator)
                        && (dtazvOriginator.getPaymentOriginator().getId() == null)) {
                    dtazvOriginator.save();
                } else if ((originator instanceof MT101OriginatorData mt101Originator)
                        && (mt101Originator.getPaymentOriginator().getId() == null)) {
                    mt101Originator.save();
                }
            } catch (PaymentException | IOException | RuntimeException e) {
                BLLoggerPlay.warning("Failed to store the originator of an imported payment!", e);
            }
        }
    }

    private static java.sql.Date sqlDate(Date date) {
        return (date == null) ? null : new java.sql.Date(date.getTime());
    }
}
