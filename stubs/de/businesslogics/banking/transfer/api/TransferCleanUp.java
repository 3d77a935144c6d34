/**
 * Stand-in for the maker's banking library: removes old transfer data as the clean-up preferences say: data files of
 * sent orders, files of fetched notifications and customer protocol entries older than the set age. Fetched files
 * other than notifications don't arise here (the bank's server can't be reached), so there are none to remove.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.transfer.gui.PreferenceConstants;
import de.businesslogics.util.IProgressMonitorWrapper;
import io.ebean.DB;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferCleanUp {
    private static final Logger LOG = LoggerFactory.getLogger(TransferCleanUp.class);

    /** Runs the clean-up if it is switched on. */
    public void doCleanup(DatabasePreferenceStore store, IProgressMonitorWrapper monitor) {
        if (!store.getBoolean(PreferenceConstants.CLEAN_UP)) {
            return;
        }
        if (store.getBoolean(PreferenceConstants.CLEAN_SEND_FILES)) {
            Date cutoff = cutoff(store, PreferenceConstants.CLEAN_SEND_AGE, PreferenceConstants.CLEAN_SEND_UNIT);
            int count = 0;
            for (Send send : DB.find(Send.class).where().lt("sent", cutoff).isNotNull("file").findList()) {
                count += delete(WorkspaceFileSystem.getFile(send.getFile()));
            }
            LOG.info("Clean-up: removed {} data files of orders sent before {}", count, cutoff);
        }
        if (store.getBoolean(PreferenceConstants.CLEAN_NOTIFICATION_FILES)) {
            Date cutoff = cutoff(store, PreferenceConstants.CLEAN_NOTIFICATION_AGE, PreferenceConstants.CLEAN_NOTIFICATION_UNIT);
            int count = 0;
            for (Notification notification : DB.find(Notification.class).where().lt("fetched", cutoff).isNotNull("file").findList()) {
                count += delete(WorkspaceFileSystem.getFile(notification.getFile()));
            }
            LOG.info("Clean-up: removed {} notification files fetched before {}", count, cutoff);
        }
        if (store.getBoolean(PreferenceConstants.CLEAN_PROTOCOL)) {
            Date cutoff = cutoff(store, PreferenceConstants.CLEAN_PROTOCOL_AGE, PreferenceConstants.CLEAN_PROTOCOL_UNIT);
            int count = DB.find(HacEntry.class).where().lt("hacTime", cutoff).delete();
            LOG.info("Clean-up: removed {} protocol entries older than {}", count, cutoff);
        }
    }

    private static int delete(File file) {
        try {
            return file != null && Files.deleteIfExists(file.toPath()) ? 1 : 0;
        } catch (IOException e) {
            LOG.warn("Clean-up: could not remove {}", file, e);
            return 0;
        }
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
