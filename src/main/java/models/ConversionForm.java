/*
 * Edits an export conversion definition. fill copies a stored Conversion into form strings,
 * getDefault seeds a new form, and validateAndSave checks the tenant and the name, then copies the
 * fields back and saves. The field order travels as a comma-separated list of Field names in which
 * EMPTY placeholders carry a running number; buildFieldList turns this back into field ids.
 */
package models;

import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.ConversionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

/**
 * Form for Conversion
 */
public class ConversionForm {

	@Constraints.Required
	public String name;

	public String type;
	
	public boolean includeHeader;
	
	@Constraints.Required
	public String fieldSeparator;
	
	public String textSeparator;

	public String dateFormat;
	
	public String numberFormat;
	
	public String fields;
	
	public Integer tenantId;
	
	public String referer;
	
	public static ConversionForm fill(Conversion conversion) {
		ConversionForm toReturn = new ConversionForm();
		toReturn.name= conversion.getName();
		toReturn.type = conversion.getType().name();
		toReturn.includeHeader = conversion.isIncludeHeader();
		toReturn.fieldSeparator = conversion.getFieldSeparator();
		toReturn.textSeparator = conversion.getTextSeparator();
		toReturn.dateFormat = conversion.getDateFormat();
		toReturn.numberFormat = conversion.getNumberFormat();
		// For the fields EMPTY, X, EMPTY this builds "EMPTY0,X,EMPTY1,". The numbers keep the
		// placeholders distinct, and the trailing comma yields no entry when split.
		StringBuilder b = new StringBuilder();
		int emptyCount = 0;
		for(Conversion.Field f: conversion.getFieldsAsList()) {
			if (f == Conversion.Field.EMPTY) {
				b.append("EMPTY").append(emptyCount);
				emptyCount++;
			} else {
				b.append(f.name());
			}
			b.append(",");
		}
		toReturn.fields = b.toString();
		toReturn.tenantId = conversion.getTenant().getId();
		return toReturn;
	}
	
	public static ConversionForm getDefault(Locale locale) {
		ConversionForm toReturn = new ConversionForm();
		toReturn.includeHeader = true;
		toReturn.fieldSeparator = ";";
		toReturn.textSeparator = "\"";
		toReturn.dateFormat = ConversionHelper.getDefaultDateFormat(locale);
		return toReturn;
	}
	
	/**
	 * Only tenantId is restricted: it is editable only while the conversion has no id, so an
	 * existing conversion keeps its tenant.
	 */
	public static boolean isFieldEnabled(String fieldName, Integer conversionId) {
		boolean isNewConversion = conversionId == null;

		if ("tenantId".equals(fieldName)) return isNewConversion;
		
		return true;
	}
	
	public Form<ConversionForm> validateAndSave(Form<ConversionForm> form, Conversion conversion, User loggedInUser, Locale locale) {
		// Each check returns at its first error, so a name error appears only once the tenant is
		// valid.
		String error = TenantUtils.checkTenantId(tenantId, loggedInUser);
		if (error != null) {
			return form.withError("tenantId", error);
		}
		Tenant tenant = TenantUtils.getTenantByIdAndUser(tenantId, loggedInUser);

		switch (Conversion.nameIsValid(conversion, name, tenant)) {
			case EXISTS:
				return form.withError("name",
						BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists"));
			case EMPTY:
				return form.withError("name",
						BankingApiMessages.getString(locale, "GeneralMessages.error.empty"));
			default:
				if (isFieldEnabled("name", conversion.getId())) conversion.setName(name);
				if (isFieldEnabled("type", conversion.getId())) conversion.setType(Conversion.Type.valueOf(type));
				if (isFieldEnabled("includeHeader", conversion.getId())) conversion.setIncludeHeader(includeHeader);
				if (isFieldEnabled("fieldSeparator", conversion.getId())) conversion.setFieldSeparator(ConversionHelper.getSeparator(fieldSeparator, locale));
				if (isFieldEnabled("textSeparator", conversion.getId())) conversion.setTextSeparator(ConversionHelper.getSeparator(textSeparator, locale));
				if (isFieldEnabled("dateFormat", conversion.getId())) conversion.setDateFormat(dateFormat);
				// The number format is always set to "0.00", whatever numberFormat holds.
				conversion.setNumberFormat("0.00");
				if (isFieldEnabled("fields", conversion.getId())) conversion.setFieldsAsList(buildFieldList());
				if (isFieldEnabled("tenantId", conversion.getId())) conversion.setTenant(tenant);
				// Saving happens only on the default branch, reached by any nameIsValid result
				// other than EXISTS and EMPTY.
				conversion.save();
				return form;

		}
	}

	private List<Integer> buildFieldList() {
		List<Integer> toReturn = new ArrayList<>();
		String[] fieldArray = this.fields.split(",");
		for(String s: fieldArray) {
			if (s.isEmpty()) continue; // Skip empty entries
			Conversion.Field f;
			// Any entry starting with EMPTY maps back to EMPTY whatever its number. Other entries
			// go through valueOf, which throws IllegalArgumentException for an unknown name.
			if (s.startsWith("EMPTY")) {
				f = Conversion.Field.EMPTY;
			} else {
				f = Conversion.Field.valueOf(s);
			}
			// An inactive field is stored as an EMPTY placeholder, so the positions of the
			// remaining fields stay the same.
			if (!f.isActive()) f = Conversion.Field.EMPTY;
			toReturn.add(f.getId());
		}
		return toReturn;
	}

}
