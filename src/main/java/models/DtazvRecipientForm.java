/*
 * Represents a DTAZV payment recipient in a form: recipient name and address, account number and
 * bank code, the bank's own address, four purpose lines and a fee type. One constructor fills the
 * fields from a stored PaymentRecipient through DtazvRecipientData. validate normalizes the text
 * fields and adds field errors to the form. store writes each field the user may edit back through
 * DtazvRecipientData, saves it, and logs changes to name, account number and bank code for
 * existing recipients. A recipient needs either an account number or an address, and an account
 * number without a bank code needs a complete bank address.
 */
package models;

import controllers.util.TenantUtils;

import de.businesslogics.banking.api.CountriesLoader;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.dta.api.DtazvRecipientData;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.util.Map;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

public final class DtazvRecipientForm extends RecipientForm {

    /*
     * Recipient
     */
    public String name2;
    public String street;
    public String town;
    /**
     * Checked in validate against the country list for the message locale; the recipient country
     * is required, the bank country is optional.
     */
    public String countryCode;

    public String accountNumber;
    public String bankCode;

    /*
     * Bank address
     */
    public String bankName;
    public String bankName2;
    public String bankStreet;
    public String bankTown;
    public String bankCountryCode;

    /*
     * Misc
     */
    public String purpose1;
    public String purpose2;
    public String purpose3;
    public String purpose4;

    /**
     * Set only by the PaymentRecipient constructor, from the BIC directory; it is not validated or
     * written by store.
     */
    public String bankNameDisplay;
    /**
     * Copied to and from DtazvRecipientData; validate applies no check to it.
     */
    public String feeType;

    public DtazvRecipientForm() {
        // nothing
    }

    /**
     * Reads all values through DtazvRecipientData rather than from the entity directly; an
     * IOException while loading the recipient is rethrown unchecked, so callers need not declare
     * it.
     */
    public DtazvRecipientForm(PaymentRecipient paymentRecipient) {
        DtazvRecipientData recipient = new DtazvRecipientData();
        try {
            recipient.setPaymentRecipient(paymentRecipient);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        id = paymentRecipient.getId();
        displayName = recipient.getDisplayName();
        name = recipient.getName();
        tenantId = recipient.getTenant().getId();
        name2 = recipient.getName2();
        street = recipient.getStreet();
        town = recipient.getTown();
        countryCode = recipient.getCountry();
        // Passed through IbanUtil.formatIfIBAN for display; validate removes every space again
        // before checking the value.
        accountNumber = IbanUtil.formatIfIBAN(recipient.getAccountNumber());
        bankCode = recipient.getBankCode();
        bankName = recipient.getBankName();
        bankName2 = recipient.getBankName2();
        bankStreet = recipient.getBankStreet();
        bankTown = recipient.getBankTown();
        bankCountryCode = recipient.getBankCountry();
        purpose1 = recipient.getPurpose1();
        purpose2 = recipient.getPurpose2();
        purpose3 = recipient.getPurpose3();
        purpose4 = recipient.getPurpose4();
        feeType = recipient.getFeeType();
        // Looks up a bank name only for a bank code that matches the BIC pattern; an unmatched or
        // unknown code leaves bankNameDisplay null.
        if (bankCode != null && RegularExpressions.BIC.matches(bankCode)) {
            String sclBankName = BicLoader.getInstance().getBankName(bankCode);
            if (sclBankName != null) {
                bankNameDisplay = sclBankName;
            }
        }
    }

    @Override
    public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> recipientForm, Messages messages, User user, Map<String, String> flash) {
        // Each text field is first passed through the DTAZV string conversion with a limit
        // argument of 35, so the pattern checks below test the converted values. These converted
        // values stay on the form and are what store writes.
        name = DtazvPaymentForm.convertToDtazvStringFormat(name, 35);
        name2 = DtazvPaymentForm.convertToDtazvStringFormat(name2, 35);
        street = DtazvPaymentForm.convertToDtazvStringFormat(street, 35);
        town = DtazvPaymentForm.convertToDtazvStringFormat(town, 35);

        bankName = DtazvPaymentForm.convertToDtazvStringFormat(bankName, 35);
        bankName2 = DtazvPaymentForm.convertToDtazvStringFormat(bankName2, 35);
        bankStreet = DtazvPaymentForm.convertToDtazvStringFormat(bankStreet, 35);
        bankTown = DtazvPaymentForm.convertToDtazvStringFormat(bankTown, 35);

        purpose1 = DtazvPaymentForm.convertToDtazvStringFormat(purpose1, 35);
        purpose2 = DtazvPaymentForm.convertToDtazvStringFormat(purpose2, 35);
        purpose3 = DtazvPaymentForm.convertToDtazvStringFormat(purpose3, 35);
        purpose4 = DtazvPaymentForm.convertToDtazvStringFormat(purpose4, 35);

        // Errors accumulate because each withError result is reassigned to recipientForm, so a
        // tenant error does not stop the remaining checks, and every failing field is reported at
        // once.
        String tenantCheckMessage = TenantUtils.checkTenantId(tenantId, user);
        if (tenantCheckMessage != null) {
            recipientForm = recipientForm.withError("tenantId", tenantCheckMessage);
        }

        // Removes every space, so an input such as "DE12 3456" is checked and stored as
        // "DE123456"; an empty or null value is left unchanged.
        if(accountNumber != null && accountNumber.length() > 0) {
            accountNumber = accountNumber.replaceAll(" ", "").trim();
        }

        if(bankCode != null && bankCode.length() > 0) {
            bankCode = bankCode.replaceAll(" ", "").trim();
        }

        // displayName is only checked for presence; it is neither converted above nor matched
        // against the DTAZV pattern.
        if(displayName == null || displayName.length() == 0)
            recipientForm = recipientForm.withError("displayName", messages.at("error.required"));

        // The name is required and must match the DTAZV pattern; name2, the bank fields and the
        // purpose lines below are optional but must match when given.
        if(name != null && name.length() != 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(name)) {
                recipientForm = recipientForm.withError("name", messages.at("error.invalid"));
            }
        }
        else {
            recipientForm = recipientForm.withError("name", messages.at("error.required"));
        }

        if(name2 != null && name2.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(name2)) {
                recipientForm = recipientForm.withError("name2", messages.at("error.invalid"));
            }
        }

        // An empty street is an error only when the account number is also empty. For example,
        // with street, town and account number all empty, street, town and accountNumber each
        // receive the bank-connection-or-address message.
        if(street != null && street.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(street)) {
                recipientForm = recipientForm.withError("street", messages.at("error.invalid"));
            }
        }
        else {
            if(accountNumber == null || accountNumber.length() == 0) {
                recipientForm = recipientForm.withError("street", messages.at("recipients.error.dtazv.bankconnectionoraddressneeded"));
            }
        }
        if(town != null && town.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(town)) {
                recipientForm = recipientForm.withError("town", messages.at("error.invalid"));
            }
        }
        else {
            if(accountNumber == null || accountNumber.length() == 0) {
                recipientForm = recipientForm.withError("town", messages.at("recipients.error.dtazv.bankconnectionoraddressneeded"));
            }
        }
        // A country code must be given and must resolve to a name through CountriesLoader for the
        // message locale; a code without a name counts as invalid.
        if(countryCode != null && countryCode.length() != 0) {
            de.businesslogics.banking.api.CountriesLoader clr = CountriesLoader.getInstance(messages.lang().locale());
            String country_name = clr.getCountryName(countryCode);
            if(country_name == null)
                recipientForm = recipientForm.withError("countryCode", messages.at("error.invalid"));
        }
        else {
            recipientForm = recipientForm.withError("countryCode", messages.at("error.required"));
        }

        if(bankName != null && bankName.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(bankName)) {
                recipientForm = recipientForm.withError("bankName", messages.at("error.invalid"));
            }
        }

        if(bankName2 != null && bankName2.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(bankName2)) {
                recipientForm = recipientForm.withError("bankName2", messages.at("error.invalid"));
            }
        }

        if(bankStreet != null && bankStreet.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(bankStreet)) {
                recipientForm = recipientForm.withError("bankStreet", messages.at("error.invalid"));
            }
        }

        if(bankTown != null && bankTown.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(bankTown)) {
                recipientForm = recipientForm.withError("bankTown", messages.at("error.invalid"));
            }
        }

        // The bank country may be empty, but a given code is checked the same way as the recipient
        // country.
        if(bankCountryCode != null && bankCountryCode.length() > 0) {
            de.businesslogics.banking.api.CountriesLoader clr = CountriesLoader.getInstance(messages.lang().locale());
            String country_name = clr.getCountryName(bankCountryCode);
            if(country_name == null)
                recipientForm = recipientForm.withError("bankCountryCode", messages.at("error.invalid"));
        }

        if(purpose1 != null && purpose1.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(purpose1)) {
                recipientForm = recipientForm.withError("purpose1", messages.at("error.invalid"));
            }
        }
        if(purpose2 != null && purpose2.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(purpose2)) {
                recipientForm = recipientForm.withError("purpose2", messages.at("error.invalid"));
            }
        }
        if(purpose3 != null && purpose3.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(purpose3)) {
                recipientForm = recipientForm.withError("purpose3", messages.at("error.invalid"));
            }
        }
        if(purpose4 != null && purpose4.length() > 0) {
            if(!RegularExpressions.DTAZV_GUI.matches(purpose4)) {
                recipientForm = recipientForm.withError("purpose4", messages.at("error.invalid"));
            }
        }

        // Read from the user's payments preferences; when it is true, any account number string is
        // accepted without an IBAN check.
        boolean allowInvalidBankConnections = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);

        if(accountNumber != null && accountNumber.length() != 0) {
            boolean invalidAccountNumber;
            //Only display an error if the account number looks like an IBAN but fails the IBAN check, if we are not allowed to store invalid bank connections.
            //If allow_invalid_bank_connection is set to 'true', we will accept any String and thus do not display any error.
            if(!allowInvalidBankConnections) {
                if(RegularExpressions.IBAN.matches(accountNumber)) {
                    //Check if this is a valid IBAN
                    invalidAccountNumber = !IbanUtil.checkIban(accountNumber);
                }
                else {
                    //Not an IBAN, accepted as it is
                    invalidAccountNumber = false;
                }
            }
            else {
                invalidAccountNumber = false;
            }

            if(invalidAccountNumber) {
                recipientForm = recipientForm.withError("accountNumber", messages.at("error.invalid"));
            }
        }
        else {
            // Reached only without an account number; either a street or a town is enough to avoid
            // this error.
            boolean addressPresent = (street != null && street.length() != 0) || (town != null && town.length() != 0);
            if(!addressPresent) {
                recipientForm = recipientForm.withError("accountNumber", messages.at("recipients.error.dtazv.bankconnectionoraddressneeded"));
            }
        }
        // With an account number, the bank must be identified either by a bank code or by all four
        // of bank name, street, town and country. For example, an empty bank code with name,
        // street and town set but no country adds the error, which is attached to bankTown.
        if (accountNumber != null && accountNumber.length() > 0) { // accountNumber is set, bank might be needed
            if ((bankCode == null || bankCode.length() == 0)
                    && (bankName == null || bankName.length() == 0
                    || bankStreet == null || bankStreet.length() == 0
                    || bankTown == null || bankTown.length() == 0
                    || bankCountryCode == null || bankCountryCode.length() == 0)) { // no BIC nor bank (name, street, town, country) set
                recipientForm = recipientForm.withError("bankTown", messages.at("dtazvpayment.error.bankaddressneeded"));
            }
        }

        return recipientForm;
    }


    /**
     * Each field is written only if isFieldEnabled allows it for this user and recipient id; a
     * disabled field keeps its stored value and is never counted as changed.
     */
    @Override
    public void store(PaymentRecipient paymentRecipient, User user) throws IOException {
        // Resolves the tenant before anything else, because it is needed both for the unique
        // display name and for setTenant.
        Tenant tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);

        // A null id marks a recipient not yet saved. Only new recipients get a display name made
        // unique among DTAZV recipients of the tenant, and only existing ones can have changes
        // logged.
        boolean newRecipient = paymentRecipient.getId() == null;
        if (newRecipient) {
            displayName = RecipientData.getUniqueDisplayName(displayName, PaymentType.DTAZV, tenant);
        }

        DtazvRecipientData recipientData = new DtazvRecipientData();
        recipientData.setPaymentRecipient(paymentRecipient);

        if (isFieldEnabled("displayName", user, paymentRecipient.getId())) {
            recipientData.setDisplayName(displayName);
        }

        // The old name is read from the entity, the old account number and bank code from
        // recipientData after loading; each is captured before its setter runs, so the log can
        // show the previous value.
        String oldName = paymentRecipient.getName();
        boolean nameHasChanged = false;
        if (isFieldEnabled("name", user, paymentRecipient.getId())) {
            // The change flag stays false for a new recipient or a disabled field, so the log
            // below is written only when an existing stored value is really replaced.
            nameHasChanged = !newRecipient && Utils.fieldValueChanged(oldName, name);
            recipientData.setName(name);
        }

        if (isFieldEnabled("name2", user, paymentRecipient.getId())) {
            recipientData.setName2(name2);
        }

        if (isFieldEnabled("street", user, paymentRecipient.getId())) {
            recipientData.setStreet(street);
        }

        if (isFieldEnabled("town", user, paymentRecipient.getId())) {
            recipientData.setTown(town);
        }

        if (isFieldEnabled("countryCode", user, paymentRecipient.getId())) {
            recipientData.setCountry(countryCode);
        }

        String oldAccountNumber = recipientData.getAccountNumber();
        boolean accountNumberHasChanged = false;
        if (isFieldEnabled("accountNumber", user, paymentRecipient.getId())) {
            accountNumberHasChanged = !newRecipient && Utils.fieldValueChanged(oldAccountNumber, accountNumber);
            recipientData.setAccountNumber(accountNumber);
        }

        String oldBankCode = recipientData.getBankCode();
        boolean bankCodeHasChanged = false;
        if (isFieldEnabled("bankCode", user, paymentRecipient.getId())) {
            bankCodeHasChanged = !newRecipient && Utils.fieldValueChanged(oldBankCode, bankCode);
            recipientData.setBankCode(bankCode);
        }

        if (isFieldEnabled("bankName", user, paymentRecipient.getId())) {
            recipientData.setBankName(bankName);
        }

        if (isFieldEnabled("bankName2", user, paymentRecipient.getId())) {
            recipientData.setBankName2(bankName2);
        }

        if (isFieldEnabled("bankStreet", user, paymentRecipient.getId())) {
            recipientData.setBankStreet(bankStreet);
        }

        if (isFieldEnabled("bankTown", user, paymentRecipient.getId())) {
            recipientData.setBankTown(bankTown);
        }

        if (isFieldEnabled("bankCountryCode", user, paymentRecipient.getId())) {
            recipientData.setBankCountry(bankCountryCode);
        }

        if (isFieldEnabled("feeType", user, paymentRecipient.getId())) {
            recipientData.setFeeType(feeType);
        }

        if (isFieldEnabled("purpose1", user, paymentRecipient.getId())) {
            recipientData.setPurpose1(purpose1);
        }

        if (isFieldEnabled("purpose2", user, paymentRecipient.getId())) {
            recipientData.setPurpose2(purpose2);
        }

        if (isFieldEnabled("purpose3", user, paymentRecipient.getId())) {
            recipientData.setPurpose3(purpose3);
        }

        if (isFieldEnabled("purpose4", user, paymentRecipient.getId())) {
            recipientData.setPurpose4(purpose4);
        }

        if (isFieldEnabled("tenantId", user, paymentRecipient.getId())) {
            recipientData.setTenant(tenant);
        }

        // Saves with the four-eyes recording flag computed for this user; the change log entries
        // below are written only after save returns normally.
        recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));

        // Log field modifications
        if (nameHasChanged) {
            // Logs the old and new value of the field against the same paymentRecipient that was
            // loaded into recipientData; account number and bank code follow the same pattern
            // below.
            Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.NAME, oldName, name);
        }

        if (accountNumberHasChanged) {
            Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.ACCOUNT_NUMBER, oldAccountNumber, accountNumber);
        }

        if (bankCodeHasChanged) {
            Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.BANK_CODE, oldBankCode, bankCode);
        }
    }
}
