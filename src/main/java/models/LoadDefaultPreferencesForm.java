package models;

import controllers.Preferences;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceConstant;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Form for resetting modified preferences to their defaults: the kind of settings (personal,
 * admin or tenant settings), the tenant for tenant settings, and per preference (by its id)
 * whether it is to be reset.
 */
public class LoadDefaultPreferencesForm {

	/**
	 * A preference whose value in force differs from its default, with both values as stored.
	 */
	public static class PreferenceStatus {

		public final DatabasePreferenceConstant preferenceConstant;
		public final String currentValue;
		public final String defaultValue;

		public PreferenceStatus(DatabasePreferenceConstant preferenceConstant, String currentValue, String defaultValue) {
			this.preferenceConstant = preferenceConstant;
			this.currentValue = currentValue;
			this.defaultValue = defaultValue;
		}
	}

	public Integer tenantId;
	public Preferences.Type type;
	public Map<String, Boolean> selectedPreferences = new HashMap<>();

	/**
	 * A stored value of the preference as a user reads it: yes or no for switches, the labels of
	 * the chosen options for choices, numbers in the locale's format; other values as they are.
	 * No value gives an empty text.
	 */
	public static String getLocalizedPreferenceValue(PreferenceStatus status, String value, Locale locale) {
		if (value == null) {
			return "";
		}
		DatabasePreferenceConstant pref = status.preferenceConstant;
		String trimmed = value.trim();
		switch (pref.getType()) {
			case BOOLEAN:
				return BankingApiMessages.getString(locale, Boolean.parseBoolean(trimmed) ? "GeneralMessages.yes" : "GeneralMessages.no");
			case ENUM_COMBO:
			case ENUM_RADIO: {
				String[][] options = pref.getSelectableOptions(locale);
				if (options != null) {
					for (String[] option : options) {
						if (trimmed.equals(option[1])) {
							return BankingApiMessages.getString(locale, option[0]);
						}
					}
				}
				return value;
			}
			case BOOLEAN_GROUP: {
				// The value is the sum of the flags of the chosen options.
				int flags;
				try {
					flags = trimmed.isEmpty() ? 0 : Integer.parseInt(trimmed);
				} catch (NumberFormatException e) {
					return value;
				}
				StringJoiner chosen = new StringJoiner(", ");
				String[][] options = pref.getSelectableOptions(locale);
				if (options != null) {
					for (String[] option : options) {
						try {
							int flag = Integer.parseInt(option[1]);
							if ((flags & flag) != 0) {
								chosen.add(BankingApiMessages.getString(locale, option[0]));
							}
						} catch (NumberFormatException e) {
							// not a flag option
						}
					}
				}
				return chosen.toString();
			}
			case INTEGER:
			case LONG:
			case DOUBLE:
			case FLOAT:
				try {
					return NumberFormat.getNumberInstance(locale).format(new BigDecimal(trimmed));
				} catch (NumberFormatException e) {
					return value;
				}
			default:
				return value;
		}
	}

}
