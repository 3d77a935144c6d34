package controllers.util;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

/**
 * Preference keys of the web application itself, kept under its own application id. They record
 * what the application has done to the data, so no one configures them.
 */
public final class BlBankingWebPreferenceConstants {

    /** Set once users without a date of their last password change have been given one. */
    public static final DatabasePreferenceConstant UPDATED_LAST_PASSWORD_CHANGE =
            new DatabasePreferenceConstant("updatedLastPasswordChange", DataType.BOOLEAN, "false", Scope.SYSTEM);

    private BlBankingWebPreferenceConstants() {
    }
}
