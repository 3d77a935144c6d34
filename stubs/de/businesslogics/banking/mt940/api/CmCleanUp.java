/** Stand-in for the maker's banking library: deletes account statements, advices and transaction files past the age set in the preferences. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.CmDeleter;
import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.util.IProgressMonitorWrapper;
import io.ebean.DB;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class CmCleanUp {

    /** Deletes what the clean-up preferences switch on: statements, advices and transaction files older than their age. */
    public void doCleanup(DatabasePreferenceStore preferences, IProgressMonitorWrapper monitor) {
        List<CmStatement> toDelete = new ArrayList<>();
        collect(preferences, CmPreferenceConstants.CLEAN_STATEMENTS, CmPreferenceConstants.CLEAN_STATEMENTS_AGE,
            CmPreferenceConstants.CLEAN_STATEMENTS_UNIT, s -> s.isStatement() && !s.isDtiFile(), toDelete);
        collect(preferences, CmPreferenceConstants.CLEAN_ADVICES, CmPreferenceConstants.CLEAN_ADVICES_AGE,
            CmPreferenceConstants.CLEAN_ADVICES_UNIT, s -> !s.isStatement() && !s.isDtiFile(), toDelete);
        collect(preferences, CmPreferenceConstants.CLEAN_DTI_FILES, CmPreferenceConstants.CLEAN_DTI_FILES_AGE,
            CmPreferenceConstants.CLEAN_DTI_FILES_UNIT, CmStatement::isDtiFile, toDelete);
        deleteStatements(monitor, toDelete);
    }

    /** Deletes the statements with their pages and bookings, and the value balances they gave. */
    public void deleteStatements(IProgressMonitorWrapper monitor, List<CmStatement> statements) {
        for (CmStatement statement : statements) {
            CmDeleter.delete(statement);
        }
        ValueBalanceCalculator.delete(Set.copyOf(statements), Set.of());
    }

    private static void collect(DatabasePreferenceStore preferences, DatabasePreferenceConstant enabled, DatabasePreferenceConstant age,
            DatabasePreferenceConstant unit, Predicate<CmStatement> kind, List<CmStatement> result) {
        if (!preferences.getBoolean(enabled)) {
            return;
        }
        Date before = cutOff(preferences.getInt(age), preferences.getString(unit));
        for (CmStatement statement : DB.find(CmStatement.class).where().lt("closingDate", before).findList()) {
            if (kind.test(statement)) {
                result.add(statement);
            }
        }
    }

    /** The day before which data is old: the age in days, weeks, months or years back from today. */
    static Date cutOff(int age, String unit) {
        LocalDate today = LocalDate.now();
        LocalDate day = switch (unit == null ? "MONTHS" : unit) {
            case "DAYS" -> today.minusDays(age);
            case "WEEKS" -> today.minusWeeks(age);
            case "YEARS" -> today.minusYears(age);
            default -> today.minusMonths(age);
        };
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
