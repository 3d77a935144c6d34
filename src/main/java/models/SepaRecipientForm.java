/*
 * Binds a SEPA payment recipient to a Play form, checks it, and writes it back to a stored
 * recipient. The PaymentRecipient constructor copies a stored recipient, through
 * SepaRecipientData, into the public fields. validate normalises those fields in place and adds
 * errors to the form, using validateBIC for a non-empty BIC. store copies every field the user may
 * edit into a SepaRecipientData over the same recipient, saves it, and then logs changes to name,
 * IBAN, BIC and LEI. The two static helpers feed the view with a Base64 parameter block and the
 * choices for the VoP result select.
 */
package models;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Recipients;
import controllers.routes;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BLZCache;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SclDirectory;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.sepa.SepaCountry;
import de.businesslogics.format.sepa.StatusCode;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import models.payments.PaymentUtils;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public class SepaRecipientForm extends RecipientForm {
	
	/**
	 * validate calls replaceAll on this value without a null check, so it must be non-null by the
	 * time validate runs.
	 */
	@Constraints.Required
	public String iban;
	/**
	 * May stay empty only when the IBAN's country allows IBAN-only payments; validate enforces
	 * this.
	 */
	public String bic;
	public String bank;
	public String purpose;
	public String recipientDept;
	public String recipientSubdept;
	public String recipientStreet;
	public String recipientBuildingnumber;
	public String recipientBuildingname;
	public String recipientFloor;
	public String recipientPostBox;
	public String recipientTown;
	public String recipientPostcode;
	public String recipientSubcountry;
	public String recipientRoom;
	public String recipientTownLocationName;
	public String recipientDistrictName;
	
	// parameters needed by the javascript form, Base64 encoded
	public static String loadJsParameters() {
		// The JSON holds one key, the reverse-routed findBics URL built with the literal "SEARCH"
		// and the Sct service. asciiStringify keeps the text pure ASCII, so encoding it as
		// US-ASCII bytes loses nothing before the Base64 step.
		ObjectNode resultJson = Json.newObject();
		resultJson.put("bicSearchUrl", routes.Payments.findBics(
				"SEARCH", BicLoader.Service.Sct.name()).toString());
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	

	public static Seq<Tuple2<String, String>> getVopResults(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		// The leading empty pair gives the select a blank first option, so with N result codes the
		// list has N+1 entries.
		result.add(Scala.Tuple("", ""));
		for (StatusCode.VopResultCodes resultCode : StatusCode.VopResultCodes.values()) {
			// Each option's key is the enum constant's name and its label is the localised short
			// description.
			result.add(Scala.Tuple(resultCode.name(), Util.getShortVopResultDescription(resultCode, locale)));
		}
		return Scala.toSeq(result);
	}

		
	/**
	 * Starts as an empty string rather than null, so hasAddress stays false for a new form until a
	 * country is entered.
	 */
	public String country = "";
	public String leiNumber;
	public Date vopDate;
	public String vopResult;
	public String vopName;
	public String vopReason;
	public String vopAdditionalInfo;

	public SepaRecipientForm() {
	}
	
	public SepaRecipientForm(PaymentRecipient pr) {
		SepaRecipientData recipient = new SepaRecipientData();
		try {
			// The checked IOException from loading the recipient is rethrown unchecked, so the
			// constructor fails instead of returning a half-filled form.
			recipient.setPaymentRecipient(pr);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.id = pr.getId();
		this.displayName = recipient.getDisplayName();
		this.name = recipient.getName();
		this.tenantId = recipient.getTenant().getId();
		// The account number is formatted for display; validate strips the spaces again before
		// checking it.
		this.iban = IbanUtil.formatIBAN(recipient.getAccountNumber());
		this.bic = recipient.getBankCode();
		// With no account number, bank stays null.
		if (recipient.getAccountNumber() != null) this.bank = BLZCache.getBankNameFromIBAN(recipient.getAccountNumber());		
		this.purpose = recipient.getPurpose();
		this.leiNumber = recipient.getLeiNumber();
		
		// With no stored address, every address field stays null and country keeps its empty
		// default.
		AddressData rAddress = recipient.getAddress();
		if (rAddress != null) {
			this.recipientDept = rAddress.getDepartment();
			this.recipientSubdept = rAddress.getSubDepartment();
			this.recipientStreet = rAddress.getStreetName();
			this.recipientBuildingnumber = rAddress.getBuildingNumber();

			this.recipientBuildingname = rAddress.getBuildingName();
			this.recipientFloor = rAddress.getFloor();
			this.recipientPostBox = rAddress.getPostBox();
			this.recipientRoom = rAddress.getRoom();
			this.recipientTownLocationName = rAddress.getTownLocationName();
			this.recipientDistrictName = rAddress.getDistrictName();

			this.recipientTown = rAddress.getTownName();
			this.recipientPostcode = rAddress.getPostCode();
			this.recipientSubcountry = rAddress.getCountrySubDivision();
			this.country = rAddress.getCountry();
		}
		
		this.vopDate = recipient.getVopDate();
		this.vopResult = recipient.getVopResult();
		this.vopName = recipient.getVopName();
		this.vopReason = recipient.getVopReason();
		this.vopAdditionalInfo = recipient.getVopAdditionalInfo();
	}
	
	public boolean hasAddress() {
		// True as soon as any one of the 14 address fields, country included, is non-null and
		// non-empty; a whitespace-only value still counts as present.
		return (recipientDept != null && !recipientDept.isEmpty())
				|| (recipientSubdept != null && !recipientSubdept.isEmpty())
				|| (recipientStreet != null && !recipientStreet.isEmpty())
				|| (recipientBuildingnumber != null && !recipientBuildingnumber.isEmpty())
				|| (recipientBuildingname != null && !recipientBuildingname.isEmpty())
				|| (recipientFloor != null && !recipientFloor.isEmpty())
				|| (recipientTownLocationName != null && !recipientTownLocationName.isEmpty())
				|| (recipientRoom != null && !recipientRoom.isEmpty())
				|| (recipientDistrictName != null && !recipientDistrictName.isEmpty())
				|| (recipientPostBox != null && !recipientPostBox.isEmpty())
				|| (recipientTown != null && !recipientTown.isEmpty())
				|| (recipientPostcode != null && !recipientPostcode.isEmpty())
				|| (recipientSubcountry != null && !recipientSubcountry.isEmpty())
				|| (country != null && !country.isEmpty());
	}

	public boolean hasBankAddress() {
		// This form never carries a bank address.
		return false;
	}

	@Override
	public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User user, Map<String, String> flashMap) {
		// check tenant
		String tenantError = TenantUtils.checkTenantId(this.tenantId, user);
		// Errors pile up by reassigning the returned form, so later checks still run after an
		// earlier failure, and the caller gets every error at once.
		if (tenantError != null) {
			form = form.withError("tenantId", tenantError);
		}
		
		// truncate overlong fields
		if (this.name != null && this.name.length() > 140) {
			// Name and purpose are cut to 140 characters before the regex checks, so a
			// 150-character name is checked and stored as its first 140.
			this.name = this.name.substring(0, 140);
		}
		if (this.purpose != null && this.purpose.length() > 140) {
			this.purpose = this.purpose.substring(0, 140);
		}
		
		// regex-validate name
		if (!RegularExpressions.SEPA_GUI.matches(this.name)) {
			form = form.withError("name", messages.at("error.invalid"));
		}
		
		// When invalid bank connections are allowed, the IBAN checksum check, the SEPA country
		// check and the BIC support check are all skipped. The SCL flag only turns on the
		// unknown-BIC warning in validateBIC.
		boolean allowInvalidBankConnections = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
		boolean sepaSclCheck = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.SCL_CHECK);
		
		// validate iban
		this.iban = this.iban.replaceAll(" ", "").trim();
		// The spaces were removed first, so "DE89 3704 0044" is checked as "DE893704 0044" without
		// its blanks. Because of the else-if, the country prefix is read only from an IBAN that
		// passed the checksum test.
		if (!allowInvalidBankConnections && !IbanUtil.checkIban(this.iban)) {
			form = form.withError("iban", messages.at("error.invalid"));
		}
		else if (!allowInvalidBankConnections && !SepaCountry.isSepaCountry(this.iban.substring(0, 2))) {
			form = form.withError("iban",
					messages.at("sepapayment.error.ibaninvalidcountry"));			
		}
		
		// validate bic
		if (this.bic != null && this.bic.length() > 0) {
			this.bic = this.bic.replaceAll(" ", "").trim();
		}
		// The length guard keeps substring from throwing on a one-character IBAN; for such an
		// IBAN, or any IBAN-only country, an empty BIC raises no error.
		if (this.bic == null || this.bic.length() == 0) {
			if (this.iban != null && this.iban.length() >= 2 && !SepaCountry.isIbanOnlyAllowed(this.iban.substring(0,2)))
				form = form.withError("bic", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bicMandatoryForCrossBorder"));
		} else {
			// A non-empty BIC, already stripped of spaces, goes through the stricter checks in
			// validateBIC.
			form = validateBIC(form, messages, allowInvalidBankConnections, sepaSclCheck, flashMap);
		}
		
		// validate purpose
		if (this.purpose != null && !RegularExpressions.SEPA_GUI.matches(this.purpose)) {
			// A null purpose is accepted; only a supplied purpose has to match the SEPA character
			// set.
			form = form.withError("purpose", messages.at("error.invalid"));
		}
		
		// validate lei number
		if (this.leiNumber != null
				&& !this.leiNumber.isEmpty()
				&& !RegularExpressions.SEPA_LEI.matches(this.leiNumber)) {
			// The LEI is optional, so null or empty skips the format check.
			form = form.withError("leiNumber", messages.at("error.invalid"));
		}
		
		// validate country
		if (this.country != null
				&& (this.country.length() > 70
						|| !RegularExpressions.SEPA_GUI.matches(this.country))) {
			// Unlike name and purpose, an overlong country is rejected rather than truncated; the
			// limit here is 70 characters.
			form = form.withError("country", messages.at("error.invalid"));
		}

		return form;
	}
	
	/** validates the bic */
	public Form<? extends RecipientForm> validateBIC(Form<? extends RecipientForm> form, Messages messages,
			boolean allowInvalidBankConnections, boolean sepaSclCheck, Map<String, String> flashMap) {
		// The first failing check wins: a bad format, then a BIC unsupported for the service, then
		// a BIC missing from the SCL directory. Only the last case adds a flash warning and leaves
		// the form without an error, so saving can still go ahead.
		if (!RegularExpressions.BIC.matches(bic)) {
			form = form.withError("bic", messages.at("error.invalid"));
		} else if (!allowInvalidBankConnections && !BicLoader.getInstance().isBicSupported(this.bic, getService())) {
			form = form.withError("bic", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sclBicNotSupported",
					BicLoader.getDisplayNameForService(getService()), this.bic));
		} else if (sepaSclCheck && SclDirectory.getForBIC(this.bic) == null) {
			Utils.addToFlash(flashMap, "warning", messages.at("sepapayment.error.bicunknown", this.bic));
		}
		return form;	
	}

	@Override
	public void store(de.businesslogics.banking.database.vo.PaymentRecipient pr, User user) throws IOException {
		// store writes the fields as they stand, so the values stripped and truncated by validate
		// reach the recipient only if validate ran on this instance first.
		SepaRecipientData recipientData = new SepaRecipientData();
		recipientData.setPaymentRecipient(pr);
		
		// A null id marks a new recipient; for it every change flag stays false, so nothing is
		// logged as modified.
		boolean isNewRecipient = pr.getId() == null;
		
		if (isFieldEnabled("displayName", user, pr.getId())) {
			recipientData.setDisplayName(this.displayName);
		}
		
		// The old values are read before any setter runs, so they hold the stored state for the
		// change flags and the log entries.
		String oldName = pr.getName();
		boolean nameChanged = false;
		if (isFieldEnabled("name", user, pr.getId())) {
			nameChanged = !isNewRecipient && Utils.fieldValueChanged(oldName, this.name);
			recipientData.setName(this.name);
		}		

		String oldAccNbr = pr.getAccountNumber();
		boolean accNbrChanged = false;
		if (isFieldEnabled("iban", user, pr.getId())) {
			accNbrChanged = !isNewRecipient && Utils.fieldValueChanged(oldAccNbr, this.iban);
			recipientData.setAccountNumber(this.iban);
		}
		
		String oldBankCode = pr.getBankCode();
		boolean bankCodeChanged = false;
		if (isFieldEnabled("bic", user, pr.getId())) {
			bankCodeChanged = !isNewRecipient && Utils.fieldValueChanged(oldBankCode, this.bic);
			recipientData.setBankCode(this.bic);
			// The bank name is replaced only when the BIC appears in the SCL directory; otherwise
			// the previous bank name is kept.
			if (this.bic != null) {
				SclDirectory sclDirectory = SclDirectory.getForBIC(this.bic);
				if (sclDirectory != null) {
					recipientData.setBankName(sclDirectory.getName());
				}
			}
		}
		
		if (isFieldEnabled("purpose", user, pr.getId())) {
			recipientData.setPurpose(this.purpose);
		}
		
		// The old LEI is read through the recipient data wrapper rather than straight from pr.
		String oldLei = recipientData.getLeiNumber();
		boolean leiChanged = false;
		if (isFieldEnabled("leiNumber", user, pr.getId())) {
			leiChanged = !isNewRecipient && Utils.fieldValueChanged(oldLei, this.leiNumber);
			recipientData.setLeiNumber(this.leiNumber);
		}
		
		// set tenant of new recipient
		if (isFieldEnabled("tenantId", user, pr.getId())) {
			recipientData.setTenant(TenantUtils.getTenantByIdAndUser(this.tenantId, user));
		}

		if (isFieldEnabled("country", user, pr.getId())) {
			// Every address part is gated by the "country" field alone, and an empty string fills
			// the parameter between the subdivision and the country.
			AddressData rAddress = PaymentUtils.getFullAddressData(this.recipientDept, 
					this.recipientSubdept, this.recipientStreet, recipientBuildingnumber,
					this.recipientBuildingname, this.recipientFloor, this.recipientPostBox, this.recipientRoom, this.recipientTown, 
					this.recipientTownLocationName, this.recipientDistrictName, this.recipientPostcode, this.recipientSubcountry,
					"", this.country);
			recipientData.setAddress(rAddress);
		}
		
		// The VoP status is updated from the IBAN and name change flags before saving; a BIC or
		// LEI change is not passed here.
		Recipients.updateVopStatusAfterRecipientChanged(recipientData, accNbrChanged, nameChanged);		
		recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
		
		// The log entries are written only after save returns, so a failing save logs nothing.
		if (nameChanged) {			
			Logger.logRecipientModified(user, pr, Logger.RecipientField.NAME, oldName, name);
		}
		if (accNbrChanged) {
			Logger.logRecipientModified(user, pr, Logger.RecipientField.ACCOUNT_NUMBER, oldAccNbr, iban);
		}
		if (bankCodeChanged) {
			Logger.logRecipientModified(user, pr, Logger.RecipientField.BANK_CODE, oldBankCode, bic);
		}
		if (leiChanged) {
			Logger.logRecipientModified(user, pr, Logger.RecipientField.LEI_NUMBER, oldLei, leiNumber);
		}		
	}
	
	public BicLoader.Service getService() {
		// validateBIC uses this service, which matches the Sct service in loadJsParameters.
		return BicLoader.Service.Sct;
	}	
}
