/*
 * Wraps one parsed SEPA payment record (credit transfer or direct debit) behind the generic
 * payment handler contract, so upload, editing, printing, signing and re-serialisation code can
 * treat it like any other payment. Static helpers parse an uploaded SEPA stream into records and
 * wrap each in a handler with a running sequence number. The constructors fix four flags from the
 * payment type, and those flags then steer recipient-country lookup, account validation,
 * order/file type choice and originator building. Mutators edit the shared `payment` record in
 * place, and `buildPaymentData` serialises that record again, so any change made before it is
 * called ends up in the written bytes.
 */
package models.payments;

import controllers.Recipients;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.sepa.SepaDebitType;
import de.businesslogics.banking.api.sepa.SepaOriginatorData;
import de.businesslogics.banking.api.sepa.SepaSchemeHandler;
import de.businesslogics.banking.api.sepa.SepaSequenceType;
import de.businesslogics.banking.cfonb.api.CfonbApi;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PaymentApiMessages;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.banking.sepa.api.ChequeRecipientData;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.sepa.api.SepaForeignRecipientData;
import de.businesslogics.banking.sepa.api.SepaMandateData;
import de.businesslogics.banking.sepa.api.SepaPaymentPrinter;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import de.businesslogics.format.sepa.GeneralSEPAExtractor;
import de.businesslogics.format.sepa.GeneralSEPAWriter;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAUtil;
import de.businesslogics.format.sepa.SepaCountry;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.Currency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.xml.sax.SAXException;

/**
 * Handler for SEPA payment
 */
public class SepaPaymentHandler extends PaymentHandler<SEPAPaymentData> {


    /**
     * Fixed at construction and never changed. `isForeignSepa` is also true for relay transfers.
     * `isCheque` makes account validation require an empty IBAN, and `isFrench` switches the
     * order/file type choice for older bank protocol versions.
     */
    private final boolean isFrench, isForeignSepa, isCheque, isRelay;

    /**
     * True for any type the SEPA API classes as either credit or debit; anything else must go to a
     * different handler.
     */
    protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType){
        return SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType);
    }

    /**
     * open an input stream with uploaded payments and parse the sepa data into payment handlers
     * @param is the input stream with sepa payments
     * @return PaymentHandler list
     * @throws PaymentException in case of parsing errors
     */
    protected static List<SepaPaymentHandler> getSepaHandlers(InputStream is, PaymentTransferType.PmtType pmtType) throws PaymentException{
        // Each parsed record becomes its own handler, and sequence numbers run 1, 2, 3… in stream
        // order. A stream with three payments therefore yields handlers numbered 1 to 3, and an
        // empty stream yields an empty list.
        List<SepaPaymentHandler> result = new ArrayList<>();
        int sequenceNumber = 1;
        for(SEPAPaymentData pmt : getPaymentDataFromInputStream(is, pmtType))
            result.add(new SepaPaymentHandler(pmtType, pmt, sequenceNumber++));
        return result;
    }

    /**
     * The boolean passed to `SepaApi.getPaymentData` selects debit parsing (true) or credit
     * parsing (false). A type that is neither is rejected before any bytes are read.
     */
    protected static List<SEPAPaymentData> getPaymentDataFromInputStream(InputStream is, PaymentTransferType.PmtType pmtType) throws PaymentException{
        try{
            if(SepaApi.isDebitPmtType(pmtType))
                return SepaApi.getPaymentData(true, is);
            else if(SepaApi.isCreditPmtType(pmtType))
                return SepaApi.getPaymentData(false, is);
            else
                throw new PaymentException("Unknown payment type: " + pmtType.name());
        } catch (SAXException | IOException e) {
            // XML and I/O failures are both wrapped, so callers only ever handle
            // `PaymentException` from parsing.
            throw new PaymentException("Failed to parse SEPA payments from input stream!", e);
        }
    }


    /**
     * Builds from stored raw bytes and takes the relay flag from the payment type alone, unlike
     * the constructor below, which asks the parsed record.
     */
    protected SepaPaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber) throws PaymentException {
        super(pmtType, rawPaymentData, sequenceNumber);
        this.isFrench = CfonbApi.isCfonbPmtType(pmtType);
        this.isRelay = PaymentTransferType.PmtType.RELAY_TRANSFER.equals(pmtType);
        this.isForeignSepa = SepaApi.isForeignPayment(pmtType) || isRelay;
        this.isCheque = SepaApi.isChequePayment(pmtType);
    }

    /**
     * Builds around an already parsed record, as `getSepaHandlers` does. Here relay status comes
     * from the record itself, so a relay payment is detected even when `pmtType` is not
     * `RELAY_TRANSFER`.
     */
    protected SepaPaymentHandler(PaymentTransferType.PmtType pmtType, SEPAPaymentData payment, int sequenceNumber){
        super(payment, sequenceNumber);
        this.isFrench = CfonbApi.isCfonbPmtType(pmtType);
        this.isRelay = payment.isRelayPayment();
        this.isForeignSepa = SepaApi.isForeignPayment(pmtType) || isRelay;
        this.isCheque = SepaApi.isChequePayment(pmtType);
    }


    @Override
    public String getOriginator() {
        return payment.getOriginator();
    }


    @Override
    public boolean setOriginator(PaymentOriginator paymentOriginator){
        // Only SEPA and MANDATE originators are accepted. Any other type, or null, leaves the
        // payment unchanged and returns false.
        if(paymentOriginator != null && (paymentOriginator.getPaymentType() == PaymentType.SEPA || paymentOriginator.getPaymentType() == PaymentType.MANDATE)){
            SepaOriginatorData sepaOriginator = new SepaOriginatorData();
            try {
                sepaOriginator.setPaymentOriginator(paymentOriginator);
                // The originator name also becomes the initiating party. The creditor id is copied
                // only for debits, because a credit transfer carries none.
                payment.setOriginator(sepaOriginator.getName());
                payment.setInitiatingParty(sepaOriginator.getName());
                if(!isCredit())
                    payment.setCreditorId(sepaOriginator.getCreditorId());
                payment.setOriginatorAddressData(sepaOriginator.getAddress());
                return true;
            } catch (IOException e) {
                // A load failure is logged, not thrown, and the method falls through to return
                // false.
                BLLoggerPlay.error("Failed to load SEPA originator information for originator " + paymentOriginator.getId() + "!", e);
            }
        }
        return false;
    }

    @Override
    public Account getOriginatorAccount(BankSettings bankSettings) {
        // The account currency is preferred, with the payment currency as fallback. The lookup
        // first demands an IBAN and currency match, then retries by IBAN with a null currency if
        // nothing matched.
        Currency accountCurrency = payment.getAccountCurrency() != null ? payment.getAccountCurrency() : payment.getCurrency();
        Account account = Account.findAccountByIban(bankSettings, payment.getOriginatorIban(), accountCurrency.getCurrencyCode());
        return account == null ? Account.findAccountByIban(bankSettings, payment.getOriginatorIban(), null) : account;
    }

    @Override
    public String getOriginatorAccount() {
        // Builds a display string from the originator BIC, IBAN and payment currency without a
        // database lookup.
        return Account.getInternationalDisplayName(payment.getOriginatorBic(),payment.getOriginatorIban(),payment.getCurrency().getCurrencyCode(), null, false, false, false);
    }

    @Override
    public boolean setOriginatorAccount(Account account) {
        // An account without an IBAN cannot serve as a SEPA originator and is rejected with false.
        if(account != null && account.getIban() != null){
            payment.setOriginatorIban(account.getIban());
            payment.setOriginatorBic(account.getBic());
            // Stores the account's own currency separately from the payment currency, which
            // `getOriginatorAccount(BankSettings)` later reads first.
            payment.setAccountCurrency(Currency.getInstance(account.getCurrency()));
            return true;
        }
        return false;
    }

    @Override
    public String getRecipientAccountNumber() {
        return payment.getRecipientIban();
    }

    @Override
    public String getRecipientBankcode() {
        return payment.getRecipientBic();
    }

    @Override
    public String getAccountRepresentation(Account account) {
        if(account != null)
            return Account.getInternationalDisplayName(account, false, false, false);
        // With no stored account, a transient account is assembled from the payment's originator
        // IBAN, BIC and currency, only to reuse the shared display formatting.
        Account dummyAccount = new Account();
        dummyAccount.setIban(payment.getOriginatorIban());
        dummyAccount.setBic(payment.getOriginatorBic());
        if(payment.getCurrency() != null){
            dummyAccount.setCurrency(payment.getCurrency().getCurrencyCode());
        }
        return Account.getInternationalDisplayName(dummyAccount, false, false, false);
    }

    @Override
    public boolean isSalaryPayment() {
        return SEPAUtil.isSalaryPayment(payment.getPaymentCategory(),payment.getPurposeCode());
    }

    @Override
    public boolean isCredit() {
        return payment.isCredit();
    }

    @Override
    public boolean isUrgent(PaymentTransferType.PmtType pmtType) {
        return SepaApi.isUrgent(pmtType);
    }

    @Override
    public String getRecipientAccount() {
        Account account = new Account();
        account.setIban(payment.getRecipientIban());
        account.setBic(payment.getRecipientBic());
        return Account.getInternationalDisplayName(account, false, false, false);
    }

    @Override
    public String getRecipientNameAndAccount() {
        Account account = new Account();
        account.setIban(payment.getRecipientIban());
        account.setBic(payment.getRecipientBic());
        String accountNumber = Account.getInternationalDisplayName(account, false, false, false);
        return payment.getRecipient() + " (" + IbanUtil.formatIfIBAN(accountNumber) + ")";
    }

    @Override
    public String getRecipient() {
        return payment.getRecipient();
    }

    @Override
    public String getRecipientCountry() {
        // Country resolution order: the address country for foreign/relay payments, then the first
        // two IBAN characters, then BIC characters 5–6 (the country code in the ISO 9362 layout).
        // For example, IBAN "FR76…" gives "FR", and BIC "DEUTDEFF" with no IBAN gives "DE".
        if(isForeignSepa && payment.getRecipientAddressData() != null) {
            return payment.getRecipientAddressData().getCountry();
        } else if(payment.getRecipientIban() != null && payment.getRecipientIban().length() >= 2) {
            return payment.getRecipientIban().substring(0, 2);
        } else if(payment.getRecipientBic() != null && payment.getRecipientBic().length() >= 6){
            return payment.getRecipientBic().substring(4, 6);
        } else {
            return null;
        }
    }

    @Override
    public Date getExecutionDate() {
        return payment.getExecutionDate();
    }

    @Override
    public BigDecimal getAmount() {
        return payment.getAmount();
    }

    @Override
    public void setAmount(BigDecimal amount) {
        payment.setAmount(amount);
    }

    @Override
    public String getCurrencyCode() {
        // Falls back to the EUR constant when the record has no currency.
        if(payment.getCurrency() != null){
            return payment.getCurrency().getCurrencyCode();
        }
        return SEPAPaymentData.EUR.getCurrencyCode();
    }

    @Override
    public String getPurpose() {
        return payment.getPurpose();
    }

    @Override
    public String getPurposeReference() {
        return payment.getPurposeReference();
    }

    @Override
    public String getPurposeOrReference() {
        // Structured (creditor-reference) purposes live in a separate field, so the reference is
        // returned instead of the free text when one exists.
        return hasStructuredPurpose() ? payment.getPurposeReference() : payment.getPurpose();
    }

    @Override
    public boolean hasStructuredPurpose() {
        return payment.hasStructuredPurpose();
    }

    @Override
    public void setPurpose(List<String> purpose) {
        // Only the first line is used, cut to 140 characters. A 150-character line keeps its first
        // 140, and a null or empty list clears the purpose.
        if(purpose != null && !purpose.isEmpty()){
            String purposeLine = purpose.getFirst();
            if(purposeLine.length() > 140){
                payment.setPurpose(purposeLine.substring(0, 140));
            } else {
                payment.setPurpose(purposeLine);
            }
        } else {
            payment.setPurpose(null);
        }
    }

    @Override
    public boolean isSingleBooking() {
        return payment.displayAsSingleBooking();
    }

    /**
     * Edits whichever field `getPurposeOrReference` would show. An empty or null `what` replaces
     * the whole value with `by`, while a non-empty `what` substitutes every occurrence in the
     * current text. Both paths cut the result to 140 characters and return true only if the stored
     * value actually changed.
     */
    @Override
    public boolean replaceInPurpose(String what, String by) {
        final int maxPurposeLength = 140;
        // A null replacement is treated as deletion of the matched text.
        if(by == null)
            by = "";
        boolean useReference = payment.hasStructuredPurpose();
        String currentPurpose = useReference ? payment.getPurposeReference() : payment.getPurpose();
        if(what == null || what.isEmpty()){
            by = by.substring(0, Math.min(by.length(), maxPurposeLength));
            if(!by.equals(currentPurpose)){
                if(useReference){
                    payment.setPurposeReference(by);
                } else {
                    payment.setPurpose(by);
                }
                return true;
            }
        } else {
            // Substitution needs existing text; an empty or null purpose reports no change.
            if(currentPurpose != null && !currentPurpose.isEmpty()){
                String replace = currentPurpose.replace(what, by);
                replace = replace.substring(0, Math.min(replace.length(), maxPurposeLength));
                if(!replace.equals(currentPurpose)){
                    if(useReference){
                        payment.setPurposeReference(replace);
                    } else {
                        payment.setPurpose(replace);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For protocol H005 and newer the bank always gets "BTU". Otherwise French (CFONB) types get
     * "FUL" and all other types keep the given type. This pairs with `getFileFormat`, which
     * supplies the file format exactly where the order type is replaced.
     */
    protected String getOrderType(String orderOrFileType, BankSettings bank) {
        if(BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())){
            return "BTU";
        } else if(this.isFrench){
            return "FUL";
        } else {
            return orderOrFileType;
        }
    }

    /**
     * Returns the original type as file format whenever `getOrderType` substitutes a generic order
     * type. Otherwise it returns null, because the order type itself then identifies the format.
     */
    protected String getFileFormat(String orderOrFileType, BankSettings bank) {
        if(BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())){
            return orderOrFileType;
        } else if(this.isFrench) {
            return orderOrFileType;
        } else {
            return null;
        }
    }

    public void print(BLDocument document, Locale locale, String orderOrFileType, SignedPayment signedPayment) throws PDFException {
        // Delegates layout to the SEPA printer, passing the live record rather than the signed
        // copy's stored bytes.
        new SepaPaymentPrinter(locale, orderOrFileType).printPayment(document, signedPayment, payment, null);
    }

    public void setEarliestExecutionDate(Date executionDate, BankSettings bank, PaymentProperties paymentProperties) {
        // The SEPA version depends on the bank and the derived payment type. Together with
        // credit/debit, debit and sequence type and the configured debit lead time, it decides how
        // far the requested date is moved forward, and the result overwrites the execution date.
        Date earliestExecutionDate = SEPAUtil.getValidExecutionDate(SepaSchemeHandler.getSepaVersion(bank, SepaApi.getPmtType(payment, bank.getCountryCode())), isCredit(), payment.getDebitType(), payment.getSequenceType(), executionDate, SepaApi.getLeadTimeForDebits(paymentProperties));
        payment.setExecutionDate(earliestExecutionDate);
    }

    public boolean isExecutionDateExceeded(final PaymentProperties paymentProperties, final String orderType) {
        if (payment.getExecutionDate() != null) {
            // A missing properties object or bank is passed on as null rather than failing here; a
            // payment without an execution date is never reported as exceeded.
            BankSettings bank = paymentProperties == null ? null : paymentProperties.getBank();

            String countryCode = bank == null ? null : bank.getCountryCode();

            return SEPAUtil.isExecutionDateTooOld(SepaSchemeHandler.getSepaVersion(bank, SepaApi.getPmtType(payment, countryCode)), payment.isCredit(), payment.getDebitType(),
                    payment.getSequenceType(), payment.getExecutionDate(), SepaApi.getLeadTimeForDebits(paymentProperties));
        }
        return false;
    }


    /**
     * Moves the execution date back by the configured maximum offset in days and checks whether
     * today is still before that. For example, a date 30 days ahead with a limit of 20 gives a
     * point 10 days ahead, so the payment is too early. `paymentProperties` must be non-null once
     * a date is set.
     */
    public boolean isExecutionDateTooEarly(PaymentProperties paymentProperties) {
        if (payment.getExecutionDate() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(payment.getExecutionDate());
            cal.add(Calendar.DAY_OF_MONTH, - paymentProperties.getSepaMaxExecDate());
            return new Date().before(cal.getTime());
        }
        return false;
    }


    public String getCorrectionMessage(PaymentProperties paymentProperties, Locale locale) {
        // A message applies only to debits of type COR1 when the bank's SEPA version is 3.0 or
        // newer, where such debits are converted to CORE. In every other case null is returned.
        if(paymentProperties != null && !payment.isCredit() &&
                SepaDebitType.COR1 == SepaDebitType.valueOf(payment.getDebitType())) {

            BankSettings bank = paymentProperties.getBank();

            String countryCode = bank.getCountryCode();

            if (GeneralSEPAWriter.isVersion30orNewer(SepaSchemeHandler.getSepaVersion(bank, SepaApi.getPmtType(payment, countryCode)))) {
                return PaymentApiMessages.getString(locale, "OpenPayments.conversion.sepaCor1ToCore");
            }
        }
        return null;
    }

    public int getMaxExecutionDateOffset(PaymentProperties paymentProperties) {
        return paymentProperties.getSepaMaxExecDate();
    }

    /**
     * The debit type is switched to CORE before the payment type is derived again, so the stored
     * type reflects CORE. The SEPA data is then rewritten from the changed record and saved, which
     * keeps stored bytes, order type "CDD" and payment type consistent.
     */
    public void correctPayment(OpenPayment vo, User user) throws PaymentException {
        payment.setDebitType(SepaDebitType.CORE.name());
        vo.setOrderType("CDD");

        String bankCountryCode = vo.getBank().getCountryCode();
        vo.setPmtType(SepaApi.getPmtType(payment,bankCountryCode));

        vo.setPaymentData(buildPaymentData(vo.getBank()));
        vo.save(user, false);
    }


    @Override
    public SepaOriginatorData buildOriginator(Tenant tenant) throws PaymentException {
        // Reuses a stored SEPA originator with the same name in the tenant. If there is none, an
        // unsaved one is created only to carry name, type and tenant into the originator data.
        PaymentOriginator paymentOriginator = PaymentOriginator.findOriginatorByName(PaymentType.SEPA, payment.getOriginator(), tenant);
        if(paymentOriginator == null){
            paymentOriginator = new PaymentOriginator();
            paymentOriginator.setPaymentType(PaymentType.SEPA);
            paymentOriginator.setName(payment.getOriginator());
            paymentOriginator.setTenant(tenant);
        }
        SepaOriginatorData sepaOriginator = new SepaOriginatorData();
        try {
            sepaOriginator.setPaymentOriginator(paymentOriginator);
            sepaOriginator.addAddress(payment.getOriginatorAddressData());
        } catch (IOException e) {
            throw new PaymentException("Failed to load SEPA originator info!", e);
        }
        sepaOriginator.setCreditorId(payment.getCreditorId());

        // For relay payments the forwarding agent's BIC becomes the sender BIC.
        if(isRelay) {
            sepaOriginator.setSenderBic(payment.getForwardingAgentBic());
        }

        return sepaOriginator;
    }

    @Override
    public RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType, Tenant tenant, List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException {
        PaymentRecipient paymentRecipient = null;
        // Lookup order: by explicit id within the admissible tenants, then by name and IBAN. A
        // SEPA search also matches MANDATE recipients, so a mandate recipient can be reused for a
        // transfer.
        if(!forceNewRecipient){
            if(recipientId != null){
                paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
            }
            if(paymentRecipient == null){
                List<PaymentType> paymentTypeList;
                if(paymentType == PaymentType.SEPA){
                    paymentTypeList = List.of(PaymentType.SEPA, PaymentType.MANDATE);
                } else {
                    paymentTypeList = Collections.singletonList(paymentType);
                }
                paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(paymentTypeList, payment.getRecipient(), payment.getRecipientIban(), null, admissibleTenants);
            }
        }
        // A match counts as a modification, so with modification disallowed the caller gets null
        // instead of changed data. With `forceNewRecipient` no lookup happens and this check never
        // fires.
        if(!allowRecipientModification && paymentRecipient != null){
            return null;
        }

        if(paymentRecipient == null){
            paymentRecipient = new PaymentRecipient();
            paymentRecipient.setTenant(tenant);
            paymentRecipient.setPaymentType(paymentType);
            // New recipients get a display name made unique within the tenant and payment type.
            paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(payment.getRecipient(), paymentType, tenant));
        }
        // Taken from the resolved record, not the requested type, so a SEPA request that matched a
        // mandate recipient follows the mandate branch below.
        boolean isMandate = paymentRecipient.getPaymentType() == PaymentType.MANDATE;
        // Both flags are computed before the setters overwrite the stored values, otherwise they
        // would always be false.
        boolean recipientNameChanged = !payment.getRecipient().equals(paymentRecipient.getName());
        paymentRecipient.setName(payment.getRecipient());
        boolean recipientIbanChanged = !Objects.equals(payment.getRecipientIban(), paymentRecipient.getAccountNumber());
        paymentRecipient.setAccountNumber(payment.getRecipientIban());
        paymentRecipient.setBankCode(payment.getRecipientBic());

        // A mandate id is stored whenever one is present or the type is MANDATE. If another
        // recipient in the tenant already holds that id, null is returned so two records never
        // share one mandate.
        if(paymentType == PaymentType.MANDATE || ((payment.getMandateId() != null && !payment.getMandateId().isEmpty())) ){
            paymentRecipient.setSepaMandateId(payment.getMandateId());
            PaymentRecipient mandate = PaymentRecipient.findSepaMandateByMandateId(payment.getMandateId(), tenant);
            if(mandate != null && !Objects.equals(mandate.getId(), paymentRecipient.getId())){
                return null;
            }
        }

        try {
            if(paymentType == PaymentType.SEPA && !isMandate){
                SepaRecipientData recipientData = new SepaRecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setAddress(payment.getRecipientAddressData());
                recipientData.setMandateSignDate(payment.getMandateSignDate());
                recipientData.setSequenceType(payment.getSequenceType());
                recipientData.setPurpose(this.getPurpose());
                recipientData.setLeiNumber(this.getRecipientLei());
                Recipients.updateVopStatusAfterRecipientChanged(recipientData, recipientIbanChanged, recipientNameChanged);
                return recipientData;
            } else if (paymentType == PaymentType.MANDATE || isMandate){
                SepaMandateData recipientData = new SepaMandateData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setAddress(payment.getRecipientAddressData());
                recipientData.setPurpose(this.getPurpose());
                recipientData.setLeiNumber(this.getRecipientLei());
                // Mandate-specific terms (sign date, sequence type, mandate type, creditor id and
                // name) are copied only when the requested type is MANDATE, not when a SEPA
                // request merely matched a mandate recipient.
                if(paymentType == PaymentType.MANDATE) {
                    recipientData.setMandateSignDate(payment.getMandateSignDate());
                    recipientData.setSequenceType(SepaSequenceType.getByName(payment.getSequenceType()));
                    recipientData.setMandateType(SepaDebitType.getByName(payment.getDebitType()));
                    recipientData.setCreditorId(payment.getCreditorId());
                    recipientData.setCreditor(payment.getOriginator());
                }
                return recipientData;
            } else if (paymentType == PaymentType.SEPA_FOREIGN){
                SepaForeignRecipientData recipientData = new SepaForeignRecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setName(payment.getRecipient());
                recipientData.addAddress(payment.getRecipientAddressData());
                recipientData.setClearingSystemId(payment.getRecipientClearingSystemId());
                recipientData.setBankName(payment.getRecipientBankName());
                recipientData.addBankAddress(payment.getRecipientBankAddressData());
                recipientData.setPurpose(this.getPurpose());
                recipientData.setFeeType(payment.getChargeBearer());
                recipientData.setLeiNumber(this.getRecipientLei());
                recipientData.setIntermediaryBic(payment.getIntermediaryBic());
                return recipientData;
            } else if (paymentType == PaymentType.CHEQUE){
                ChequeRecipientData recipientData = new ChequeRecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setName(payment.getRecipient());
                recipientData.addAddress(payment.getRecipientAddressData());
                recipientData.setPurpose(this.getPurpose());
                recipientData.setFeeType(payment.getChargeBearer());
                return recipientData;
            } else {
                // Only SEPA, MANDATE, SEPA_FOREIGN and CHEQUE are valid here; any other type fails
                // instead of returning partial data.
                throw new PaymentException("Invalid payment type for SEPA recipients: " + paymentType.name());
            }
        } catch (IOException e) {
            throw new PaymentException("Failed to load SEPA recipient info!", e);
        }
    }

    @Override
    public byte[] buildPaymentData(BankSettings bank) throws PaymentException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            // A version recorded on the parsed record wins. Otherwise one is chosen from the
            // payment and bank, so re-serialising an upload keeps its original format.
            GeneralSEPAWriter.Version sepaVersion = payment.getSepaVersion();
            if(sepaVersion == null){
                sepaVersion = SepaApi.getSEPAVersionForPayment(payment, bank);
            }
            GeneralSEPAWriter.write(sepaVersion, payment, baos);
        } catch (IOException e) {
            throw new PaymentException("Failed to write SEPA payment information: " + e.getLocalizedMessage(), e);
        } finally {
            try{
                // Closing happens in finally so it also runs when writing fails. A close failure
                // is only logged, leaving the write outcome as the result.
                baos.close();
            } catch (IOException e){
                BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
            }
        }
        // Read after the stream is closed, which a byte array stream still allows.
        return baos.toByteArray();
    }

    @Override
    public boolean updatePaymentAfterGeneration() {
        // Once generated, the mandate-amendment fields (original creditor, creditor id, mandate
        // id, IBAN, BIC and the change flags) are cleared so the next generation no longer reports
        // the amendment. True tells the caller the record changed.
        if(payment.hasModifiedMandate()){
            payment.setOriginalCreditor(null);
            payment.setOriginalCreditorId(null);
            payment.setOriginalMandateId(null);
            payment.setOriginalRecipientIban(null);
            payment.setOriginalRecipientBic(null);
            payment.setRecipientAccountHasChanged(false);
            payment.setRecipientBankHasChanged(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean checkRecipientAccount(){
        if(isCheque){
            // cheque payments must not carry an IBAN
            return payment.getRecipientIban() == null || payment.getRecipientIban().isEmpty();
        } else if(isForeignSepa){
            //for foreign Sepa payments we just check if its filled
            return payment.getRecipientIban() != null && !payment.getRecipientIban().isEmpty();
        } else {
            // Domestic SEPA needs a checksum-valid IBAN whose two-letter prefix is a SEPA country.
            // For example, a valid IBAN starting with a non-SEPA country code is rejected.
            return payment.getRecipientIban() != null && IbanUtil.checkIban(payment.getRecipientIban()) && SepaCountry.isSepaCountry(payment.getRecipientIban().substring(0, 2));
        }
    }

    @Override
    protected SEPAPaymentData loadPayment(PaymentTransferType.PmtType pmtType, byte[] paymentData) throws PaymentException {
        InputStream bais = new ByteArrayInputStream(paymentData);
        try{
            // Credit types go through the credit-transfer extractor and debit types through the
            // debit extractor. Other types produce null rather than an error.
            if(SepaApi.isCreditPmtType(pmtType))
                return GeneralSEPAExtractor.getPaymentFromCCT(bais);
            else if(SepaApi.isDebitPmtType(pmtType))
                return GeneralSEPAExtractor.getDebitPayment(bais);
            else
                return null;
        } catch (Exception e) {
            // Any extractor exception, not only I/O, becomes a `PaymentException` that carries its
            // message.
            throw new PaymentException("Failed to load SEPA payment: " + e.getLocalizedMessage(), e);
        } finally {
            try{
                bais.close();
            } catch (IOException e) {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
            }
        }
    }

    @Override
    protected String loadReference(int sequenceNumber) {
        // Sequence numbers start at 1, so zero or a negative value means no reference can be
        // generated.
        if(sequenceNumber > 0)
            return SepaApi.getPaymentReference(payment, sequenceNumber);
        else
            return null;
    }

    @Override
    protected boolean internalResetReference() {
        // Clearing the end-to-end id lets a fresh reference be assigned later.
        payment.setEndToEndId(null);
        return true;
    }


    @Override
    public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
       // Derives the type from the record's content, using the given type as fallback input.
       return SepaApi.getPmtType(payment, defaultType);
    }

    @Override
    public void updateSignedPayment(SignedPayment signedPayment) throws PaymentException {
        super.updateSignedPayment(signedPayment);
        // Adds the payment-information id on top of what the base class copies, so the signed copy
        // can be matched to its batch.
        signedPayment.setPmtInfId(payment.getPmtInfId());
    }

    /**
     * The address-line helpers are called with null as their second argument. These getters are
     * not called in this class.
     */
    @SuppressWarnings("unused")
    public String getOriginatorAddressLine1(){
        return PaymentUtils.getDKAddressLine1(payment.getOriginatorAddressData(), null);
    }

    @SuppressWarnings("unused")
    public String getOriginatorAddressLine2(){
        return PaymentUtils.getDKAddressLine2(payment.getOriginatorAddressData(), null);
    }

    @SuppressWarnings("unused")
    public String getOriginatorAddressCountry(){
        // Reads the address directly, so a record without originator address data must not reach
        // this getter.
        return payment.getOriginatorAddressData().getCountry();
    }

    @SuppressWarnings("unused")
    public String getRecipientAddressLine1(){
        return PaymentUtils.getDKAddressLine1(payment.getRecipientAddressData(), null);
    }

    @SuppressWarnings("unused")
    public String getRecipientAddressLine2(){
        return PaymentUtils.getDKAddressLine2(payment.getRecipientAddressData(), null);
    }

    /**
     * Also used by `buildRecipient` to copy the LEI into every recipient type except cheques.
     */
    @SuppressWarnings("unused")
    public String getRecipientLei(){
        return payment.getRecipientLei();
    }

    @SuppressWarnings("unused")
    public String getRecipientAddressCountry(){
        // Like the originator variant, this requires recipient address data to be present.
        return payment.getRecipientAddressData().getCountry();
    }
}
