/*
 * Backs the form for a cheque payment recipient. The constructor copies a stored PaymentRecipient
 * into flat form fields through ChequeRecipientData, validate checks the tenant and the text
 * fields, and store writes the fields back. store writes each field only when isFieldEnabled
 * allows it for this user and recipient. It saves with four-eyes handling decided by
 * PreferenceUtil and, after the save, logs name and LEI changes on existing recipients.
 */
package models;

import controllers.util.TenantUtils;

import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.sepa.api.ChequeRecipientData;
import de.businesslogics.format.AddressData;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.util.Map;

import models.payments.PaymentUtils;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

public class ChequeRecipientForm extends RecipientForm {
	// Recipient
	public String leiNumber;

	// Recipient Address
	public String dept;
	public String subdept;
	public String street;
	public String buildingnumber;
	public String buildingname;
	public String floor;
	public String postBox;
	public String room;
	public String town;
	public String townLocationName;
	public String districtName;
	public String postcode;
	public String subcountry;
	/**
	 * Starts as an empty string rather than null, so a recipient without an address still has a
	 * country value.
	 */
	public String country = "";

	// Payment Type Information
	public String purpose;
	
	public ChequeRecipientForm() {
		
	}

	/**
	 * The IOException from setPaymentRecipient is wrapped in a RuntimeException, so a recipient
	 * whose data cannot be read makes construction fail with an unchecked exception.
	 */
	public ChequeRecipientForm(PaymentRecipient paymentRecipient) {
		
		ChequeRecipientData recipient = new ChequeRecipientData();
		try {
			recipient.setPaymentRecipient(paymentRecipient);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		this.id = paymentRecipient.getId();
    	this.displayName = recipient.getDisplayName();
    	this.name = recipient.getName();
    	this.tenantId = recipient.getTenant().getId();
        this.purpose = recipient.getPurpose();
        this.leiNumber = recipient.getLeiNumber();

        // Address
        AddressData rAddress = recipient.getAddress();
        // Without an address, every address field keeps its default: null, and "" for country.
        if (rAddress != null) {
            
        	this.dept = rAddress.getDepartment();
        	this.subdept = rAddress.getSubDepartment();
        	this.street = rAddress.getStreetName();
        	this.buildingnumber = rAddress.getBuildingNumber();
        	this.buildingname = rAddress.getBuildingName();
        	this.floor = rAddress.getFloor();
        	this.postBox = rAddress.getPostBox();
        	this.room = rAddress.getRoom();
        	this.town = rAddress.getTownName();
        	this.townLocationName = rAddress.getTownLocationName();
        	this.districtName = rAddress.getDistrictName();
        	this.postcode = rAddress.getPostCode();
        	this.subcountry = rAddress.getCountrySubDivision();
        	this.country = rAddress.getCountry();
        	
        }	
	}
	
	@Override
	public Form<? extends RecipientForm> validate(
			Form<? extends RecipientForm> form, Messages messages, User user, Map<String,String> flashMap) 
	{
		String tenantError = TenantUtils.checkTenantId(this.tenantId, user);
		if (tenantError != null) {
			form = form.withError("tenantId", tenantError);
		}

        // Overlong values are cut to 140 characters before the pattern checks instead of being
        // rejected; a 150-character name keeps its first 140.
        if (name != null && name.length() > 140) {
            name = name.substring(0, 140); //Do not store too long entries
        }
        if (purpose != null && purpose.length() > 140) {
            purpose = purpose.substring(0, 140); //Do not store too long entries
        }
        
        // The name is always matched against SEPA_GUI, while the LEI and the purpose are checked
        // only when present.
        if(!RegularExpressions.SEPA_GUI.matches(name)){
        	form = form.withError("name", messages.at("error.invalid"));
        }
        
        // An empty LEI is accepted; only a non-empty value must match SEPA_LEI.
        if (this.leiNumber != null
                && !this.leiNumber.isEmpty()
                && !RegularExpressions.SEPA_LEI.matches(this.leiNumber)) {
            form = form.withError("leiNumber", messages.at("error.invalid"));
        }

        if (purpose != null && !RegularExpressions.SEPA_GUI.matches(purpose)) {
        	form = form.withError("purpose", messages.at("error.invalid"));
        }
		
		return form;
	}

	/**
	 * Store changed data
	 * @param user
	 * @throws IOException
	 */
	@Override
	public void store(PaymentRecipient paymentRecipient, User user) throws IOException {
		ChequeRecipientData recipientData = new ChequeRecipientData();
		recipientData.setPaymentRecipient(paymentRecipient);
		
		// A recipient without an id counts as new, and changes to new recipients are not logged.
		boolean isNewRecipient = paymentRecipient.getId() == null;
		
		if (isFieldEnabled("displayName", user, paymentRecipient.getId())) recipientData.setDisplayName(displayName);
		
		// The old name is captured before setName so the log entry can show the previous value.
		String oldName = paymentRecipient.getName();
		boolean nameChanged = false;
		if (isFieldEnabled("name", user, paymentRecipient.getId())) {
			nameChanged = !isNewRecipient && Utils.fieldValueChanged(oldName, name);
			recipientData.setName(name);
		}
		if (isFieldEnabled("purpose",user, paymentRecipient.getId())) recipientData.setPurpose(purpose);
		
		if (isFieldEnabled("country",user, paymentRecipient.getId())) {
			// One positional argument is passed as an empty string. The whole address is written
			// only when the "country" field is enabled, not just the country.
			AddressData rAddress = PaymentUtils.getFullAddressData(dept, subdept, street, buildingnumber, buildingname, floor, postBox, room, town, townLocationName, districtName, postcode, subcountry, "", country);
	        recipientData.setAddress(rAddress);
		}
		
		// The old LEI is read from the data object after setPaymentRecipient and before
		// setLeiNumber overwrites it.
		String oldLei = recipientData.getLeiNumber();
		boolean leiChanged = false;
		if (isFieldEnabled("leiNumber", user, paymentRecipient.getId())) {
		    leiChanged = !isNewRecipient && Utils.fieldValueChanged(oldLei, leiNumber);
		    recipientData.setLeiNumber(leiNumber);
		}
		
		if (isFieldEnabled("tenantId",user, paymentRecipient.getId())) recipientData.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, user));
        
		// The change log entries below are written only after this save returns without throwing.
		recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
	
		if (nameChanged) {
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.NAME, oldName, name);
		}
		
		if (leiChanged) {
		    Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.LEI_NUMBER, oldLei, leiNumber);
		}
	}
}
