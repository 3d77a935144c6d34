/*
 * Adapts DTAZV foreign credit transfers to the generic PaymentHandler contract, so that each
 * handler wraps one DTAZVPayment held in the inherited payment field. getDtazvHandlers reads a DTA
 * stream and splits every payment into single-transaction copies that share the header values, and
 * the instance methods then read and write the first transaction of that payment. Setters for
 * originator, account, purpose and execution date write to the header, to the transaction, or to
 * both where the format stores a value twice. loadPayment parses raw bytes into a payment and
 * buildPaymentData writes it back with DTAWriter. buildOriginator and buildRecipient map payment
 * fields onto stored originator and recipient records.
 */
package models.payments;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.CountriesLoader;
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
import de.businesslogics.banking.dta.api.DtazvApi;
import de.businesslogics.banking.dta.api.DtazvOriginatorData;
import de.businesslogics.banking.dta.api.DtazvPaymentPrinter;
import de.businesslogics.banking.dta.api.DtazvRecipientData;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.format.dta.DTAReader;
import de.businesslogics.format.dta.DTAWriter;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;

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

import models.DtazvPaymentForm;

/**
 * Class implements payment handler for DTAZV credit transfers.
 */
public final class DtazvPaymentHandler extends PaymentHandler<DTAZVPayment> {
    
    /**
     * @see PaymentHandler#handlesPmtType(de.businesslogics.banking.database.vo.PaymentTransferType.PmtType)
     */
    static boolean handlesPmtType(PaymentTransferType.PmtType type) {
        // Whether a transfer type counts as DTAZV is decided entirely by DtazvApi, so this handler
        // and the API cannot disagree.
        return DtazvApi.isDtazvPmtType(type);
    }

    /**
     * Creates a list of DTAZV payment handlers from the specified input stream,
     * one handler per transaction.
     */
    static List<DtazvPaymentHandler> getDtazvHandlers(InputStream paymentData) throws PaymentException {
        List<DtazvPaymentHandler> result = new ArrayList<DtazvPaymentHandler>();
        try {
            DTAReader reader = new DTAReader(paymentData);
            // The counter is shared across all payments in the stream and is not reset per
            // payment, so a stream holding payments with 2 and 3 transactions yields handlers
            // numbered 1, 2, 3, 4 and 5.
            int sequenceNumber = 1;
            DTAZVPayment payment;
            do {
                // The loop treats a null result as the end of the input, so the stream is read
                // payment by payment until readFrom finds nothing more.
                payment = DTAZVPayment.readFrom(reader);
                // if a payment has been read successfully, create a handler 
                // for each of its transactions
                if (payment != null) {
                    for (DTAZVTransaction transaction: payment.getTransactions()) {
                        // Each copy receives the header values set below and then the current
                        // transaction, so a handler later sees its own transaction through
                        // getTransactions().getFirst().
                        DTAZVPayment toAdd = new DTAZVPayment();
                        toAdd.setCreationDate(payment.getCreationDate());
                        toAdd.setExecutionDate(payment.getExecutionDate());
                        toAdd.setOriginator(payment.getOriginator());
                        toAdd.setOriginator2(payment.getOriginator2());
                        toAdd.setOriginator3(payment.getOriginator3());
                        toAdd.setOriginator4(payment.getOriginator4());
                        toAdd.setSequentialNumber(payment.getSequentialNumber());
                        toAdd.setBlz(payment.getBlz());
                        toAdd.setCustomerNumber(payment.getCustomerNumber());
                        toAdd.getTransactions().add(transaction);
                        // The postfix increment hands the current number to this handler and
                        // advances the counter for the next transaction.
                        result.add(new DtazvPaymentHandler(toAdd, sequenceNumber++));
                    }
                }
            // continue reading payments until no further payment is found
            } while (payment != null);
        } catch (IOException e) {
            // Handlers built before the read error are discarded and the caller only gets the
            // exception.
            throw new PaymentException("Failed to parse DTAZV payments from input stream!", e);
        }
        return result;
    }
    
    /**
     * @see PaymentHandler(de.businesslogics.banking.database.vo.PaymentTransferType.PmtType, byte[], int)
     */
    DtazvPaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber)
            throws PaymentException {
        // Parsing of the raw bytes happens through the superclass, which relies on loadPayment
        // below.
        super(pmtType, rawPaymentData, sequenceNumber);
    }
    
    /**
     * Constructor for an already parsed payment.
     */
    DtazvPaymentHandler(DTAZVPayment payment, int sequenceNumber) {
        // Used by getDtazvHandlers for payments that are already split into one transaction each.
        super(payment, sequenceNumber);
    }

    @Override
    public String getOriginator() {
        // Only the first originator line is returned, and the name2, street and town lines are
        // left out.
        return payment.getOriginator();
    }

    /**
     * @see PaymentHandler#setOriginator(PaymentOriginator)
     */
    @Override
    public boolean setOriginator(PaymentOriginator paymentOriginator) {
        // A null originator or one of another payment type is rejected with false, and the payment
        // is left unchanged.
        if ((paymentOriginator != null) && (paymentOriginator.getPaymentType() == PaymentType.DTAZV)) {
            DtazvOriginatorData dtazvOriginator = new DtazvOriginatorData();
            try {
                // This call can fail with IOException before any setter runs, so on failure the
                // payment keeps its previous originator data.
                dtazvOriginator.setPaymentOriginator(paymentOriginator);
                // The four originator header lines receive name, second name, street and town in
                // that order, while the contact is stored on the first transaction.
                payment.setOriginator(dtazvOriginator.getName());
                payment.setOriginator2(dtazvOriginator.getName2());
                payment.setOriginator3(dtazvOriginator.getStreet());
                payment.setOriginator4(dtazvOriginator.getTown());
                payment.getTransactions().getFirst().setContact(dtazvOriginator.getContact());
                return true;
            }
            catch (IOException e) {
                // After logging, control falls through to the final return, so the caller sees
                // false just as for a rejected originator.
                BLLoggerPlay.error("Failed to load DTAZV originator information for originator " 
                        + paymentOriginator.getId() + "!", e);
            }
        }
        return false;
    }

    @Override
    public Account getOriginatorAccount(BankSettings bankSettings) {
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        // The account currency is preferred, with the transfer currency as fallback, so a
        // transaction with no account currency and currency USD is looked up as a USD account.
        String accountCurrency = (transaction.getAccountCurrency() != null) 
                ? transaction.getAccountCurrency() : transaction.getCurrency();
        // This lookup uses the transaction's bank code, while the display variant below uses the
        // header bank code, and setOriginatorAccount keeps the two equal.
        Account account = Account.findGermanAccount(bankSettings, String.valueOf(transaction.getBlz()), 
                String.valueOf(transaction.getAccount()), accountCurrency);
        if (account == null) {
            // If no account matches with the currency, the search is repeated with null passed as
            // currency, and the result can still be null.
            account = Account.findGermanAccount(bankSettings, String.valueOf(transaction.getBlz()),
                    String.valueOf(transaction.getAccount()), null);
        }
        return account;
    }

    @Override
    public String getOriginatorAccount() {
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        // The account currency is passed through unchanged and may be null here, because this
        // method has no fallback to the transfer currency.
        return Account.getGermanDisplayName(String.valueOf(payment.getBlz()), 
                String.valueOf(transaction.getAccount()), transaction.getAccountCurrency(), null, false, false);
    }

    @Override
    public boolean setOriginatorAccount(Account account) {
        // Both German fields must be present, and they must also be numeric or parseInt and
        // parseLong throw NumberFormatException.
        if ((account != null) && (account.getGermanAccountNumber() != null) && (account.getGermanBankCode() != null)) {
            payment.setBlz(Integer.parseInt(account.getGermanBankCode()));
            payment.getTransactions().getFirst().setAccount(Long.parseLong(account.getGermanAccountNumber()));
            // The bank code is copied into the transaction so that the header and the transaction
            // stay in agreement for both account lookups.
            payment.getTransactions().getFirst().setBlz(payment.getBlz());
            // The account's currency becomes the transaction's account currency, which
            // getOriginatorAccount(BankSettings) then prefers over the transfer currency.
            payment.getTransactions().getFirst().setAccountCurrency(account.getCurrency());
            return true;
        }
        return false;
    }

    @Override
    public String getAccountRepresentation(Account account) {
        if (account != null) {
            return Account.getGermanDisplayName(account, true, false);
        }
        // Without an account, a temporary one is built from the payment's own account number and
        // header bank code, and it is formatted with different display flags.
        Account dummyAccount = new Account();
        dummyAccount.setGermanAccountNumber(String.valueOf(payment.getTransactions().getFirst().getAccount()));
        dummyAccount.setGermanBankCode(String.valueOf(payment.getBlz()));
        return Account.getGermanDisplayName(dummyAccount, false, false);
    }

    @Override
    public String getRecipientAccountNumber() {
        // The raw IBAN field is returned, which may include the leading slash that
        // getRecipientAccount strips.
        return payment.getTransactions().getFirst().getIban();
    }

    @Override
    public String getRecipientNameAndAccount() {
        String iban = payment.getTransactions().getFirst().getIban();
        // A leading slash is dropped before formatting, so "/ABC123" becomes "ABC123" and a null
        // IBAN gives "Name ()".
        if ((iban != null) && iban.startsWith("/")) {
            iban = iban.substring(1);
        }
        return payment.getTransactions().getFirst().getRecipient() + " (" + ((iban == null) ? "" : IbanUtil.formatIfIBAN(iban)) + ")";
    }

    @Override
    public String getRecipientBankcode() {
        return payment.getTransactions().getFirst().getBic();
    }

    @Override
    public String getRecipientAccount() {
        Account account = new Account();
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        // strip a leading slash from the IBAN
        if ((transaction.getIban() != null) && (!transaction.getIban().isEmpty()) 
                && (transaction.getIban().charAt(0) == '/')) {
            account.setIban(transaction.getIban().substring(1));
        } else {
            account.setIban(transaction.getIban());
        }
        account.setBic(transaction.getBic());
        // The account holds only IBAN and BIC, so the display name is built from these two values,
        // and buildRecipient uses it as the recipient account number.
        return Account.getDefaultDisplayName(account);
    }

    @Override
    public boolean isSalaryPayment() {
        // DTAZV transfers are never treated as salary payments, as urgent, or as debits.
        return false;
    }

    @Override
    public boolean isCredit() {
        return true;
    }

    @Override
    public boolean isUrgent(PaymentTransferType.PmtType pmtType) {
        return false;
    }

    @Override
    public Date getExecutionDate() {
        return payment.getExecutionDate();
    }

    @Override
    public String getRecipient() {
        return payment.getTransactions().getFirst().getRecipient();
    }

    @Override
    public BigDecimal getAmount() {
        return payment.getTransactions().getFirst().getAmount();
    }

    @Override
    public void setAmount(BigDecimal amount) {
        payment.getTransactions().getFirst().setAmount(amount);
    }

    @Override
    public String getRecipientCountry() {
        return payment.getTransactions().getFirst().getRecipientCountry();
    }

    /**
     * Payments using instruction code 91 are always reported in EUR, all 
     * others in the transaction's currency.
     */
    @Override
    public String getCurrencyCode() {
    	DTAZVTransaction transaction = payment.getTransactions().getFirst();
    	if (transaction.getInstructionCode4() == 91) {
    		return "EUR";
    	} else {
    		// This reads the same first transaction that is held in the local variable above.
    		return payment.getTransactions().getFirst().getCurrency();
    	}
    }

    @Override
    public String getPurpose() {
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        // Missing lines become empty strings, and the four lines are joined with no separator and
        // then cut to 140 characters, so "ABC" followed by three null lines gives "ABC".
        String purpose1 = (transaction.getPurpose() == null) ? "" : transaction.getPurpose();
        String purpose2 = (transaction.getPurpose2() == null) ? "" : transaction.getPurpose2();
        String purpose3 = (transaction.getPurpose3() == null) ? "" : transaction.getPurpose3();
        String purpose4 = (transaction.getPurpose4() == null) ? "" : transaction.getPurpose4();
        String fullPurpose = purpose1 + purpose2 + purpose3 + purpose4;
        return fullPurpose.substring(0, Math.min(140, fullPurpose.length()));
    }
    
    @Override
    public void setPurpose(List<String> purpose) {
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        // A null or empty list clears all four lines to null, and entries after the fourth are
        // ignored, so a two-entry list sets lines one and two and nulls lines three and four.
        if ((purpose != null) && (!purpose.isEmpty())) {
            // set purpose lines of the transaction
            transaction.setPurpose(purpose.get(0));
            if (purpose.size() > 1) {
                transaction.setPurpose2(purpose.get(1));
            } else {
                transaction.setPurpose2(null);
            }
            if (purpose.size() > 2) {
                transaction.setPurpose3(purpose.get(2));
            } else {
                transaction.setPurpose3(null);
            }
            if (purpose.size() > 3) {
                transaction.setPurpose4(purpose.get(3));
            } else {
                transaction.setPurpose4(null);
            }
        }
        else {
            transaction.setPurpose(null);
            transaction.setPurpose2(null);
            transaction.setPurpose3(null);
            transaction.setPurpose4(null);
        }
    }

    @Override
    public boolean replaceInPurpose(String what, String by) {
        // Each purpose line is kept to 35 characters, so four lines give the same 140 characters
        // that getPurpose allows.
        int maxLineLength = 35;
        int maxLineCount = 4;
        if (by == null) {
            by = "";
        }
        by = DtazvPaymentForm.convertToDtazvStringFormat(by, 140);
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        // A non-empty search string triggers a replacement inside each line, and otherwise the
        // whole purpose is rebuilt from the replacement.
        if ((what != null) && (!what.isEmpty())) {
            boolean modified = false;
            if (transaction.getPurpose() != null) {
                // Replacement is done per line, so a match split across two lines is not found,
                // and a longer result is cut at 35 characters rather than wrapped into the next
                // line, so replacing "12345" in "INVOICE 12345" by a 40-character text keeps only
                // its first 27 characters.
                String replace = transaction.getPurpose().replace(what, by);
                replace = replace.substring(0, Math.min(replace.length(), maxLineLength));
                // A line counts as changed only if its truncated result differs from the old
                // value, so the method returns true when at least one line changed.
                if (!replace.equals(transaction.getPurpose())) {
                    transaction.setPurpose(replace);
                    modified = true;
                }
            }
            if (transaction.getPurpose2() != null) {
                String replace = transaction.getPurpose2().replace(what, by);
                replace = replace.substring(0, Math.min(replace.length(), maxLineLength));
                if (!replace.equals(transaction.getPurpose2())) {
                    transaction.setPurpose2(replace);
                    modified = true;
                }
            }
            if (transaction.getPurpose3() != null) {
                String replace = transaction.getPurpose3().replace(what, by);
                replace = replace.substring(0, Math.min(replace.length(), maxLineLength));
                if (!replace.equals(transaction.getPurpose3())) {
                    transaction.setPurpose3(replace);
                    modified = true;
                }
            }
            if (transaction.getPurpose4() != null) {
                String replace = transaction.getPurpose4().replace(what, by);
                replace = replace.substring(0, Math.min(replace.length(), maxLineLength));
                if (!replace.equals(transaction.getPurpose4())) {
                    transaction.setPurpose4(replace);
                    modified = true;
                }
            }
            return modified;
        }
        // replace whole purpose with the new one
        String[] newPurpose = PaymentUtils.createDtazvPurposeLines(by);
        // update DTAZV purpose lines
        if (newPurpose.length > 0) {
            transaction.setPurpose(newPurpose[0]);
        } else {
            transaction.setPurpose("");
        }
        if (newPurpose.length > 1) {
            transaction.setPurpose2(newPurpose[1]);
        } else {
            transaction.setPurpose2("");
        }
        if (newPurpose.length > 2) {
            transaction.setPurpose3(newPurpose[2]);
        } else {
            transaction.setPurpose3("");
        }
        if (newPurpose.length > 3) {
            transaction.setPurpose4(newPurpose[3]);
        } else {
            transaction.setPurpose4("");
        }
        return true;
    }
    
    /**
     * @see PaymentHandler#getOrderType(java.lang.String, BankSettings)
     * 
     * @param orderOrFileType Given DTAZV order/file type.
     * @return Returns either order type or "BTU" depending on the bank's
     *         protocol version.
     */
    @Override
    protected String getOrderType(String orderOrFileType, BankSettings bank) {
        // protocol version H005 or newer => return BTU
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
            // For H005 or newer, the given type moves to the file format (see getFileFormat) and
            // BTU becomes the order type.
            return "BTU";
        }
        // protocol version H004 or older => return order type
        return orderOrFileType;
    }
    
    /**
     * @see PaymentHandler#getFileFormat(java.lang.String, 
     * de.businesslogics.banking.database.vo.BankSettings)
     * 
     * @param orderOrFileType Given DTAZV order/file type.
     * @return Returns either a file format or null depending on the bank's
     *         protocol version.
     */
    @Override
    protected String getFileFormat(String orderOrFileType, BankSettings bank) {
        // protocol version H005 or newer => return file type
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
            return orderOrFileType;
        }
        // protocol version H004 or older => return null
        return null;
    }
    
    @Override
    public void print(BLDocument document, Locale locale, String orderType, SignedPayment signedPayment) 
            throws PDFException {
        // The send record is taken only when a signed payment is given, and the printer receives
        // the country list for the requested locale.
        Send send = (signedPayment != null) ? signedPayment.getSend() : null;
        final DtazvPaymentPrinter printer = new DtazvPaymentPrinter(locale, CountriesLoader.getInstance(locale), orderType, send);
        printer.printPayment(document, payment, null);
    }

    @Override
    public void setEarliestExecutionDate(Date executionDate, BankSettings bank, PaymentProperties paymentProperties) {
        // The date is written to both the header and the first transaction, as given and without
        // consulting the bank or the properties.
        payment.setExecutionDate(executionDate);
        payment.getTransactions().getFirst().setExecutionDate(executionDate);
    }

    @Override
    public boolean isExecutionDateExceeded(PaymentProperties paymentProperties, String orderOrFileType) {
        if (payment.getExecutionDate() != null) {
            // The date counts as exceeded once the current time is past the execution date plus
            // one day, so an execution date of the 10th at midnight is exceeded from just after
            // the 11th at midnight, in the default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(payment.getExecutionDate());
            cal.add(Calendar.DAY_OF_MONTH, 1);
            return new Date().after(cal.getTime());
        }
        return false;
    }

    @Override
    public boolean isExecutionDateTooEarly(PaymentProperties paymentProperties) {
        if (payment.getExecutionDate() != null) {
            // The date counts as too early while the current time is more than 15 days before
            // execution, so for the 30th this holds until the 15th, which matches
            // getMaxExecutionDateOffset.
            Calendar cal = Calendar.getInstance();
            cal.setTime(payment.getExecutionDate());
            cal.add(Calendar.DAY_OF_MONTH, -15);
            return new Date().before(cal.getTime());
        }
        return false;
    }

    @Override
    public String getCorrectionMessage(PaymentProperties paymentProperties, Locale locale) {
        // never corrected
        return null;
    }

    /**
     * DTAZVs maximum execution date offset is 15 days.
     * 
     * @see PaymentHandler#getMaxExecutionDateOffset(de.businesslogics.banking.database.vo.PaymentProperties)
     * 
     * @return the maximum allowed difference between now and the execution date of this payment
     */
    @Override
    public int getMaxExecutionDateOffset(PaymentProperties paymentProperties) {
        // This fixed 15-day limit matches the 15-day offset used in isExecutionDateTooEarly.
        return 15;
    }

    @Override
    public void correctPayment(OpenPayment vo, User user) {
        // do nothing, DTAZV payments are never corrected
    }

    @Override
    public DtazvOriginatorData buildOriginator(Tenant tenant) throws PaymentException {
        // check whether an originator has already been assigned
        PaymentOriginator paymentOriginator = PaymentOriginator.findOriginatorByName(PaymentType.DTAZV, payment.getOriginator(), tenant);
        // no previous assignment => create new originator
        if (paymentOriginator == null) {
            // A new originator gets only its type, name and tenant here, and the remaining values
            // come from the payment below.
            paymentOriginator = new PaymentOriginator();
            paymentOriginator.setPaymentType(PaymentType.DTAZV);
            paymentOriginator.setName(payment.getOriginator());
            paymentOriginator.setTenant(tenant);
        }
        // get DTAZV originator info
        DtazvOriginatorData dtazvOriginatorData = new DtazvOriginatorData();
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        try {
            // The payment's own values are applied after this call, so its contact, second name,
            // street and town replace whatever the stored originator provided.
            dtazvOriginatorData.setPaymentOriginator(paymentOriginator);
        } catch (IOException e) {
            throw new PaymentException("Failed to load DTAZV originator info!", e);
        }
        dtazvOriginatorData.setContact(transaction.getContact());
        dtazvOriginatorData.setName2(payment.getOriginator2());
        dtazvOriginatorData.setStreet(payment.getOriginator3());
        dtazvOriginatorData.setTown(payment.getOriginator4());
        return dtazvOriginatorData;
    }

    @Override
    public DtazvRecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, 
            PaymentType paymentType, Tenant tenant, List<Tenant> admissibleTenants, 
            boolean allowRecipientModification) throws PaymentException {
        if (paymentType != PaymentType.DTAZV) {
            throw new PaymentException("Invalid payment type for DTAZV recipients: " 
                    + paymentType.name());
        }
        DTAZVTransaction transaction = payment.getTransactions().getFirst();
        PaymentRecipient paymentRecipient = null;
    // check whether an recipient has already been assigned
        if (!forceNewRecipient) {
            // An explicit id is tried first, limited to the admissible tenants, and then a match
            // by name, formatted account and BIC, while forceNewRecipient skips both searches.
            if (recipientId != null) {
                paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
            }
            // still no recipient found => check if an recipient with the 
            // same account can be found
            if (paymentRecipient == null) {
                // The account is given as the display string from getRecipientAccount, which is
                // the same value stored in setAccountNumber below, so later lookups can match it.
                paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(
                        Collections.singletonList(PaymentType.DTAZV), 
                        transaction.getRecipient(), getRecipientAccount(), 
                        transaction.getBic(), admissibleTenants);
            }
        }
        // if an existing recipient has been found but modifications have been 
        // disallowed, return null indicating that no recipient is created
        if (!allowRecipientModification && (paymentRecipient != null)) {
            // Existing recipients are not modified when modification is disallowed, and the caller
            // receives null instead of recipient data.
            return null;
        }
        // no previous assignment => create new recipient
        if (paymentRecipient == null) {
            // Only new recipients get the tenant and a display name derived from the recipient
            // name, so existing recipients keep both.
            paymentRecipient = new PaymentRecipient();
            paymentRecipient.setTenant(tenant);
            paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(
                    transaction.getRecipient(), PaymentType.DTAZV, tenant));
        }
        // These fields are overwritten on found recipients too, so that stored values follow the
        // current payment.
        paymentRecipient.setPaymentType(PaymentType.DTAZV);
        paymentRecipient.setName(transaction.getRecipient());
        paymentRecipient.setAccountNumber(getRecipientAccount());
        paymentRecipient.setBankCode(transaction.getBic());
        paymentRecipient.setBankName(transaction.getBank());
        // extract DTAZV recipient info and set additional data stored in the payment
        DtazvRecipientData dtazvRecipient = new DtazvRecipientData();
        try {
            // As with the originator, the transaction values set after this call replace whatever
            // the stored recipient provided.
            dtazvRecipient.setPaymentRecipient(paymentRecipient);
        } catch (IOException e) {
            throw new PaymentException("Failed to load DTAZV recipient info!", e);
        }
        dtazvRecipient.setName2(transaction.getRecipient2());
        dtazvRecipient.setStreet(transaction.getRecipient3());
        dtazvRecipient.setTown(transaction.getRecipient4());
        dtazvRecipient.setCountry(transaction.getRecipientCountry());
        dtazvRecipient.setBankName2(transaction.getBank2());
        dtazvRecipient.setBankStreet(transaction.getBank3());
        dtazvRecipient.setBankTown(transaction.getBank4());
        dtazvRecipient.setBankCountry(transaction.getBankCountry());
        dtazvRecipient.setPurpose1(transaction.getPurpose());
        dtazvRecipient.setPurpose2(transaction.getPurpose2());
        dtazvRecipient.setPurpose3(transaction.getPurpose3());
        dtazvRecipient.setPurpose4(transaction.getPurpose4());
        // The fee type byte is stored as its decimal text, so 0 becomes "0".
        dtazvRecipient.setFeeType(Byte.toString(transaction.getFeeType()));
        return dtazvRecipient;
    }

    @Override
    public byte[] buildPaymentData(BankSettings bank) throws PaymentException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The whole payment, with all its transactions, is serialized into the in-memory
            // buffer.
            payment.writeTo(new DTAWriter(baos));
        } catch (IOException e) {
            throw new PaymentException("Failed to write DTAZV payment information: " 
                    + e.getLocalizedMessage(), e);
        } finally {
            try {
                // Closing a ByteArrayOutputStream does not discard its contents, so toByteArray
                // below still returns the written bytes.
                baos.close();
            } catch (IOException ex) {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", ex);
            }
        }
        return baos.toByteArray();
    }

    @Override
    public boolean updatePaymentAfterGeneration() {
        // nothing to do => return false
        return false;
    }

    @Override
    public boolean checkRecipientAccount() {
        // always perform the check
        return true;
    }
    
    @Override
    protected DTAZVPayment loadPayment(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData)
            throws PaymentException {
        // Only the first payment in the bytes is read, and as in getDtazvHandlers readFrom yields
        // null when it finds none.
        InputStream bais = new ByteArrayInputStream(rawPaymentData);
        try {
            return DTAZVPayment.readFrom(new DTAReader(bais));
        } catch (IOException ex) {
            throw new PaymentException("Failed to read DTAZV payment data: " 
                    + ex.getLocalizedMessage(), ex);
        } finally {
            try {
                bais.close();
            } catch (IOException ex) {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", ex);
            }
        }
    }

    @Override
    protected String loadReference(int sequenceNumber) {
        // The reference joins the header sequence number and the handler number, so 7 and 3 give
        // "7/3".
        return (int) payment.getSequentialNumber() + "/" + sequenceNumber;
    }

    @Override
    protected boolean internalResetReference() {
        // No stored reference state exists to reset, so success is always reported.
        return true;
    }

    /**
     * The default type is ignored, and the type always comes from DtazvApi.
     */
    @Override
    public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
        // ignore default type
        return DtazvApi.getPmtType();
    }
}
