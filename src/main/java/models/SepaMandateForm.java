/*
 * Backs the edit form for a SEPA direct-debit mandate recipient, adding creditor, mandate ID, sign
 * date, debit type and sequence type to the inherited recipient fields. The loading constructor
 * copies a stored PaymentRecipient into these public fields through SepaMandateData. validate
 * checks the mandate fields, collecting errors on the Play form, and then hands over to the
 * inherited recipient validation. store writes each field the user may edit back through a fresh
 * SepaMandateData, saves, and logs every changed value. validate can shorten creditorName in
 * place, so store persists that shortened value only if it runs after validate.
 */
package models;

import controllers.branding.Branding;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.sepa.SepaDebitType;
import de.businesslogics.banking.api.sepa.SepaSequenceType;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.sepa.PreferenceConstants;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.sepa.api.SepaMandateData;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.sepa.SEPAUtil;
import de.businesslogics.format.sepa.SepaCountry;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import models.payments.PaymentUtils;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

import views.Utils;

/**
 * Form for mandate SEPA payment recipients. In addition to SEPA payment
 * recipient form, there are some fields which this SEPA mandate form extends the SEPA payment recipient
 * by: creditor name and ID, mandate ID, sign date, debit type and sequence
 * type.
 */
public final class SepaMandateForm extends SepaRecipientForm {

    /**
     * Cut to 70 characters by validate before its format is checked, so the stored value may be
     * shorter than what was typed.
     */
    @Constraints.Required
    public String creditorName;

    /**
     * Preset from the branding's SEPA creditor ID; its check in validate can be switched off by a
     * per-user SEPA preference.
     */
    @Constraints.Required
    public String creditorId;

    /**
     * Holds a SepaDebitType name; validate rejects names that getByName cannot resolve, and
     * getService picks the bank-code service from it.
     */
    @Constraints.Required
    public String debitType;

    /**
     * Not annotated as required but checked by hand in validate: it must be non-empty, at most 35
     * characters, match the restricted identification pattern and be unique within the tenant.
     */
    public String mandateId;

    /**
     * Must be set and must not be later than the moment validate runs.
     */
    public Date signDate;

    /**
     * Stored as a SepaSequenceType name; validate accepts only OOFF, RCUR or an empty string.
     */
    public String sequenceType;


    /**
     * Gives a blank form whose creditor ID comes from the branding; the constructor already
     * assigns that value, so a null branding ID still leaves creditorId null.
     */
    public static SepaMandateForm createNew(){
        SepaMandateForm result = new SepaMandateForm();
        if (Branding.getBranding().SEPACreditorID != null){
            result.creditorId = Branding.getBranding().SEPACreditorID;
        }
        return result;
    }


    /**
     * Presets the sign date to now, so a new mandate passes the future-date check unless the user
     * picks a later date.
     */
    public SepaMandateForm() {
    	super();
        this.signDate = new Date();
        this.creditorId = Branding.getBranding().SEPACreditorID;
    }


    /**
     * Turns the checked IOException from loading the recipient into a RuntimeException, so callers
     * of this constructor need not handle it.
     */
    public SepaMandateForm(final PaymentRecipient paymentRecipient) {
        super(paymentRecipient);

        SepaMandateData mandate = new SepaMandateData();
        try {
            mandate.setPaymentRecipient(paymentRecipient);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The mandate ID is read from the PaymentRecipient itself, not from SepaMandateData, and
        // store writes it back there as well.
        this.mandateId = paymentRecipient.getSepaMandateId();
        this.signDate = mandate.getMandateSignDate();
        this.creditorName = mandate.getCreditor();
        this.creditorId = mandate.getCreditorId();
        // Enum values are kept as their names so the form holds them as strings; a missing
        // sequence type leaves the field null, which validate reports as required.
        if (mandate.getMandateType() != null) {
            this.debitType = mandate.getMandateType().name();
        }
        if (mandate.getSequenceType() != null) {
            this.sequenceType = mandate.getSequenceType().name();
        }
        // Only the country of the stored address is copied here, and hasAddress looks at that
        // field alone.
        this.country = mandate.getAddress().getCountry();

    }

    /**
     * ${@inheritDoc}
     */
    @Override
	public boolean hasAddress(){
		// An address counts as present only when a country is set; for example, country "" gives
		// false even if recipientStreet or recipientTown hold values.
		return country != null && !country.isEmpty(); 
	}

    /**
     * ${@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
	public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, final Messages messages,
			User user, Map<String, String> databaseFieldsMap) {

    	// specific SepaMandate field validation
        if (mandateId == null || mandateId.isEmpty()) {
            // The three required checks return at once with a single error, so none of the later
            // checks, nor the inherited validation, run until mandate ID, sign date and sequence
            // type are all present.
            return form.withError("mandateId", messages.at("error.required"));
        } else if (this.signDate == null) {
            return form.withError("signDate", messages.at("error.required"));
        } else if (this.sequenceType == null) {
            return form.withError("sequenceType", messages.at("error.required"));
        } else {
            // Shortens the bound field itself instead of reporting an error; for example, a
            // 75-character name keeps its first 70 characters and is then checked against the
            // pattern.
            if (this.creditorName != null && this.creditorName.length() > 70) {
                this.creditorName = this.creditorName.substring(0, 70);
            }
            if (!RegularExpressions.SEPA_GUI.matches(this.creditorName)) {
                form = form.withError("creditorName", messages.at("error.invalid"));
            }
            // Read per user from the SEPA application preferences; when true, any creditor ID
            // passes whatever SEPAUtil.checkCreditorId says.
            boolean allowInvalidCreditorIdPref = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
                    .getBoolean(PreferenceConstants.ALLOW_INVALID_CREDITOR_ID);
            if (!allowInvalidCreditorIdPref && !SEPAUtil.checkCreditorId(this.creditorId)) {
                form = form.withError("creditorId", messages.at("error.invalid"));
            }
            // The uniqueness lookup runs only for a well-formed ID; a 36-character ID gets the
            // invalid error and is never looked up.
            if (!RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1.matches(mandateId) || mandateId.length() > 35) {
                form = form.withError("mandateId", messages.at("error.invalid"));
            } else {
                Tenant tenant;
                // A form without a tenant falls back to the default tenant, so uniqueness is
                // checked within exactly one tenant.
                if (tenantId != null) {
                    tenant = Tenant.findById(tenantId.intValue());
                } else {
                    tenant = Tenant.getDefaultTenant();
                }
                PaymentRecipient mandate = PaymentRecipient.findSepaMandateByMandateId(mandateId, tenant);
                if (mandate != null) {
                    // Objects.equals lets the edited recipient keep its own mandate ID; on a new
                    // form id is null, so any existing mandate with that ID is reported as a
                    // duplicate.
                    if (!Objects.equals(mandate.getId(), this.id)) {
                        form = form.withError("mandateId",
                        		messages.at("sepapayment.error.mandateIdAlreadyExists"));
                    }
                }
            }
            // Compares full timestamps, so a sign date earlier today passes and one at any time
            // after now fails.
            if (new Date().before(this.signDate)){
                form = form.withError("signDate", messages.at("sepapayment.error.mandatesigndateinfuture"));
            }
            if (SepaDebitType.getByName(this.debitType) == null) {
                form = form.withError("debitType", messages.at("error.invalid"));
            }

            SepaSequenceType sequenceType = SepaSequenceType.getByName(this.sequenceType);
            // An empty string is accepted as no sequence type, an unknown non-empty name is
            // rejected, and of the known types only OOFF and RCUR pass; this.sequenceType cannot
            // be null here because of the required check above.
            if ((sequenceType == null && !this.sequenceType.isEmpty()) || (sequenceType != null
                    && sequenceType != SepaSequenceType.OOFF && sequenceType != SepaSequenceType.RCUR)) {
                form = form.withError("sequenceType", messages.at("error.invalid"));
            }

            // Country is optional at this point; a given value must fit in 70 characters and match
            // the SEPA character pattern.
            if (this.country != null && (this.country.length() > 70 || !RegularExpressions.SEPA_GUI.matches(this.country))){
                form = form.withError("country", messages.at("error.invalid"));
            }
            // The IBAN's country code decides whether the debtor address is mandatory; for such
            // countries an empty country is reported as a missing mandatory field.
            String recipientCountryCode = IbanUtil.getCountryCode(this.iban);
            if (SepaCountry.isDebtorAddressMandatory(recipientCountryCode) &&
                    (this.country == null || this.country.isEmpty())){
                form = form.withError("country", messages.at("general.mandatoryfield"));
            }

    		// generic SEPA PaymentRecipient validation
            form = super.validate(form, messages, user, databaseFieldsMap);
            
            return form;
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public BicLoader.Service getService() {
        // The BicLoader service depends on the selected debit type name.
        return SepaApi.getDebitService(debitType);
    }

    /**
     * ${@inheritDoc}
     */
    @Override	
	public void store(PaymentRecipient paymentRecipient, final User user) throws IOException {
        // Loading the recipient into a fresh SepaMandateData first lets each old value be read
        // before its setter overwrites it; an IOException here goes to the caller.
        SepaMandateData mandate = new SepaMandateData();
        mandate.setPaymentRecipient(paymentRecipient);
        
        // A recipient without an id is new; for it every change flag stays false, so no
        // modification is logged.
        boolean isNewMandate = paymentRecipient.getId() == null;
        // Each field is written only when isFieldEnabled allows it for this user and recipient; a
        // field that is not enabled keeps its stored value and is never logged.
        if (isFieldEnabled("displayName", user, paymentRecipient.getId())) {
            mandate.setDisplayName(displayName);
        }
        String oldName = mandate.getName();
        boolean nameChanged = false;
        if (isFieldEnabled("name", user, paymentRecipient.getId())) {
            // The change flag is computed before the setter, so oldName still holds the stored
            // name.
            nameChanged = !isNewMandate && Utils.fieldValueChanged(oldName, name);
            mandate.setName(name);
        }
        String oldAccNbr = mandate.getAccountNumber();
        boolean accNbrChanged = false;
        if (isFieldEnabled("iban", user, paymentRecipient.getId())) {
            accNbrChanged = !isNewMandate && Utils.fieldValueChanged(oldAccNbr, iban);
            mandate.setAccountNumber(iban);
        }
        String oldBankCode = mandate.getBankCode();
        boolean bankCodeChanged = false;
        if (isFieldEnabled("bic", user, paymentRecipient.getId())) {
            bankCodeChanged = !isNewMandate && Utils.fieldValueChanged(oldBankCode, bic);
            mandate.setBankCode(bic);
        }
        if (isFieldEnabled("purpose", user, paymentRecipient.getId())) {
            mandate.setPurpose(purpose);
        }
        String oldCreditor = mandate.getCreditor();
        boolean creditorChanged = false;
        if (isFieldEnabled("creditorName", user, paymentRecipient.getId())) {
            creditorChanged = !isNewMandate && Utils.fieldValueChanged(oldCreditor, creditorName);
            mandate.setCreditor(creditorName);
        }
        String oldCreditorId = mandate.getCreditorId();
        boolean creditorIdChanged = false;
        if (isFieldEnabled("creditorId", user, paymentRecipient.getId())) {
            creditorIdChanged = !isNewMandate && Utils.fieldValueChanged(oldCreditorId, creditorId);
            mandate.setCreditorId(creditorId);
        }
        String oldMandateId = paymentRecipient.getSepaMandateId();
        boolean mandateIdChanged = false;
        if (isFieldEnabled("mandateId", user, paymentRecipient.getId())) {
            mandateIdChanged = !isNewMandate && Utils.fieldValueChanged(oldMandateId, mandateId);
            // Written on the PaymentRecipient directly, which is where the loading constructor
            // reads it from.
            paymentRecipient.setSepaMandateId(mandateId);
        }
        Date oldSignDate = mandate.getMandateSignDate();
        boolean signDateChanged = false;
        if (isFieldEnabled("signDate", user, paymentRecipient.getId())) {
            signDateChanged = !isNewMandate && Utils.fieldValueChanged(oldSignDate, signDate);
            mandate.setMandateSignDate(signDate);
        }
        String oldDebitType = mandate.getMandateType() != null ? mandate.getMandateType().name() : null;
        boolean debitTypeChanged = false;
        if (isFieldEnabled("debitType", user, paymentRecipient.getId())) {
            debitTypeChanged = !isNewMandate && Utils.fieldValueChanged(oldDebitType, debitType);
            // A name that getByName cannot resolve would be stored as null; validate rejects such
            // names beforehand.
            mandate.setMandateType(SepaDebitType.getByName(debitType));
        }
        String oldSequenceType = mandate.getSequenceType() != null ? mandate.getSequenceType().name() : null;
        boolean sequenceTypeChanged = false;
        if (isFieldEnabled("sequenceType", user, paymentRecipient.getId())) {
            sequenceTypeChanged = !isNewMandate && Utils.fieldValueChanged(oldSequenceType, sequenceType);
            mandate.setSequenceType(SepaSequenceType.getByName(sequenceType));
        }
        String oldLei = mandate.getLeiNumber();
        boolean leiChanged = false;
        if (isFieldEnabled("leiNumber", user, paymentRecipient.getId())) {
        	leiChanged = !isNewMandate && Utils.fieldValueChanged(oldLei, leiNumber);
            mandate.setLeiNumber(leiNumber);
        }
        // The tenant is resolved from tenantId and the user through TenantUtils; tenant changes
        // are not logged.
        if (isFieldEnabled("tenantId", user, paymentRecipient.getId())) {
			mandate.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, user));
        }
        // The country flag gates the whole address: all address parts are rebuilt together into
        // one AddressData that replaces the stored address.
        if (isFieldEnabled("country", user, paymentRecipient.getId())) {
            AddressData rAddress = PaymentUtils.getFullAddressData(recipientDept, recipientSubdept,
                    recipientStreet, recipientBuildingnumber, recipientBuildingname, recipientFloor,
                    recipientPostBox, recipientRoom, recipientTown, recipientTownLocationName,
                    recipientDistrictName, recipientPostcode, recipientSubcountry, "", country);
            mandate.setAddress(rAddress);
        }

        // Saves with the four-eyes flag that PreferenceUtil gives for this user; logging comes
        // after the save, so an exception while saving skips every change log.
        mandate.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
        if (nameChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.NAME, oldName, name);
        }
        if (accNbrChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.ACCOUNT_NUMBER,
        			oldAccNbr, iban);
        }
        if (bankCodeChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.BANK_CODE,
        			oldBankCode, bic);
        }
        if (creditorChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.CREDITOR_NAME,
        			oldCreditor, creditorName);
        }
        if (creditorIdChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.CREDITOR_ID,
        			oldCreditorId, creditorId);
        }
        if (mandateIdChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.MANDATE_ID,
        			oldMandateId, mandateId);
        }
        if (signDateChanged) {
        	// Dates are logged in the default locale's medium format, and a missing old date is
        	// logged as the text "null".
        	String oldDate = "null";
        	if (oldSignDate != null) {
        		oldDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(oldSignDate);
        	}
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.MANDATE_SIGN_DATE,
        			oldDate, DateFormat.getDateInstance(DateFormat.MEDIUM).format(signDate));
        }
        if (debitTypeChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.DEBIT_TYPE,
        			oldDebitType, debitType);
        }
        if (sequenceTypeChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.SEQUENCE_TYPE,
        			oldSequenceType, sequenceType);
        }
        if (leiChanged) {
        	Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.LEI_NUMBER,
        			oldLei, leiNumber);
        }
	}
}
