/*
 * Carries the flat fields of a form for a foreign SEPA payment recipient: its name, IBAN, BIC,
 * bank details, purpose, fee and LEI data, and two structured postal addresses, one for the
 * recipient and one for its bank. The copy constructor fills these fields from a stored
 * PaymentRecipient through SepaForeignRecipientData, and store writes them back through the same
 * type and saves it. validate and validateBIC add errors to a Play Form without throwing, so every
 * problem is reported in one pass. Name and purpose are cut to 140 characters only inside
 * validate, so store sees the shortened values only when validate ran first. loadJsParameters is
 * static and builds page parameters independently of any instance.
 */
package models;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.routes;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.SclDirectory;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.sepa.api.SepaForeignRecipientData;
import de.businesslogics.format.AddressData;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import models.payments.PaymentUtils;

import play.data.Form;
import play.i18n.Messages;
import play.libs.Json;

/**
 * Extends SepaRecipientForm, which supplies the id, displayName, name, tenantId and iban fields
 * assigned here.
 */
public class SepaForeignRecipientForm extends SepaRecipientForm
{
	/**
	 * Bank address fields. Each one maps to one AddressData property, and null or an empty string
	 * both count as absent.
	 */
	public String bankDept;
	public String bankSubdept;
	public String bankStreet;
	public String bankBuildingnumber;
	public String bankBuildingname;
	public String bankFloor;
	public String bankTown; 
    public String bankPostBox;
    public String bankRoom;
    public String bankTownLocationName;
    public String bankDistrictName;
	public String bankPostcode;
	public String bankSubcountry;
	/**
	 * Starts as an empty string rather than null, so a form created without a stored recipient and
	 * without a bank address still passes the emptiness checks in hasBankAddress.
	 */
	public String bankCountry = "";
	public String recipientDept;
	public String recipientSubdept;
	public String recipientStreet;
	public String recipientBuildingnumber;
	public String recipientBuildingname;
	public String recipientFloor;
    public String recipientPostBox;
    public String recipientRoom; 
    public String recipientTownLocationName;
    public String recipientDistrictName;
    public String recipientTown;
    public String recipientPostcode;
    public String recipientSubcountry;
	/**
	 * Recipient country. It pairs with the recipient* fields despite the missing prefix and also
	 * defaults to an empty string.
	 */
	public String country = "";
	/**
	 * The value "bic", or null, means no clearing system id; store saves null in that case.
	 */
	public String clearingSystem;
	public String feeType;
	public String leiNumber;
	public String intermediaryBic;
	public String bic;
	public String bank;
	public String purpose;

	public SepaForeignRecipientForm() {
		super();
	}
	
	/**
	 * The IOException from loading is rethrown as a RuntimeException, so callers need no checked
	 * handling. When an address is absent, its fields stay null, and the two country fields keep
	 * their empty-string default.
	 */
	public SepaForeignRecipientForm(PaymentRecipient paymentRecipient) {
		super();

		SepaForeignRecipientData recipient = new SepaForeignRecipientData();
		try {
			recipient.setPaymentRecipient(paymentRecipient);
		} catch (IOException e) {
			throw new RuntimeException( e );
		}

		id = paymentRecipient.getId();
		displayName = recipient.getDisplayName();
		name = recipient.getName();
		tenantId = recipient.getTenant().getId();
		// Formatted for display; store removes the spaces again before saving.
		iban = IbanUtil.formatIBAN(recipient.getAccountNumber());
		
		clearingSystem = recipient.getClearingSystemId();
		bic = recipient.getBankCode();
		bank = recipient.getBankName();
		purpose = recipient.getPurpose();
		
		AddressData rAddress = recipient.getAddress();
		if (rAddress != null) {
			recipientDept = rAddress.getDepartment();
			recipientSubdept = rAddress.getSubDepartment();
			recipientStreet = rAddress.getStreetName();
			recipientBuildingnumber = rAddress.getBuildingNumber();
			recipientBuildingname = rAddress.getBuildingName();
			recipientFloor = rAddress.getFloor();
			recipientPostBox = rAddress.getPostBox();
			recipientRoom = rAddress.getRoom();
			recipientTownLocationName = rAddress.getTownLocationName();
			recipientDistrictName = rAddress.getDistrictName();
			recipientTown = rAddress.getTownName();
			recipientPostcode = rAddress.getPostCode();
			recipientSubcountry = rAddress.getCountrySubDivision();
			country = rAddress.getCountry();
		}
		
		AddressData bAddress = recipient.getBankAddress();
		if (bAddress != null) {
			bankDept = bAddress.getDepartment();
			bankSubdept = bAddress.getSubDepartment();
			bankStreet = bAddress.getStreetName();
			bankBuildingnumber = bAddress.getBuildingNumber();
			bankBuildingname = bAddress.getBuildingName();
			bankFloor = bAddress.getFloor();
			bankPostBox = bAddress.getPostBox();
			bankRoom = bAddress.getRoom();
			bankTownLocationName = bAddress.getTownLocationName();
			bankDistrictName = bAddress.getDistrictName();
			bankTown = bAddress.getTownName();
			bankPostcode = bAddress.getPostCode();
			bankSubcountry = bAddress.getCountrySubDivision();
			bankCountry = bAddress.getCountry();
		}
		
		feeType = recipient.getFeeType();
		leiNumber = recipient.getLeiNumber();
		intermediaryBic = recipient.getIntermediaryBic();
	}
	
	@Override
	public boolean hasBankAddress() {
		// True as soon as any one of the fourteen bank address fields is non-empty. The bank name
		// and BIC are not counted.
		return (bankDept != null && !bankDept.isEmpty()) 
			|| (bankSubdept != null && !bankSubdept.isEmpty()) 
			|| (bankStreet != null && !bankStreet.isEmpty())
			|| (bankBuildingnumber != null && !bankBuildingnumber.isEmpty())
			|| (bankBuildingname != null && !bankBuildingname.isEmpty())
			|| (bankFloor != null && !bankFloor.isEmpty())
			|| (bankTown != null && !bankTown.isEmpty())
			|| (bankTownLocationName != null && !bankTownLocationName.isEmpty())
			|| (bankRoom != null && !bankRoom.isEmpty())
			|| (bankDistrictName != null && !bankDistrictName.isEmpty())
			|| (bankPostBox != null && !bankPostBox.isEmpty()) 
			|| (bankPostcode != null && !bankPostcode.isEmpty()) 
			|| (bankSubcountry != null && !bankSubcountry.isEmpty())
			|| (bankCountry != null && !bankCountry.isEmpty());
	}
	
	@Override
	public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User user,
			Map<String, String> flashMap) {
		
		// A tenant error is added but validation continues. Every withError result is reassigned
		// because the form is not changed in place.
		String tenantError = TenantUtils.checkTenantId(this.tenantId, user);
		if (tenantError != null) { 
			form = form.withError("tenantId", tenantError);
		}
		
		// Overlong values are silently cut rather than rejected; a 150-character name keeps its
		// first 140. This runs before the pattern checks, so they test the shortened text, and the
		// fields themselves are changed.
		if(name != null && name.length() > 140) {
			name = name.substring(0, 140);
		}
		if(purpose != null && purpose.length() > 140) {
			purpose = purpose.substring(0, 140);
		}
		
		if(!RegularExpressions.SEPA_GUI.matches(name)) {
			form = form.withError("name", messages.at("error.invalid", new Object[0]));
		}
		// Purpose is optional and is only pattern-checked when present, unlike name.
		if(purpose != null && !RegularExpressions.SEPA_GUI.matches(purpose)) {
			form = form.withError("purpose", messages.at("error.invalid", new Object[0]));
		}
		
		// LEI is optional; only a non-empty value must match the LEI pattern.
		if(leiNumber != null && !leiNumber.isEmpty()) {
			if(!RegularExpressions.SEPA_LEI.matches(leiNumber)) {
				form = form.withError("leiNumber", messages.at("error.invalid", new Object[0]));
			}
		}
		
		// Built only to test whether the bank address is empty and whether town and country are
		// set.
		AddressData bankAddress = PaymentUtils.getStructuredAddressData(bankDept, bankSubdept, bankStreet, bankBuildingnumber, 
				bankBuildingname, bankFloor, bankPostBox, bankRoom, bankTown, bankTownLocationName, bankDistrictName, bankPostcode, bankSubcountry, bankCountry);
		
		// Only the bank address fields get length limits here; recipient address fields are not
		// checked in this method.
		form = checkAddressDataLength(form, messages, bankDept, bankSubdept, bankStreet, bankBuildingnumber, bankBuildingname, 
				bankFloor, bankPostBox, bankRoom, bankTown, bankTownLocationName, bankDistrictName, bankPostcode, bankSubcountry);
		
		//Focus the correct error field
		boolean hasBankName = bank != null && !bank.isEmpty();
		// Four cases. Bank name without address marks bank, bankTown and bankCountry. Address
		// without name marks bank only. Both present requires town and country. Neither present
		// adds nothing. Example: bank "X", town "Y", no country, which marks bankCountry and then
		// bank.
		boolean hasBankAddress = !bankAddress.isEmpty();
		if(hasBankName && !hasBankAddress) {
			form = form.withError("bank", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));
			form = form.withError("bankTown", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));
			form = form.withError("bankCountry", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));			
		}
		else if(!hasBankName && hasBankAddress) {
			form = form.withError("bank", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankNameIsMissing"));
		} else if (hasBankName && hasBankAddress){
			// Tracks whether town or country is missing, so the bank field is flagged once no
			// matter how many parts are missing.
			boolean hasError = false; 
			if (bankAddress.getTownName() == null || bankAddress.getTownName().isEmpty()) {
				hasError = true;
				form = form.withError("bankTown", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));	
			}
			if (bankAddress.getCountry() == null || bankAddress.getCountry().isEmpty()) {
				hasError = true;
				form = form.withError("bankCountry", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankCountryIsMissing"));	
			}
			if (hasError) { 
				form = form.withError("bank", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));	
			}
		}
		
		return form;
	}
	
	/**
	 * The error keys are fixed bank* field names, so this check suits only the bank address.
	 * Limits are 70 characters for department, subdepartment, street, floor and room; 16 for
	 * building number, post box and postcode; and 35 for building name, town, town location,
	 * district and subdivision. Null values pass, and country is not checked.
	 */
	private Form<? extends RecipientForm> checkAddressDataLength(Form<? extends RecipientForm> form, Messages messages, String dept,
			String subdept, String street, String buildingnumber, String buildingname, String floor,
			String postBox, String room, String town, String townLocation, String districtName, String postcode, String subcountry) {
		
		if (dept != null && dept.length() > 70) {
			form = form.withError("bankDept", messages.at("error.invalid", new Object[0]));
		}
		
		if (subdept != null && subdept.length() > 70) {
			form = form.withError("bankSubdept", messages.at("error.invalid", new Object[0]));
		}
		
		if (street != null && street.length() > 70) {
			form = form.withError("bankStreet", messages.at("error.invalid", new Object[0]));
		}
		
		if (buildingnumber != null && buildingnumber.length() > 16) {
			form = form.withError("bankBuildingnumber", messages.at("error.invalid", new Object[0]));
		}
		
		if (buildingname != null && buildingname.length() > 35) {
			form = form.withError("bankBuildingname", messages.at("error.invalid", new Object[0]));
		}
		
		if (floor != null && floor.length() > 70) {
			form = form.withError("bankFloor", messages.at("error.invalid", new Object[0]));
		}
		
		if (postBox != null && postBox.length() > 16) {
			form = form.withError("bankPostBox", messages.at("error.invalid", new Object[0]));
		}
		
		if (room != null && room.length() > 70) {
			form = form.withError("bankRoom", messages.at("error.invalid", new Object[0]));
		}
		
		if (town != null && town.length() > 35) {
			form = form.withError("bankTown", messages.at("error.invalid", new Object[0]));
		}
		if (postcode != null && postcode.length() > 16) {
			form = form.withError("bankPostcode", messages.at("error.invalid", new Object[0]));
		}
		if (townLocation != null && townLocation.length() > 35) {
			form = form.withError("bankTownLocationName", messages.at("error.invalid", new Object[0]));
		}
		if (districtName != null && districtName.length() > 35) {
			form = form.withError("bankDistrictName", messages.at("error.invalid", new Object[0]));
		}
		if (subcountry != null && subcountry.length() > 35) {
			form = form.withError("bankSubcountry", messages.at("error.invalid", new Object[0]));
		}
		return form;
	}
	
	@Override
	public Form<? extends RecipientForm> validateBIC(Form<? extends RecipientForm> form, Messages messages,
			boolean allowInvalidBankConnections, boolean sepaSclCheck, Map<String, String> flashMap) {
		// The BIC must match the pattern. Unless allowInvalidBankConnections is true, BicLoader
		// must also know a bank name for it.
		if(!RegularExpressions.BIC.matches(bic) || (!allowInvalidBankConnections && BicLoader.getInstance().getBankName(bic)==null)) {
			form = form.withError("bic", messages.at("error.invalid", new Object[0]));
		}
		// The intermediary BIC is optional and passes the same two checks only when present.
		if(intermediaryBic != null && !intermediaryBic.isEmpty()) {
			if(!RegularExpressions.BIC.matches(intermediaryBic) || (!allowInvalidBankConnections && BicLoader.getInstance().getBankName(intermediaryBic)==null)) {
				form = form.withError("intermediaryBic", messages.at("error.invalid", new Object[0]));
			}
		}		
		return form;
	}

	@Override
	public void store(PaymentRecipient paymentRecipient, User user) throws IOException
	{

		// setPaymentRecipient runs first so the existing recipient data is loaded; the setters
		// below then overwrite it with the form values.
		SepaForeignRecipientData recipientData = new SepaForeignRecipientData();
		recipientData.setPaymentRecipient(paymentRecipient);
		
		recipientData.setDisplayName(displayName);
		recipientData.setName(name);
		// Undoes the spacing added by formatIBAN. The field itself is updated as well, not just
		// the saved value.
		iban = iban.replaceAll(" ", "").trim();
		recipientData.setAccountNumber(iban);
		recipientData.setBankCode(bic);
		if(bic != null) {
			SclDirectory sclDirectory = SclDirectory.getForBIC(bic);
			if (sclDirectory != null) {
				recipientData.setBankName(sclDirectory.getName());
			}
		}
		// Maps the "bic" choice to null, matching how the constructor reads it back through
		// getClearingSystemId.
		if(clearingSystem==null || clearingSystem.equals("bic"))
			recipientData.setClearingSystemId(null);
		else
			recipientData.setClearingSystemId(clearingSystem);
		
		recipientData.setPurpose(purpose);
		
		// Builds the full recipient address from the form fields, with the recipient country as
		// the last argument.
		AddressData rAddress = PaymentUtils.getFullAddressData(recipientDept, recipientSubdept, recipientStreet, recipientBuildingnumber,
				recipientBuildingname, recipientFloor, recipientPostBox, recipientRoom, recipientTown, recipientTownLocationName, 
				recipientDistrictName, recipientPostcode, recipientSubcountry, "", country);
		recipientData.setAddress(rAddress);
	
		
		// The bank address is assembled the same way, with bankCountry last.
		AddressData bAddress = PaymentUtils.getFullAddressData(bankDept, bankSubdept, bankStreet, bankBuildingnumber, bankBuildingname, 
				bankFloor, bankPostBox, bankRoom, bankTown, bankTownLocationName, bankDistrictName, bankPostcode, bankSubcountry, "", bankCountry);
		recipientData.setBankAddress(bAddress);
		
		// Sets the bank name from the form field unconditionally, after the SCL directory lookup
		// above.
		recipientData.setBankName(bank);
		
		recipientData.setFeeType(feeType);
		recipientData.setLeiNumber(leiNumber);
		recipientData.setIntermediaryBic(intermediaryBic);
		// The tenant is resolved from both the id and the user.
		recipientData.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, user));
		// The user's preference decides whether saving the recipient uses four-eyes approval.
		recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
	}
	
	/**
	 * Returns a JSON object with a single key, bicSearchUrl, pointing to the Payments.findBics
	 * route for "SEARCH" and the Sct service. The ASCII-only JSON is Base64-encoded so it travels
	 * as a plain token.
	 */
	public static String loadJsParameters() {
		ObjectNode resultJson = Json.newObject() ;
		resultJson.put("bicSearchUrl", routes.Payments.findBics("SEARCH", BicLoader.Service.Sct.name()).toString());
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
}
