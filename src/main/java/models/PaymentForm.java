package models;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.routes;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.FormSettings;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.Logger.PaymentField;
import de.businesslogics.banking.api.PermissionsLoader;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.util.Currency;

import io.ebean.DB;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Json;

/**
 * Base of the payment forms. The public fields are bound by Play forms and hold what all payment
 * types share: originator account and name, recipient, amount, execution date, purpose, the
 * folder and the schedule or name of periodic payments and templates. A form belongs to a stored
 * payment (open, periodic, template, signed) or order (sent, open or signed DES order), or it is
 * new; the context type tells which.
 * <p>
 * Saving runs in three steps: createNewVO (new payments) or updateVO (stored ones), then
 * validateInputData, which checks the common fields and calls internalValidate of the subclass,
 * then store, which builds the payment data through loadPaymentHandler and writes the payment.
 * </p>
 */
public abstract class PaymentForm {

    /**
     * targetFolder value that keeps the folder of a stored payment (see PaymentUtils.getFolders).
     */
    private static final int KEEP_FOLDER = -3;

    /**
     * targetFolder value for "no folder".
     */
    private static final int NO_FOLDER = -2;

    /**
     * Longest name of a payment template, as the name input allows.
     */
    private static final int MAX_TEMPLATE_NAME_LENGTH = 80;

    // Originator
    public Integer originatorAccountId;
    public String originatorAccount;
    public String originatorBankCode;
    public String originatorName;

    // Recipient
    public String recipientName;
    /** Empty where the page shows no account (cheques). */
    public String recipientAccount = "";
    public String recipientBankCode;
    /** The stored recipient the payment was filled from, if any. */
    public Integer recipientId;
    /** Save the recipient with the payment. */
    public boolean rememberRecipient;
    /** Save the recipient as a new one instead of updating the stored one. */
    public boolean createNewRecipient;

    // Payment
    public BigDecimal amount;
    /** EUR where the page shows no currency (the SEPA transfer page). */
    public String currency = "EUR";
    public Date executionDate;
    public String purpose;
    public String reference;
    public boolean isUrgent;
    public PmtType pmtType;

    // Storage
    /** A folder id, NO_FOLDER or KEEP_FOLDER. */
    public Integer targetFolder;
    public String templateName;
    /** Where to go back to, for payments made from bookings. */
    public String referer;

    // Schedule of periodic payments
    public Date firstExecution;
    public Date previousExecution;
    public Date nextExecution;
    public Date lastExecution;
    /** Name of a PeriodicPayment.ExecutionInterval constant. */
    public String executionInterval;

    /** The bank of the payment: of the stored payment or order, or of the originator account. */
    protected BankSettings bank;

    private PaymentContextType paymentContextType;
    private Integer databaseId;
    /** The stored payment or order the form was made from, or the new payment entity to fill. */
    private Object databaseVO;
    private String orderType;
    private String fileType;
    /** Field changes reported by the subclass while building the payment data. */
    private final List<String[]> fieldChanges = new ArrayList<>();
    private final List<PaymentField> changedFields = new ArrayList<>();

    /**
     * True if the purpose may contain the placeholders of a generic purpose ({DD}, {MM}, ...),
     * which are filled in when a payment is made from a periodic payment or template.
     */
    public static boolean isGenericPurposeAllowed(PaymentContextType paymentContextType) {
        return paymentContextType == PaymentContextType.PERIODIC_PAYMENT
            || paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT
            || paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT
            || paymentContextType == PaymentContextType.PAYMENT_TEMPLATE;
    }

    /**
     * A new payment can be edited in every context in which payments are recorded. A stored one
     * only in edit mode, only if it is open, periodic or a template, and an open payment only if
     * no other user has locked it. Signed payments and orders are never edited.
     */
    public static boolean isEditable(PaymentContextType paymentContextType, Integer databaseId, User user,
                                     boolean inEditMode) {
        if (paymentContextType == null) {
            return false;
        }
        switch (paymentContextType) {
            case OPEN_PAYMENT:
                if (databaseId == null) {
                    return true;
                }
                if (!inEditMode) {
                    return false;
                }
                OpenPayment openPayment = OpenPayment.findById(databaseId);
                return (openPayment != null)
                    && ((openPayment.getLockingUser() == null) || openPayment.getLockingUser().equals(user));
            case PERIODIC_PAYMENT:
            case PAYMENT_TEMPLATE:
                return (databaseId == null) || inEditMode;
            case OPEN_FROM_BOOKING:
            case OPEN_TO_PERIODIC_PAYMENT:
            case SIGNED_TO_PERIODIC_PAYMENT:
                return databaseId == null;
            default:
                return false;
        }
    }

    /**
     * Parameters of the script shared by all editable payment pages: number and date formats of
     * the language and the URL to look up bank names. Base64 of the ASCII JSON text.
     */
    public static String loadJsParameters(Messages messages) {
        Locale locale = messages.lang().locale();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        ObjectNode resultJson = Json.newObject();
        resultJson.put("decimalSeparator", String.valueOf(symbols.getDecimalSeparator()));
        resultJson.put("groupingSeparator", String.valueOf(symbols.getGroupingSeparator()));
        if (views.Utils.getJavaDatePickerFormat(locale) instanceof SimpleDateFormat dateFormat) {
            resultJson.put("datePattern", dateFormat.toPattern());
        }
        resultJson.put("bankNameForIbanUrl", routes.Payments.bankNameForIban("IBAN").toString());
        resultJson.put("requiredMessage", messages.at("error.required"));
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    public PaymentForm() {
    }

    /**
     * A new payment.
     *
     * @param folder The folder to preselect; null or the NULL_FOLDER for none.
     * @param saveRecipient Whether "remember recipient" starts ticked (the user's preference).
     */
    protected PaymentForm(PaymentContextType paymentContextType, PmtType pmtType, PaymentFolder folder,
                          boolean saveRecipient) {
        this.paymentContextType = paymentContextType;
        this.pmtType = pmtType;
        this.rememberRecipient = saveRecipient;
        this.targetFolder = ((folder == null) || (folder.getId() == null)) ? NO_FOLDER : folder.getId();
    }

    /**
     * A stored payment (OpenPayment, PeriodicPayment, PaymentTemplate, SignedPayment) or an order
     * (Send, DsOpenOrder, DsOrderDetails). The payment data itself is read by the subclass.
     *
     * @throws PaymentException For any other object.
     */
    protected PaymentForm(Object databaseVO, boolean saveRecipient) throws PaymentException {
        this.databaseVO = databaseVO;
        this.rememberRecipient = saveRecipient;
        this.targetFolder = KEEP_FOLDER;
        Account account;
        if (databaseVO instanceof OpenPayment vo) {
            paymentContextType = PaymentContextType.OPEN_PAYMENT;
            databaseId = vo.getId();
            pmtType = vo.getPmtType();
            bank = vo.getBank();
            account = vo.getAccount();
        } else if (databaseVO instanceof PeriodicPayment vo) {
            paymentContextType = PaymentContextType.PERIODIC_PAYMENT;
            databaseId = vo.getId();
            pmtType = vo.getPmtType();
            bank = vo.getBank();
            account = vo.getAccount();
            firstExecution = vo.getFirstExecutionDate();
            previousExecution = vo.getPreviousExecutionDate();
            nextExecution = vo.getNextExecutionDate();
            lastExecution = vo.getLastExecutionDate();
            executionInterval = (vo.getExecutionInterval() == null) ? null : vo.getExecutionInterval().name();
        } else if (databaseVO instanceof PaymentTemplate vo) {
            paymentContextType = PaymentContextType.PAYMENT_TEMPLATE;
            databaseId = vo.getId();
            pmtType = vo.getPmtType();
            bank = vo.getBank();
            account = vo.getAccount();
            templateName = vo.getName();
        } else if (databaseVO instanceof SignedPayment vo) {
            paymentContextType = PaymentContextType.SIGNED_PAYMENT;
            databaseId = vo.getId();
            pmtType = vo.getPmtType();
            account = vo.getAccount();
            if (vo.getSend() != null) {
                bank = vo.getSend().getBank();
            } else if (account != null) {
                bank = account.getBank();
            }
        } else if (databaseVO instanceof Send vo) {
            paymentContextType = PaymentContextType.SENT_PAYMENT;
            databaseId = vo.getId();
            pmtType = vo.getPmtType();
            bank = vo.getBank();
            account = null;
        } else if (databaseVO instanceof DsOpenOrder vo) {
            paymentContextType = PaymentContextType.OPEN_DES_DETAILS;
            databaseId = vo.getId();
            pmtType = vo.getPmtType();
            bank = (vo.getBankUser() == null) ? null : vo.getBankUser().getBank();
            account = null;
        } else if (databaseVO instanceof DsOrderDetails vo) {
            paymentContextType = PaymentContextType.DES_HISTORY_DETAILS;
            databaseId = vo.getId();
            pmtType = vo.getPmtType();
            bank = vo.getBank();
            account = null;
        } else {
            throw new PaymentException("Unknown payment object: "
                + ((databaseVO == null) ? "null" : databaseVO.getClass().getName()));
        }
        if (account != null) {
            originatorAccountId = account.getId();
        }
    }

    // Hooks of the payment types

    /**
     * Writes the form fields into the payment data and returns its handler; null if the form has
     * no payment data of its own.
     */
    public abstract PaymentHandler<?> loadPaymentHandler(User user) throws PaymentException;

    public abstract boolean isUrgentPmtType(PmtType type);

    public abstract boolean isCredit();

    /**
     * The kind of stored recipient the payment is made to; null if recipients are not stored.
     */
    protected abstract PaymentType getPaymentType(User user);

    /**
     * Takes the originator chosen from the list of stored originators (see doLoadOriginatorById).
     */
    protected abstract Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form, Tenant tenant);

    /**
     * Takes the recipient chosen from the list of stored recipients, for users who may not
     * record recipients freely.
     */
    protected abstract Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user,
                                                                         Tenant tenant);

    /**
     * For users who may not record originators, originatorName holds the id of the stored
     * originator of the payment type chosen from the list: that originator of the tenant is handed
     * to {@code load}. A missing or non-positive id, or an unknown one, is an error on
     * originatorName.
     */
    protected Form<? extends PaymentForm> loadOriginatorById(Form<? extends PaymentForm> form, Tenant tenant,
            PaymentType paymentType, Consumer<PaymentOriginator> load) {
        if ((originatorName == null) || originatorName.trim().isEmpty()) {
            return form.withError("originatorName", "error.required");
        }
        PaymentOriginator paymentOriginator;
        try {
            int originatorId = Integer.parseInt(originatorName.trim());
            if (originatorId <= 0) {
                return form.withError("originatorName", "error.required");
            }
            paymentOriginator = DB.find(PaymentOriginator.class)
                .where()
                .eq("id", originatorId)
                .eq("tenant", tenant)
                .eq("paymentType", paymentType)
                .setMaxRows(1)
                .findOne();
        } catch (NumberFormatException e) {
            paymentOriginator = null;
        }
        if (paymentOriginator == null) {
            return form.withError("originatorName", "error.originatorNotFound");
        }
        load.accept(paymentOriginator);
        return form;
    }

    /**
     * For users who may not record recipients, the recipient is chosen from the stored recipients
     * of the payment type, by display name or else by a name only one recipient has. Its name,
     * account and bank code replace the entered ones, and it is handed to {@code load} for the
     * rest; none or several are an error on recipientName.
     */
    protected Form<? extends PaymentForm> loadRecipientByName(Form<? extends PaymentForm> form, Tenant tenant,
            PaymentType paymentType, Consumer<PaymentRecipient> load) {
        if ((recipientName == null) || recipientName.trim().isEmpty()) {
            return form.withError("recipientName", "error.required");
        }
        PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByDisplayName(paymentType, recipientName, tenant);
        if (paymentRecipient == null) {
            List<PaymentRecipient> paymentRecipients = PaymentRecipient.findRecipientByName(paymentType, recipientName, tenant);
            if (paymentRecipients.size() == 1) {
                paymentRecipient = paymentRecipients.getFirst();
            } else if (paymentRecipients.size() > 1) {
                return form.withError("recipientName", "error.ambiguous");
            }
        }
        if (paymentRecipient == null) {
            return form.withError("recipientName", "error.recipientNotFound");
        }
        recipientName = paymentRecipient.getName();
        recipientAccount = paymentRecipient.getAccountNumber();
        recipientBankCode = paymentRecipient.getBankCode();
        load.accept(paymentRecipient);
        return form;
    }

    /**
     * Checks the fields of the payment type. May change fields; errors go into the returned form.
     */
    protected abstract Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> form, Messages messages,
                                                                    FormFactory formFactory, User user,
                                                                    Map<String, String> flashMap);

    /**
     * Stores recipients of the payment type beyond the remembered recipient (e.g. mandates).
     */
    protected abstract void internalRecipientHandling(User user, PaymentHandler<?> paymentHandler, Tenant tenant)
        throws PaymentException;

    /**
     * The payment type the payment data describes, or null if not known.
     */
    protected abstract PmtType getInternalPmtType();

    /**
     * A form of the subclass filled with this object.
     */
    protected abstract Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory);

    /**
     * The form whose default settings apply, or null for none.
     */
    protected abstract FormSettings.Form getFormSettingsType();

    /**
     * Checks done before the payment entity is created for a new payment. Nothing by default.
     */
    public Form<? extends PaymentForm> validateBeforeVOCreation(Form<? extends PaymentForm> form, Messages messages,
                                                               FormFactory formFactory, Map<String, String> flashMap) {
        return form;
    }

    /**
     * Whether originatorName holds the id of an originator chosen from the list rather than a
     * name: so it is for users who may not record originators freely.
     */
    protected boolean doLoadOriginatorById(User user) {
        return !new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
            .getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
    }

    /**
     * Remembers the choice of "remember recipient" as the user's default.
     */
    protected void storeRememberRecipientPreference(User user) {
        new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
            .setValue(PreferenceConstants.SAVE_RECIPIENT, rememberRecipient);
    }

    /**
     * Presets a new payment. With the preference to initialise account and originator, the
     * originator account is preselected when the user may use exactly one account for the payment
     * type.
     */
    public void loadDefaultFormSettings(User user) {
        if ((getFormSettingsType() == null) || (originatorAccountId != null) || (pmtType == null)) {
            return;
        }
        String initialization = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
            .getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG);
        if (PreferenceConstants.InitializationOfAccAndOrig.NONE.name().equals(initialization)) {
            return;
        }
        Set<Account> accounts = new PermissionsLoader(user).loadAccounts(pmtType, user, null);
        if (accounts.size() == 1) {
            Account account = accounts.iterator().next();
            originatorAccountId = account.getId();
        }
    }

    // State

    public PaymentContextType getPaymentContextType() {
        return paymentContextType;
    }

    /**
     * Id of the stored payment or order; null for a new payment.
     */
    public Integer getDatabaseId() {
        return databaseId;
    }

    public PmtType getPmtType() {
        return pmtType;
    }

    /**
     * The bank of the stored payment or order.
     */
    public BankSettings getBankFromVO() {
        return bank;
    }

    /**
     * The stored payment data of the payment the form was made from; null for new payments and
     * orders, whose data is passed separately.
     */
    public byte[] getPaymentData() {
        if (databaseVO instanceof OpenPayment vo) {
            return vo.getPaymentData();
        } else if (databaseVO instanceof PeriodicPayment vo) {
            return vo.getPaymentData();
        } else if (databaseVO instanceof PaymentTemplate vo) {
            return vo.getPaymentData();
        } else if (databaseVO instanceof SignedPayment vo) {
            return vo.getPaymentData();
        }
        return null;
    }

    /**
     * Makes this form a new payment of the context, to be stored by store.
     *
     * @param orderType The bank's order type of the payment type.
     * @param fileType The bank's file format (BTF) of the payment type.
     * @param selectedFolder The folder to store in; null to take targetFolder.
     * @throws PaymentException If payments of the context cannot be stored.
     */
    public void createNewVO(PaymentContextType paymentContextType, PmtType pmtType, String orderType, String fileType,
                            PaymentFolder selectedFolder) throws PaymentException {
        if (paymentContextType == null) {
            throw new PaymentException("No payment context given!");
        }
        this.paymentContextType = paymentContextType;
        this.pmtType = pmtType;
        this.orderType = orderType;
        this.fileType = fileType;
        this.databaseId = null;
        if (selectedFolder != null) {
            this.targetFolder = (selectedFolder.getId() == null) ? NO_FOLDER : selectedFolder.getId();
        }
        switch (paymentContextType) {
            case OPEN_PAYMENT:
            case OPEN_FROM_BOOKING:
                databaseVO = new OpenPayment();
                break;
            case PERIODIC_PAYMENT:
            case OPEN_TO_PERIODIC_PAYMENT:
            case SIGNED_TO_PERIODIC_PAYMENT:
                databaseVO = new PeriodicPayment();
                break;
            case PAYMENT_TEMPLATE:
                databaseVO = new PaymentTemplate();
                break;
            default:
                throw new PaymentException("Payments cannot be recorded as " + paymentContextType.name() + "!");
        }
    }

    /**
     * Makes this form the stored payment with the id, to be changed by store.
     *
     * @throws PaymentException If no such payment exists or the context has no stored payments
     *             to change.
     */
    public void updateVO(PaymentContextType paymentContextType, int databaseId, PmtType pmtType)
        throws PaymentException {
        Object vo;
        switch (paymentContextType) {
            case OPEN_PAYMENT:
                vo = OpenPayment.findById(databaseId);
                break;
            case PERIODIC_PAYMENT:
                vo = PeriodicPayment.findById(databaseId);
                break;
            case PAYMENT_TEMPLATE:
                vo = DB.find(PaymentTemplate.class, databaseId);
                break;
            default:
                throw new PaymentException("Payments of " + paymentContextType.name() + " cannot be changed!");
        }
        if (vo == null) {
            throw new PaymentException("The payment with ID " + databaseId + " does not exist!");
        }
        this.paymentContextType = paymentContextType;
        this.databaseId = databaseId;
        this.databaseVO = vo;
        this.pmtType = pmtType;
        this.orderType = null;
        this.fileType = null;
        if (vo instanceof OpenPayment openPayment) {
            bank = openPayment.getBank();
        } else if (vo instanceof PeriodicPayment periodicPayment) {
            bank = periodicPayment.getBank();
        } else {
            bank = ((PaymentTemplate) vo).getBank();
        }
    }

    /**
     * Makes this form the given open payment, whose payment type was just changed to pmtType.
     * The payment data is built anew from the form fields.
     */
    public void setOpenPaymentVOWithPmtType(OpenPayment openPayment, PmtType pmtType) {
        this.paymentContextType = PaymentContextType.OPEN_PAYMENT;
        this.databaseId = openPayment.getId();
        this.databaseVO = openPayment;
        this.pmtType = pmtType;
        this.bank = openPayment.getBank();
        this.orderType = null;
        this.fileType = null;
    }

    // Validation

    /**
     * Checks the originator account, the stored originator and recipient where they are chosen
     * from lists, amount and currency, the folder, the schedule of periodic payments and the name
     * of templates, then the fields of the payment type.
     */
    public Form<? extends PaymentForm> validateInputData(Form<? extends PaymentForm> form, Messages messages,
                                                         FormFactory formFactory, User user,
                                                         Map<String, String> flashMap) {
        // An account the user may see is enough. Whether the user may also send the payment is
        // reported after storing (Payments.checkPermissionForModifiedPayment).
        Account account = (originatorAccountId == null) ? null : Account.findAccountByIdAndUser(originatorAccountId, user);
        if (originatorAccountId == null) {
            form = form.withError("originatorAccountId", messages.at("error.required"));
        } else if (account == null) {
            form = form.withError("originatorAccountId", messages.at("accounts.nopermission"));
        } else {
            bank = account.getBank();
        }
        Tenant tenant = (account != null) ? account.getBank().getTenant() : Tenant.getDefaultTenant();

        if (doLoadOriginatorById(user)) {
            form = loadSelectedOriginator(form, tenant);
        }
        if (!PreferenceUtil.allowUnrestrictedRecipientRecording(user)) {
            form = loadSelectedRecipient(form, user, tenant);
        }

        if ((targetFolder != null) && (targetFolder > 0)) {
            PaymentFolder folder = PaymentFolder.findById(targetFolder, user);
            if (folder == null) {
                form = form.withError("targetFolder", messages.at("payment.error.unknownfolder"));
            } else if ((account != null) && !folder.getTenant().equals(tenant)) {
                form = form.withError("targetFolder", messages.at("error.invalid"));
            }
        }

        if (isPeriodic(paymentContextType)) {
            form = validateSchedule(form, messages);
        } else if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {
            form = validateTemplateName(form, messages, tenant);
        }

        // The payment types compute with the amount, and some (tax office payments) compute it
        // themselves, so a missing amount is checked only afterwards.
        boolean noAmount = amount == null;
        if (noAmount) {
            amount = BigDecimal.ZERO;
        }
        form = internalValidate(form, messages, formFactory, user, flashMap);
        if (noAmount && (amount != null) && (amount.signum() == 0)) {
            amount = null;
        }
        if (amount == null) {
            form = form.withError("amount", messages.at("error.required"));
        } else if (amount.signum() <= 0) {
            form = form.withError("amount", messages.at("error.invalid"));
        }
        return form;
    }

    /**
     * First execution and interval are required; the last execution must not lie before the first
     * one.
     */
    private Form<? extends PaymentForm> validateSchedule(Form<? extends PaymentForm> form, Messages messages) {
        if (firstExecution == null) {
            form = form.withError("firstExecution", messages.at("error.required"));
        }
        if ((executionInterval == null) || executionInterval.isEmpty()) {
            form = form.withError("executionInterval", messages.at("error.required"));
        } else {
            try {
                PeriodicPayment.ExecutionInterval.valueOf(executionInterval);
            } catch (IllegalArgumentException e) {
                form = form.withError("executionInterval", messages.at("error.invalid"));
            }
        }
        if ((firstExecution != null) && (lastExecution != null) && lastExecution.before(firstExecution)) {
            form = form.withError("lastExecution", messages.at("error.invalid"));
        }
        return form;
    }

    /**
     * The name is required and unique among the templates of the tenant.
     */
    private Form<? extends PaymentForm> validateTemplateName(Form<? extends PaymentForm> form, Messages messages,
                                                            Tenant tenant) {
        if ((templateName == null) || templateName.trim().isEmpty()) {
            return form.withError("templateName", messages.at("error.required"));
        }
        templateName = templateName.trim();
        if (templateName.length() > MAX_TEMPLATE_NAME_LENGTH) {
            return form.withError("templateName", messages.at("error.invalid"));
        }
        PaymentTemplate sameName = PaymentTemplate.findTemplateByNameAndTenant(templateName, tenant);
        if ((sameName != null) && !sameName.getId().equals(databaseId)) {
            form = form.withError("templateName", messages.at("error.invalid"));
        }
        return form;
    }

    /**
     * A form of the subclass with this object's current values and the errors of the given form,
     * so changes made during validation reach the page.
     */
    protected Form<? extends PaymentForm> reloadForm(Form<? extends PaymentForm> form, FormFactory formFactory) {
        Form<? extends PaymentForm> reloaded = reloadFormInternal(formFactory);
        for (ValidationError error : form.errors()) {
            reloaded = reloaded.withError(error);
        }
        return reloaded;
    }

    /**
     * Notes a changed field of a stored payment, logged when the payment is stored. Values equal
     * after normalisation (null and "", numerically equal amounts) are no change.
     */
    protected void reportFieldChange(PaymentField field, Object oldValue, Object newValue) {
        String oldText = toText(oldValue);
        String newText = toText(newValue);
        if ((oldValue instanceof BigDecimal oldAmount) && (newValue instanceof BigDecimal newAmount)
            && (oldAmount.compareTo(newAmount) == 0)) {
            return;
        }
        if (!oldText.equals(newText)) {
            changedFields.add(field);
            fieldChanges.add(new String[] {oldText, newText});
        }
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Date date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        } else if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        } else if (value instanceof Currency c) {
            return c.getCurrencyCode();
        }
        return value.toString();
    }

    // Storing

    /**
     * Builds the payment data and writes the payment of the context (new or changed), then the
     * remembered recipient and the recipients of the payment type.
     */
    public void store(User user, Map<String, String> flashMap, Messages messages) throws PaymentException {
        Account account = (originatorAccountId == null) ? null : Account.findById(originatorAccountId);
        if (account == null) {
            throw new PaymentException("No originator account for the payment!");
        }
        bank = account.getBank();
        if (databaseVO == null) {
            createNewVO(paymentContextType, pmtType, orderType, fileType, null);
        }
        fieldChanges.clear();
        changedFields.clear();
        PaymentHandler<?> paymentHandler = loadPaymentHandler(user);
        if (paymentHandler == null) {
            throw new PaymentException("The payment has no payment data to store!");
        }
        PmtType type = paymentHandler.getPaymentType(getPmtType());
        byte[] data = paymentHandler.buildPaymentData(bank);
        String storedOrderType = (orderType != null) ? orderType : SendParameters.getOrderType(bank, type);
        String storedFileType = (orderType != null) ? fileType : SendParameters.getBTF(bank, type);
        String purposeText = paymentHandler.getPurpose();
        String purposeReference = paymentHandler.getPurposeReference();

        if (databaseVO instanceof OpenPayment vo) {
            boolean isNew = vo.getId() == null;
            if (isNew) {
                vo.setCreator(user);
            }
            Account oldAccount = vo.getAccount();
            PmtType oldType = vo.getPmtType();
            vo.setBank(bank);
            vo.setAccount(account);
            vo.setPmtType(type);
            vo.setOrderType(storedOrderType);
            vo.setFileType(storedFileType);
            vo.setFolder(targetFolder(user, vo.getFolder()));
            vo.setOriginator(paymentHandler.getOriginator());
            vo.setRecipient(paymentHandler.getRecipient());
            vo.setRecipientAccount(paymentHandler.getRecipientAccount());
            vo.setPurpose(purposeText);
            vo.setPurposeReference(purposeReference);
            vo.setAmount(paymentHandler.getAmount());
            vo.setAmountCurrency(paymentHandler.getCurrencyCode());
            vo.setExecutionDate(paymentHandler.getExecutionDate());
            vo.setCredit(isCredit());
            vo.setUrgent(isUrgentPmtType(type));
            vo.setSalaryPayment(paymentHandler.isSalaryPayment());
            vo.setPaymentData(data);
            vo.save(user, false);
            if (isNew) {
                Logger.logOpenPaymentCreated(user, vo);
            } else {
                if ((oldAccount != null) && !oldAccount.equals(account)) {
                    Logger.logOpenPaymentModified(user, vo, PaymentField.ORIGINATOR_ACCOUNT,
                        paymentHandler.getAccountRepresentation(oldAccount), paymentHandler.getAccountRepresentation(account));
                }
                if ((oldType != null) && (oldType != type)) {
                    Logger.logOpenPaymentModified(user, vo, PaymentField.PAYMENT_TYPE, oldType.name(), type.name());
                }
                for (int i = 0; i < changedFields.size(); i++) {
                    Logger.logOpenPaymentModified(user, vo, changedFields.get(i), fieldChanges.get(i)[0],
                        fieldChanges.get(i)[1]);
                }
            }
            databaseId = vo.getId();
        } else if (databaseVO instanceof PeriodicPayment vo) {
            boolean isNew = vo.getId() == null;
            vo.setBank(bank);
            vo.setAccount(account);
            vo.setPmtType(type);
            vo.setOrderType(storedOrderType);
            vo.setFileType(storedFileType);
            vo.setFolder(targetFolder(user, vo.getFolder()));
            vo.setOriginator(paymentHandler.getOriginator());
            vo.setRecipient(paymentHandler.getRecipient());
            vo.setRecipientAccount(paymentHandler.getRecipientAccount());
            vo.setPurpose(paymentHandler.getPurposeOrReference());
            // A purpose with placeholders is kept as the generic purpose of the later payments.
            vo.setGenericPurpose(((purpose != null) && purpose.contains("{")) ? purpose : null);
            vo.setAmount(paymentHandler.getAmount());
            vo.setAmountCurrency(paymentHandler.getCurrencyCode());
            vo.setCredit(isCredit());
            vo.setUrgent(isUrgentPmtType(type));
            vo.setSalaryPayment(paymentHandler.isSalaryPayment());
            vo.setPaymentData(data);
            vo.setFirstExecutionDate(firstExecution);
            vo.setPreviousExecutionDate(previousExecution);
            // A new schedule starts with its first execution.
            vo.setNextExecutionDate(((nextExecution == null) && isNew) ? firstExecution : nextExecution);
            vo.setLastExecutionDate(lastExecution);
            vo.setExecutionInterval(PeriodicPayment.ExecutionInterval.valueOf(executionInterval));
            vo.save(user, false);
            if (isNew) {
                Logger.logPeriodicPaymentCreated(user, vo);
            }
            databaseId = vo.getId();
        } else if (databaseVO instanceof PaymentTemplate vo) {
            boolean isNew = vo.getId() == null;
            vo.setName(templateName);
            vo.setTenant(bank.getTenant());
            vo.setBank(bank);
            vo.setAccount(account);
            vo.setPmtType(type);
            vo.setFolder(targetFolder(user, vo.getFolder()));
            vo.setOriginator(paymentHandler.getOriginator());
            vo.setRecipient(paymentHandler.getRecipient());
            vo.setRecipientAccount(paymentHandler.getRecipientAccount());
            vo.setGenericPurpose(((purpose != null) && purpose.contains("{")) ? purpose : null);
            vo.setAmount(paymentHandler.getAmount());
            vo.setAmountCurrency(paymentHandler.getCurrencyCode());
            vo.setSalaryPayment(paymentHandler.isSalaryPayment());
            vo.setPaymentData(data);
            vo.save();
            if (isNew) {
                Logger.logPaymentTemplateCreated(user, vo);
            }
            databaseId = vo.getId();
        } else {
            throw new PaymentException("Payments of " + paymentContextType + " cannot be stored!");
        }
        this.pmtType = type;

        Tenant tenant = bank.getTenant();
        PaymentType recipientType = getPaymentType(user);
        if (rememberRecipient && isCredit() && (recipientType != null)
            && PreferenceUtil.allowUnrestrictedRecipientRecording(user)) {
            try {
                RecipientData recipient = paymentHandler.buildRecipient(createNewRecipient, recipientId, recipientType,
                    tenant, user.getTenants(), true);
                if (recipient != null) {
                    recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
                }
            } catch (IOException e) {
                throw new PaymentException("Failed to store recipient!", e);
            }
        }
        internalRecipientHandling(user, paymentHandler, tenant);
        storeRememberRecipientPreference(user);
    }

    /**
     * The folder chosen in targetFolder; KEEP_FOLDER keeps the current one.
     */
    private PaymentFolder targetFolder(User user, PaymentFolder current) {
        if (targetFolder == null) {
            return current;
        } else if (targetFolder == KEEP_FOLDER) {
            return current;
        } else if (targetFolder <= 0) {
            return null;
        }
        return PaymentFolder.findById(targetFolder, user);
    }

    private static boolean isPeriodic(PaymentContextType paymentContextType) {
        return paymentContextType == PaymentContextType.PERIODIC_PAYMENT
            || paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT
            || paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT;
    }
}
