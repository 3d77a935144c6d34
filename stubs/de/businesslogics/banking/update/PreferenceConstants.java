/** Stand-in for the maker's banking library: the preference keys of the update check. */
package de.businesslogics.banking.update;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

public final class PreferenceConstants {

    /** Whether the start page tells of available updates (the update server's stand-in never finds one). */
    public static final DatabasePreferenceConstant UPDATE_INFORMATION =
        new DatabasePreferenceConstant("updateInformation", DataType.BOOLEAN, "true", Scope.ADMIN);

    private PreferenceConstants() {
    }
}
