/** Stand-in for the maker's banking library: removes signed and rejected orders of distributed signatures older than the set age, as the clean-up preferences say. */
package de.businesslogics.banking.ds.api;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.util.IProgressMonitorWrapper;
import io.ebean.DB;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsCleanUp {
    private static final Logger LOG = LoggerFactory.getLogger(DsCleanUp.class);

    /** Runs the clean-up if it is switched on. */
    public void doCleanup(DatabasePreferenceStore store, IProgressMonitorWrapper monitor) {
        if (!store.getBoolean(PreferenceConstants.DS_CLEAN_UP)) {
            return;
        }
        if (store.getBoolean(PreferenceConstants.DS_CLEAN_SIGNED)) {
            remove(DsOrderDetails.Type.SIGNED, cutoff(store, PreferenceConstants.DS_CLEAN_SIGNED_AGE, PreferenceConstants.DS_CLEAN_SIGNED_UNIT));
        }
        if (store.getBoolean(PreferenceConstants.DS_CLEAN_REJECTED)) {
            remove(DsOrderDetails.Type.REJECTED, cutoff(store, PreferenceConstants.DS_CLEAN_REJECTED_AGE, PreferenceConstants.DS_CLEAN_REJECTED_UNIT));
        }
    }

    private static void remove(DsOrderDetails.Type type, Date cutoff) {
        int count = 0;
        for (DsOrderDetails order : DB.find(DsOrderDetails.class).where().eq("type", type).lt("submissionDate", cutoff).findList()) {
            DsOrderDetails.delete(order);
            count++;
        }
        LOG.info("Clean-up: removed {} {} orders submitted before {}", count, type, cutoff);
    }

    /** Now minus the age in its unit (DAYS, WEEKS, MONTHS or YEARS). */
    private static Date cutoff(DatabasePreferenceStore store, DatabasePreferenceConstant age, DatabasePreferenceConstant unit) {
        long n = Math.max(0, store.getInt(age));
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime then = switch (String.valueOf(store.getString(unit))) {
            case "DAYS" -> now.minusDays(n);
            case "WEEKS" -> now.minusWeeks(n);
            case "YEARS" -> now.minusYears(n);
            default -> now.minusMonths(n);
        };
        return Date.from(then.atZone(ZoneId.systemDefault()).toInstant());
    }
}
