package models;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAServiceLevel;
import de.businesslogics.format.sepa.at.AustrianFeeItem;
import de.businesslogics.format.sepa.at.AustrianFeeMessage;
import de.businesslogics.format.sepa.at.AustrianFeeMessageHandler;
import de.businesslogics.format.sepa.at.AustrianFeeType;
import de.businesslogics.format.sepa.at.AustrianFeeTypeProvider;
import de.businesslogics.util.PaymentUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import models.payments.PaymentContextType;
import models.payments.PaymentException;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Form for making payments to the Austrian tax office.
 */
public class TaxOfficePaymentForm extends SepaPaymentForm {
    /**
     * Purpose code of tax payments and key of the separator option in the fee type list.
     */
    public static final String PURPOSE_CODE = "TAXS", SEPARATOR_KEY = "SEPARATOR";

    /**
     * Stays null when the fee type file cannot be loaded; feeTypeOptions then returns an empty
     * list.
     */
    public static AustrianFeeTypeProvider FEE_TYPE_PROVIDER = null;
    static {
        try {
            // Resolves to <WORKSPACEDIR>/data/AustrianFeeTypes.txt.
            final File feeTypesFile = new File(new File(Util.WORKSPACEDIR, "data"), "AustrianFeeTypes.txt");
            FEE_TYPE_PROVIDER = new AustrianFeeTypeProvider(feeTypesFile);
        } catch (Exception e) {
            // A load failure is only logged, so the class still initialises with no provider.
            BLLoggerPlay.error("Could not load Austrian fee types", e);
        }
    }

    public List<DateLine> datelines;

    /**
     * Rebuilt on every validation, and also read back from the stored purpose in
     * loadSEPASpecialisationInfo.
     */
    private List<AustrianFeeMessage> feeMessages;
    /**
     * The offset fields are set by loadSEPASpecialisationInfo and applied to the total amount
     * during validation.
     */
    private boolean includeOffsetAmount_used;
    private String includeOffsetAmount_type;
    private BigDecimal includeOffsetAmount_amount;

    /**
     * The payment types this form is responsible for.
     */
    public static PaymentTransferType.PmtType[] getPmtTypes() {
        return new PaymentTransferType.PmtType[] { PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT,
            PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT };
    }

    /**
     * Check whether the given payment type is a tax office payment type.
     *
     * @param pmtType The payment type to be checked.
     *
     * @return True if the payment type is a tax office payment type, false otherwise.
     */
    public static boolean isTaxofficePmtType(PaymentTransferType.PmtType pmtType) {
        return PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(pmtType)
                || PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(pmtType);
    }

    /**
     * Count the recipients for the tax office payments for the given user.
     *
     * @param user the user whose recipients shall be counted.
     *
     * @return the recipient count
     */
    public static int getRecipientsCount(User user) {
        return PaymentRecipient.countRecipientsForPaymentTypes(
                Collections.singletonList(PaymentType.AUSTRIAN_TAX_OFFICE),
                user.getTenants());
    }

    /**
     * Option keys are the SEPAServiceLevel names, which getInternalPmtType compares against.
     */
    public static Seq<Tuple2<String, String>> loadTaxOfficeServiceLevels(Messages messages) {
        final List<Tuple2<String, String>> result = new ArrayList<>();
        result.add(Scala.Tuple(SEPAServiceLevel.SEPA.name(), messages.at("sepapayment.atSEPA")));
        result.add(Scala.Tuple(SEPAServiceLevel.URGP.name(), messages.at("sepapayment.atURGP")));
        return Scala.toSeq(result);
    }

    /**
     * Loads all defined recipients that can be used with the role of Tax offices.
     *
     * @return the list of recipients
     */
    public static List<SepaRecipientData> loadRecipients(User user) {
        final List<SepaRecipientData> result = new ArrayList<>();

        for (final PaymentRecipient paymentRecipient : PaymentRecipient.findRecipientsForPaymentType(
                PaymentType.AUSTRIAN_TAX_OFFICE, user.getTenants())) {
            final SepaRecipientData sepaRecipientData = new SepaRecipientData();
            try {
                sepaRecipientData.setPaymentRecipient(paymentRecipient);
                result.add(sepaRecipientData);
            } catch (IOException e) {
                // A recipient that fails to load is skipped, and the remaining recipients are
                // still listed.
                BLLoggerPlay.error("Failed to load recipient with ID " + paymentRecipient.getId(), e);
            }
        }

        // Null entries sort last; display names compare case-sensitively through String.compareTo.
        result.sort((o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null){
                return -1;
            } else {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        return result;
    }

    /**
     * Available date types.
     *
     * @return the list of options
     */
    public static Seq<Tuple2<String, String>> dateTypeOptions(Messages messages) {
        final List<Tuple2<String, String>> result = new ArrayList<>();

        for (AustrianFeeTypeProvider.DateType dateType : AustrianFeeTypeProvider.DateType.values()) {
            result.add(new Tuple2<>(dateType.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.taxoffice.periodType." + dateType.name())));
        }

        return Scala.toSeq(result);
    }

    /**
     * Provides two digit values (starting with 01) and month names (according to the selected
     * locale) to be used for options in the date-lines feature.
     *
     * @return the map of options
     */
    public static Seq<Tuple2<String, String>> monthOptions(Messages messages) {
        final List<Tuple2<String, String>> result = new ArrayList<>();
        int i = 0;
        // getMonths can hold a trailing empty entry. Since the counter only advances for non-empty
        // names, the keys run "01" (first month) to "12" with no gaps.
        for (String month :  new DateFormatSymbols(messages.lang().locale()).getMonths()) {
            if (!month.isEmpty()) {
                result.add(new Tuple2<>(String.format("%02d", ++i), month));
            }
        }
        return Scala.toSeq(result);
    }

    /**
     * Provides the quarters to be used for options in the date-lines feature.
     *
     * @return the list of options
     */
    public static Seq<Tuple2<String, String>> quarterOptions(Messages messages) {
        final List<Tuple2<String, String>> result = new ArrayList<>();

        // Each key is the first and last month of its quarter, for example "01/03" for months 1 to
        // 3.
        result.add(new Tuple2<>("01/03", messages.at("taxofficepayment.quarter1")));
        result.add(new Tuple2<>("04/06", messages.at("taxofficepayment.quarter2")));
        result.add(new Tuple2<>("07/09", messages.at("taxofficepayment.quarter3")));
        result.add(new Tuple2<>("10/12", messages.at("taxofficepayment.quarter4")));

        return Scala.toSeq(result);
    }

    /**
     * Fee types for the specified date type.
     *
     * If the fee types are prioritized, the list will contain a separator element defined by key
     * SEPARATOR_KEY.
     *
     * @return the list of options
     */
    public static Seq<Tuple2<String, String>> feeTypeOptions(AustrianFeeTypeProvider.DateType dateType) {
        final List<Tuple2<String, String>> result = new ArrayList<>();

        if (FEE_TYPE_PROVIDER != null) {
            final List<AustrianFeeType> prioTypes = FEE_TYPE_PROVIDER.getHighPriorityFeeTypes(dateType);
            // With no high priority types, all types are listed plainly and no separator is added.
            if (prioTypes.isEmpty()) {
                for (AustrianFeeType feeType : FEE_TYPE_PROVIDER.getFeeTypes(dateType)) {
                    result.add(new Tuple2<>(feeType.getCode(), feeType.getCode() + " - " + feeType.getDescription()));
                }
            } else {
                for (AustrianFeeType feeType : prioTypes) {
                    result.add(new Tuple2<>(feeType.getCode(), feeType.getCode() + " - " + feeType.getDescription()));
                }
                // The separator is added only when low priority types follow the high priority
                // ones.
                final List<AustrianFeeType> lowPrioTypes = FEE_TYPE_PROVIDER.getLowPriorityFeeTypes(dateType);
                if (!lowPrioTypes.isEmpty()) {
                    result.add(new Tuple2<>(SEPARATOR_KEY, ""));
                    for (AustrianFeeType feeType : lowPrioTypes) {
                        result.add(new Tuple2<>(feeType.getCode(), feeType.getCode() + " - " + feeType.getDescription()));
                    }
                }
            }
        }

        return Scala.toSeq(result);
    }

    /**
     * Only recipientAccount and recipientBankCode depend on the preference; every other field is
     * always enabled.
     */
    public static boolean isFieldEnabled(String fieldName, User operator) {
        final boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);

        if ("recipientAccount".equals(fieldName) || "recipientBankCode".equals(fieldName)) {
            return allowRecipientRecording;
        } else {
            return true;
        }
    }

    /**
     * One tax period with its fee lines. Which of month1, month2, quarter, year and date matter
     * depends on datetype, since all of them are passed to getDateInfo.
     */
    public static class DateLine {
        public AustrianFeeTypeProvider.DateType datetype;
        public String month1, month2, quarter;
        public Integer year;
        public Date date;
        public List<FeeLine> feelines;
    }

    /**
     * Holds one fee type field per date type. Only the field matching the parent DateLine's
     * datetype is read during validation.
     */
    public static class FeeLine {
        public String feetype_YEAR, feetype_MONTH, feetype_INTERVAL, feetype_DATE, feetype_QUARTER, feetype_YEAR_01_12;
        public BigDecimal amount;
        public String creditordebit;
    }

    public TaxOfficePaymentForm() {
        super();
    }

    /**
     * Creates a {@link TaxOfficePaymentForm} for a new payment.
     *
     * @param paymentContextType The payment context to use.
     * @param pmtType The type of payment.
     * @param user The currently logged in user.
     * @param folder The folder this form's payment should be situated in.
     * @param saveRecipient whether the recipient shall be saved
     *
     * @throws PaymentException If the form cannot be created.
     */
    public TaxOfficePaymentForm(PaymentContextType paymentContextType,
            PaymentTransferType.PmtType pmtType, User user, PaymentFolder folder,
            boolean saveRecipient) throws PaymentException {
        super(paymentContextType, pmtType, user, folder, saveRecipient);
    }

    /**
     * Creates a {@link TaxOfficePaymentForm} based on a specified database VO.
     *
     * @param databaseVO The VO that should be used to populate the members
     *            of this {@link TaxOfficePaymentForm}.
     * @param displaySalaries Whether we are allowed to see salaries or not.
     * @param allowRecipientRecording cached value derived from preference
     * @param saveRecipient whether the recipient shall be saved
     *
     * @throws PaymentException If the form cannot be created.
     */
    public TaxOfficePaymentForm(Object databaseVO,
            boolean displaySalaries,
            boolean allowRecipientRecording,
            boolean saveRecipient) throws PaymentException {
        super(databaseVO, displaySalaries, allowRecipientRecording, saveRecipient);
    }

    /**
     * Creates a {@link TaxOfficePaymentForm} based on a customer order.
     *
     * @param dsOrder The customer order that this {@link SepaPaymentForm} will
     *            be based upon.
     * @param sepaPaymentData the SEPA payment data to use
     * @param displaySalaries Whether we are allowed to see salaries or not.
     * @param allowRecipientRecording cached value derived from preference
     * @param saveRecipient whether the recipient shall be saved
     */
    public TaxOfficePaymentForm(Object dsOrder,
            SEPAPaymentData sepaPaymentData,
            boolean displaySalaries,
            boolean allowRecipientRecording,
            boolean saveRecipient) throws PaymentException {
        super(dsOrder, sepaPaymentData, displaySalaries, allowRecipientRecording, saveRecipient);
    }


    @Override
    protected PaymentType getPaymentType(de.businesslogics.banking.database.vo.User user) {
        return PaymentType.AUSTRIAN_TAX_OFFICE;
    }

    @Override
    protected Form<? extends PaymentForm> loadSelectedRecipient(final Form<? extends PaymentForm> form,
            final User user, final Tenant tenant) {
        // A null, empty or whitespace-only name fails with error.required.
        if (recipientName != null && !recipientName.trim().isEmpty()) {
            /*
             * No matter if recipient account/bank is filled in or not, in case of tax payments the
             * recipient has to be present.
             */
            PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByDisplayName(
                    PaymentType.AUSTRIAN_TAX_OFFICE, recipientName, tenant);

            // Falls back to a lookup by name, which is accepted only when exactly one recipient
            // matches; zero or several matches count as not found.
            if (paymentRecipient == null) {
                final List<PaymentRecipient> paymentRecipients = PaymentRecipient.findRecipientByName(
                        PaymentType.AUSTRIAN_TAX_OFFICE, recipientName, tenant);
                if (paymentRecipients.size() == 1) {
                    paymentRecipient = paymentRecipients.get(0);
                }
            }

            if (paymentRecipient == null) {
                return form.withError("recipientName", "error.recipientNotFound");
            }

            // Entered values are replaced by the stored recipient's name, account and bank code.
            recipientName = paymentRecipient.getName();
            recipientAccount = paymentRecipient.getAccountNumber();
            recipientBankCode = paymentRecipient.getBankCode();
        } else {
            return form.withError("recipientName", "error.required");
        }
        return form;
    }

    @Override
    protected PaymentTransferType.PmtType getInternalPmtType() {
        // Only URGP yields the urgent type; any other value, including null, yields the regular
        // tax payment.
        return SEPAServiceLevel.URGP.name().equals(paymentData.getServiceLevel())
                ? PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT
                : PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT;
    }

    @Override
    protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
        return formFactory.form(TaxOfficePaymentForm.class).fill(this);
    }

    @Override
    protected Form<? extends PaymentForm> validateSEPASpecialisation(Form<? extends PaymentForm> form,
            final FormFactory formFactory, Messages messages) {
        // The purpose code is always forced to TAXS, whatever was submitted.
        this.purposeCode = PURPOSE_CODE;

        if (datelines == null) {
            datelines = new ArrayList<>();
        }
        feeMessages = new ArrayList<>();
        for (DateLine dateLine : datelines) {
            // Lines without a date type or fee lines are skipped without an error.
            if (dateLine.datetype != null && dateLine.feelines != null) {
                String dateString = null;
                // The index counts the fee messages built so far, not the position in datelines.
                // For example, if the first line yields no fee items, errors of the second line
                // are reported under datelines[0].
                final String errorKey = String.format("datelines[%d]", feeMessages.size());

                // Without a date on a DATE line, dateString stays null, but the fee lines are
                // still checked and collected.
                if (AustrianFeeTypeProvider.DateType.DATE.equals(dateLine.datetype)
                        && dateLine.date == null) {
                    form = form.withError(errorKey, "taxofficepayment.error.daterequired");
                } else {
                    dateString = AustrianFeeMessageHandler.FeeMessageDate.getDateInfo(dateLine.datetype, dateLine.year,
                            dateLine.month1, dateLine.month2, dateLine.quarter, dateLine.date);
                }

                final List<AustrianFeeItem> feeItems = new ArrayList<>();
                AustrianFeeType selectedFeeType;
                boolean hasFeeTypeError = false;
                boolean hasAmountError = false;

                for (FeeLine feeLine : dateLine.feelines) {
                    // the fee type field that is read depends on the date type of the line
                    selectedFeeType = FEE_TYPE_PROVIDER == null ? null : switch (dateLine.datetype) {
                        case YEAR -> FEE_TYPE_PROVIDER.getFeeType(feeLine.feetype_YEAR,
                                dateLine.datetype);
                        case MONTH -> FEE_TYPE_PROVIDER.getFeeType(feeLine.feetype_MONTH,
                                dateLine.datetype);
                        case INTERVAL -> FEE_TYPE_PROVIDER.getFeeType(feeLine.feetype_INTERVAL,
                                dateLine.datetype);
                        case QUARTER -> FEE_TYPE_PROVIDER.getFeeType(feeLine.feetype_QUARTER,
                                dateLine.datetype);
                        case YEAR_01_12 -> FEE_TYPE_PROVIDER.getFeeType(feeLine.feetype_YEAR_01_12,
                                dateLine.datetype);
                        case DATE -> FEE_TYPE_PROVIDER.getFeeType(feeLine.feetype_DATE,
                                dateLine.datetype);
                    };

                    // A fee line with neither an amount nor a fee type is ignored. A partly filled
                    // line is still added as an item after its error is recorded.
                    if (feeLine.amount != null || selectedFeeType != null) {

                        // Each kind of error is reported at most once per date line.
                        if (selectedFeeType == null && !hasFeeTypeError) {
                            form = form.withError(errorKey, "taxofficepayment.error.selectFeeType");
                            hasFeeTypeError = true;
                        }

                        if (feeLine.amount == null && !hasAmountError) {
                            form = form.withError(errorKey, "taxofficepayment.error.amountNeeded");
                            hasAmountError = true;
                        }

                        boolean isCredit = false;
                        if (feeLine.amount != null && selectedFeeType != null) {

                            if ("credit".equals(feeLine.creditordebit)) {
                                isCredit = true;

                                // A zero credit is accepted even for fee types whose amount cannot
                                // be negative.
                                if (feeLine.amount.signum() != 0 &&
                                        !selectedFeeType.canAmountBeNegative()) {
                                    form = form.withError(errorKey, "taxofficepayment.error.noCreditAllowed",
                                            Collections.singletonList(selectedFeeType.getDescription()));
                                }
                            }

                            if (!AustrianFeeType.isValidAmount(selectedFeeType, feeLine.amount, isCredit)) {
                                final String amountString = PaymentUtils.formatAmount(feeLine.amount, null,
                                        2, messages.lang().locale());
                                form = form.withError(errorKey, "taxofficepayment.error.invalidAmount",
                                        Arrays.asList(amountString, selectedFeeType.getDescription()));
                            }

                        }

                        feeItems.add(new AustrianFeeItem(selectedFeeType, feeLine.amount, isCredit));
                    }
                }

                // A date line with no filled fee lines produces no fee message.
                if (!feeItems.isEmpty()) {
                    final AustrianFeeMessage feeMessage =
                            new AustrianFeeMessage(dateString, feeItems);
                    feeMessages.add(feeMessage);
                }
            }
        }

        // Purpose and amount are derived from this reduced list, not from the raw date lines.
        feeMessages = AustrianFeeMessageHandler.getUniqueFeeMessages(feeMessages);

        // Cleared before reloading from this object, so the refilled form carries no date lines;
        // the fee data survives only in feeMessages.
        datelines = null;
        form = reloadForm(form, formFactory);

        // Purpose and amount are recomputed only if no error was recorded so far.
        if (!form.hasErrors()) {
            // purpose, only if nothing serious happened
            purpose = AustrianFeeMessageHandler.getPurpose(feeMessages);
            // the purpose must not exceed 140 characters
            if (purpose != null && purpose.length() > 140) {
                // The parameter is the excess length, for example 12 for a 152 character purpose.
                // The too long purpose is still kept on the form.
                form = form.withGlobalError(messages.at("taxofficepayment.purpose.tooLong",
                        Collections.singletonList(purpose.length() - 140)));
            }
            // amount
            amount = AustrianFeeMessageHandler.getAmountSum(feeMessages);
            // A credit offset lowers the total and anything else raises it. For example, fees of
            // 100.00 with a credit offset of 20.00 give 80.00.
            if (includeOffsetAmount_used && includeOffsetAmount_amount.signum() != 0) {
                if ("credit".equals(includeOffsetAmount_type)) {
                    amount = amount.subtract(includeOffsetAmount_amount);
                } else {
                    amount = amount.add(includeOffsetAmount_amount);
                }
            }
        }

        // A reference that becomes empty after stripping does not raise this error.
        if (reference == null || reference.isEmpty()) {
            form = form.withError("reference", "taxofficepayment.error.entertaxnumber");
        } else {
            // all special chars and lowercase letters are deleted
            reference = reference.replaceAll("[^A-Z0-9]", "");
        }

        return form;
    }

    @Override
    public final Form<? extends PaymentForm> validateBeforeVOCreation(Form<? extends PaymentForm> form,
            Messages messages, FormFactory formFactory, Map<String, String> flashMap) {
        // Urgent payments from an account that does not allow them are downgraded to SEPA. Service
        // level, urgency flag and pmtType are changed together so they stay consistent.
        if (SEPAServiceLevel.URGP.name().equals(serviceLevel)) {
            final Account originatorAcc = Account.findById(originatorAccountId);
            if (!SepaApi.isAustrianUrgentTaxOfficePaymentAllowed(originatorAcc)) {
                // The original level is kept only for the warning text.
                final String oldServiceLevel = serviceLevel;

                serviceLevel = SEPAServiceLevel.SEPA.name();
                isUrgent = false;
                pmtType = PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT;

                // The reload follows the field changes so the form shows SEPA. The error is added
                // afterwards so it lands on the returned form.
                form = reloadForm(form, formFactory);

                form = form.withError("serviceLevel", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.taxoffice.warning.serviceLevel", oldServiceLevel));
                Utils.addToFlash(flashMap, "info", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.taxoffice.hint.serviceLevel"));
            }
        }

        return form;
    }

    @Override
    protected void loadSEPASpecialisationInfo() {
        // The fee messages are parsed back from the stored purpose text, and a null result counts
        // as a zero fee sum.
        feeMessages = AustrianFeeMessageHandler.getFeeMessagesAsList(this.purpose, FEE_TYPE_PROVIDER);

        final BigDecimal amountFromFees = feeMessages == null ? BigDecimal.ZERO
                : AustrianFeeMessageHandler.getAmountSum(feeMessages);
        // For example, fees summing to 100.00 with a stored amount of 80.00 give a credit offset
        // of 20.00, and validation then reproduces 100.00 - 20.00 = 80.00.
        final BigDecimal difference = amountFromFees.subtract(amount);
        if (difference.signum() != 0) {
            this.includeOffsetAmount_used = true;
            this.includeOffsetAmount_type = difference.signum() > 0 ? "credit" : "debit";
            this.includeOffsetAmount_amount = difference.abs();
        } else {
            this.includeOffsetAmount_used = false;
        }
    }

    public List<AustrianFeeMessage> getFeeMessages() {
        return feeMessages;
    }
}
