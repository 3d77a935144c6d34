/** Stand-in for the maker's banking library: a named preference key with its type, default value and who may set it. */
package de.businesslogics.banking.api;

import java.util.Locale;

public class DatabasePreferenceConstant {

    public enum DataType { BOOLEAN, BOOLEAN_GROUP, INTEGER, LONG, DOUBLE, FLOAT, STRING, ENUM_COMBO, ENUM_RADIO, FILE }

    /** Who may configure a preference. */
    public enum Scope { USER, TENANT, ADMIN, SYSTEM }

    private final String id;
    private final DataType type;
    private String defaultValue;
    private final Scope scope;
    private final String[][] options;

    public DatabasePreferenceConstant(String id, DataType type, String defaultValue, Scope scope, String[]... options) {
        this.id = id;
        this.type = type;
        this.defaultValue = defaultValue;
        this.scope = scope;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public DataType getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** A user-specific value; otherwise the value holds for the whole installation. */
    public boolean isUserSpecific() {
        return scope == Scope.USER || scope == Scope.TENANT;
    }

    public boolean isOnlyConfigurableByAdmin() {
        return scope == Scope.ADMIN;
    }

    public boolean isOnlyConfigurableByAdminOrTenantAdmin() {
        return scope == Scope.TENANT;
    }

    /** Pairs of {label, value} for the enumerated and group types, the labels in the locale's words. */
    public String[][] getSelectableOptions(Locale locale) {
        String[][] copy = new String[options.length][];
        for (int i = 0; i < options.length; i++) {
            copy[i] = options[i].clone();
            copy[i][0] = BankingApiMessages.getString(locale, options[i][0]);
        }
        return copy;
    }

    /** The label shown for this preference. */
    public String getLabel(Locale locale) {
        return BankingApiMessages.getString(locale, "Preference." + id);
    }

    @Override
    public String toString() {
        return id;
    }
}
