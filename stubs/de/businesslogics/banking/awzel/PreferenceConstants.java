/** Stand-in for the maker's banking library: the preference keys of the foreign trade (AWV) reporting. */
package de.businesslogics.banking.awzel;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;

public final class PreferenceConstants {

    public static final DatabasePreferenceConstant COLLECT_FROM_STATEMENTS =
        new DatabasePreferenceConstant("collectFromStatements", DataType.BOOLEAN, "true", Scope.USER);
    public static final DatabasePreferenceConstant COLLECT_FROM_PAYMENTS =
        new DatabasePreferenceConstant("collectFromPayments", DataType.BOOLEAN, "true", Scope.USER);
    /** Whether a report is made for amounts not converted to euro: always, never, or prompt. */
    public static final DatabasePreferenceConstant REPORT_WITHOUT_CONVERSION =
        new DatabasePreferenceConstant("reportWithoutConversion", DataType.ENUM_RADIO, "prompt", Scope.USER,
            new String[] {"preferences.awv.always", "always"}, new String[] {"preferences.awv.never", "never"},
            new String[] {"preferences.awv.prompt", "prompt"});
    public static final DatabasePreferenceConstant EXPORT_FORMAT =
        new DatabasePreferenceConstant("exportFormat", DataType.ENUM_COMBO, "CSV", Scope.USER,
            new String[] {"preferences.awv.format.csv", "CSV"}, new String[] {"preferences.awv.format.xlsx", "XLSX"});

    private PreferenceConstants() {
    }
}
