/*
 * Backs the edit form for a SEPA payment originator, adding creditor ID, tax number, sender BIC
 * and a structured address to the inherited originator fields. The loading constructor copies a
 * stored PaymentOriginator through SepaOriginatorData into the public fields. validate checks
 * tenant, default account, name, creditor ID and tax number, and resolves the tenant. store writes
 * each enabled field back, saves and logs changed values. validate assigns this.tenant from
 * tenantId and may shorten name and taxNumber in place, so store persists those values only if it
 * runs after validate.
 */
package models;

import controllers.branding.Branding;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.sepa.SepaOriginatorData;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.sepa.PreferenceConstants;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.sepa.SEPAUtil;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;

import models.payments.PaymentUtils;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

/**
 * Form for SEPA originator. In addition to originator form, there are some fields which this
 * SEPA originator form extends the originator by: creditor ID, tax number, BIC of the sender,
 * SEPA address fields.
 */
public final class SepaOriginatorForm extends OriginatorForm {

    /**
     * Preset from the branding and optional; validate checks it only when it is non-empty.
     */
    public String creditorId;
    /**
     * validate strips every character other than A-Z and 0-9 from it.
     */
    public String taxNumber;
    public String senderBic;

    /**
     * Address parts; store packs them into one AddressData when the country field is enabled.
     */
    public String dept;
    public String subdept;
    public String street;
    public String buildingnumber;
    public String buildingname;
    public String floor;
    public String postBox;
    public String room;
    public String town;
    public String districtName;
    public String townLocationName;
    public String postcode;
    public String subcountry;
    public String country;


    /**
     * Presets only the creditor ID from the branding; every other field here starts null.
     */
    public SepaOriginatorForm(){
        this.creditorId = Branding.getBranding().SEPACreditorID;
    }


    /**
     * Loading errors surface as a RuntimeException wrapping the IOException, so callers need not
     * declare it.
     */
    public SepaOriginatorForm(final PaymentOriginator paymentOriginator) {
        SepaOriginatorData originator = new SepaOriginatorData();
        try {
            originator.setPaymentOriginator(paymentOriginator);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.name = originator.getName();
        this.tenantId = originator.getTenant().getId();
        this.creditorId = originator.getCreditorId();
        this.taxNumber = originator.getTaxNumber();
        this.senderBic = originator.getSenderBic();

        // A stored originator may have no address, in which case all address fields stay null.
        AddressData oAddress = originator.getAddress();

        if (oAddress != null) {
            this.dept = oAddress.getDepartment();
            this.subdept = oAddress.getSubDepartment();
            this.street = oAddress.getStreetName();
            this.buildingnumber = oAddress.getBuildingNumber();
            this.buildingname = oAddress.getBuildingName();
            this.floor = oAddress.getFloor();
            this.postBox = oAddress.getPostBox();
            this.room = oAddress.getRoom();
            this.town = oAddress.getTownName();
            this.townLocationName = oAddress.getTownLocationName();
            this.districtName = oAddress.getDistrictName();
            this.postcode = oAddress.getPostCode();
            this.subcountry = oAddress.getCountrySubDivision();
            this.country = oAddress.getCountry();
        }
        // Only the id is copied; without a default account, defaultAccountId is left untouched.
        if (paymentOriginator.getDefaultAccount() != null){
            this.defaultAccountId = paymentOriginator.getDefaultAccount().getId();
        }
    }

    public boolean hasAddress(){
		// && binds tighter than ||, so each pair reads as "set and non-empty" and the result is
		// true if any one part qualifies; for example, only postcode "12345" gives true.
		return  dept != null
				&& !dept.isEmpty() ||
                subdept != null
                && !subdept.isEmpty() ||
                street!= null
                && !street.isEmpty() ||
                buildingnumber != null
                && !buildingnumber.isEmpty() ||
                buildingname != null
                && !buildingname.isEmpty() ||
                floor != null
                && !floor.isEmpty() ||
                town != null
                && !town.isEmpty() ||
                townLocationName != null
                && !townLocationName.isEmpty() ||
                room != null
                && !room.isEmpty() ||
                districtName != null
                && !districtName.isEmpty() ||
                postBox != null
                && !postBox.isEmpty() ||
                postcode != null
                && !postcode.isEmpty() ||
                subcountry != null
                && !subcountry.isEmpty() ||
                country != null
                && !country.isEmpty();
	}

    /**
     * ${@inheritDoc}
     */
    @Override
    public Form<? extends OriginatorForm> validate(Form<? extends OriginatorForm> form, User user,
    		Messages messages, PaymentOriginator paymentOriginator) {
        // validate tenant
        String tenantError = TenantUtils.checkTenantId(tenantId, user);
        // A tenant error returns at once, before the account and name checks, because the name
        // lookup below needs the resolved tenant.
        if (tenantError != null) {
            return form.withError("tenantId", tenantError);
        }

        // Kept on the form so the name lookup and store both use the tenant resolved here.
        this.tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);

    	// check default account id
    	String accountError = checkAccountId(user);
        // An invalid default account also stops validation with this single error.
        if (accountError != null) {
            return form.withError("defaultAccountId", accountError);
        }

        // check originator name
        if (!RegularExpressions.SEPA_GUI.matches(this.name)) {
            form = form.withError("name", messages.at("error.invalid"));
        } else {

            // Names are unique per SEPA payment type and tenant; a match conflicts unless it is
            // the originator being edited, so a new originator (null or without id) with a taken
            // name always gets the error.
            PaymentOriginator existingOriginator = PaymentOriginator.findOriginatorByName(PaymentType.SEPA, this.name,
                    tenant);
            if (existingOriginator != null && (paymentOriginator == null || paymentOriginator.getId() == null
                    || !paymentOriginator.getId().equals(existingOriginator.getId()))) {
                form = form.withError("name", BankingApiMessages.getString(messages.lang().locale(),
                        "GeneralMessages.nameAlreadyExists"));
            } else {
                // Truncation to 70 characters happens only after the name was found unique, so the
                // lookup uses the untruncated name.
                if (this.name != null && this.name.length() > 70) {
                    this.name = this.name.substring(0, 70);
                }
            }
        }

        // check creditor id
        if ((this.creditorId != null) && (this.creditorId.length() > 0)) {
            boolean allowInvalidCreditorIdPref = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
                    .getBoolean(PreferenceConstants.ALLOW_INVALID_CREDITOR_ID);
            if (!allowInvalidCreditorIdPref && !SEPAUtil.checkCreditorId(this.creditorId)) {
                form = form.withError("creditorId", messages.at("error.invalid"));
            }
        }

        // check tax number
        if ((this.taxNumber != null) && (this.taxNumber.length() > 0)) {
            // Removes characters instead of uppercasing them; for example, "de 12/345" becomes
            // "12345", since lowercase letters, spaces and slashes all fall outside A-Z0-9.
            this.taxNumber = this.taxNumber.replaceAll("[^A-Z0-9]", "");
        }

        return form;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
	public void store(final PaymentOriginator paymentOriginator, final User user) throws IOException {
    	// Old values are read from the freshly loaded data before any setter runs, so the change
    	// flags compare stored values with submitted ones.
    	SepaOriginatorData originatorData = new SepaOriginatorData();
        originatorData.setPaymentOriginator(paymentOriginator);

        // For a new originator the name, creditor ID, tax number and BIC flags stay false, so only
        // existing records get those change logs.
        boolean isNewOriginator = paymentOriginator.getId() == null;
        String oldName = originatorData.getName();
        boolean nameChanged = false;
        if (isFieldEnabled("name", user)) {
	        nameChanged = !isNewOriginator && Utils.fieldValueChanged(oldName, name);
    		originatorData.setName(name);
        }

        String oldCreditorId = originatorData.getCreditorId();
        boolean creditorIdChanged = false;
        if (isFieldEnabled("creditorId", user)) {
        	creditorIdChanged = !isNewOriginator && Utils.fieldValueChanged(oldCreditorId, creditorId);
    		originatorData.setCreditorId(creditorId);
        }

        String oldTaxNumber = originatorData.getTaxNumber();
        boolean taxNumberChanged = false;
        if (isFieldEnabled("taxNumber", user)) {
        	taxNumberChanged = !isNewOriginator && Utils.fieldValueChanged(oldTaxNumber, taxNumber);
    		originatorData.setTaxNumber(taxNumber);
        }

        String oldSenderBic = originatorData.getSenderBic();
        boolean senderBicChanged = false;
        if (isFieldEnabled("senderBic", user)) {
        	senderBicChanged = !isNewOriginator && Utils.fieldValueChanged(oldSenderBic, senderBic);
    		originatorData.setSenderBic(senderBic);
        }

        // The country flag gates the whole address, which is rebuilt from all parts and replaces
        // the stored one; address changes are not logged.
        if (isFieldEnabled("country", user)) {
            AddressData oAddress = PaymentUtils.getFullAddressData(dept, subdept,
            		street, buildingnumber, buildingname, floor, postBox,
                    room, town, townLocationName, districtName, postcode, subcountry, "", country);
        	originatorData.setAddress(oAddress);
        }


        Tenant oldTenant = originatorData.getTenant();
        boolean tenantChanged = false;
        if (isFieldEnabled("tenantId", user)) {
        	// Tenants are compared by id, and a move to or from no tenant also counts as a change.
        	tenantChanged = (!isNewOriginator && ((tenant == null) && (oldTenant != null))
        			|| ((tenant != null) && (oldTenant == null))
        			|| ((tenant != null) && !tenant.getId().equals(oldTenant.getId())));
    		originatorData.setTenant(tenant);
        }

        Account oldAccount = originatorData.getDefaultAccount();
        boolean accountChanged = false;
        if (isFieldEnabled("defaultAccountId", user)) {
        	// Accounts are compared by id in the same way as tenants; defaultAccount comes from
        	// the superclass, not from this form's own fields.
        	accountChanged = (!isNewOriginator && ((defaultAccount == null) && (oldAccount != null))
        			|| ((defaultAccount != null) && (oldAccount == null))
        			|| ((defaultAccount != null) && !defaultAccount.getId().equals(oldAccount.getId())));
    		originatorData.setDefaultAccount(defaultAccount);
        }

		// Saved without a four-eyes flag; the logs below are written only after the save returns.
		originatorData.save();

		if (nameChanged) {
    		Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.NAME, oldName, name);
        }
        if (creditorIdChanged) {
        	Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.CREDITOR_ID,
        			oldCreditorId, creditorId);
        }
        if (taxNumberChanged) {
        	Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.TAX_NUMBER,
        			oldTaxNumber, taxNumber);
        }
        if (senderBicChanged) {
        	Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.SENDER_BIC,
        			oldSenderBic, senderBic);
        }
        if (tenantChanged) {
            // Tenants and accounts are logged as "name (id)", or as null when absent.
            Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.TENANT_ID,
        			(oldTenant == null ? null : (oldTenant.getName() + " (" + oldTenant.getId() + ")")),
        			(tenant == null ? null : (tenant.getName() + " (" + tenant.getId() + ")")));
        }
        if (accountChanged) {
        	Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.DEFAULT_ACCOUNT,
        			(oldAccount == null ? null : (oldAccount.getName() + " (" + oldAccount.getId() + ")")),
        			(defaultAccount == null ? null : (defaultAccount.getName() + " (" + defaultAccount.getId() + ")")));
        }
	}
}
