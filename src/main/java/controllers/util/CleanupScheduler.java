package controllers.util;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.ds.api.DsCleanUp;
import de.businesslogics.banking.mt940.api.CmCleanUp;
import de.businesslogics.banking.transfer.api.TransferCleanUp;

/**
 * The daily clean-up of old data: transfer data, orders of distributed signatures and cash
 * management data, each as far as the installation's clean-up preferences switch it on.
 */
public class CleanupScheduler implements Runnable {

    @Override
    public void run() {
        try {
            new TransferCleanUp().doCleanup(new DatabasePreferenceStore(ApplicationId.TRANSFER, null), ProgressMonitorDummy.getInstance());
        } catch (Exception e) {
            BLLoggerPlay.error("Scheduled transfer data cleanup failed", e);
        }
        try {
            new DsCleanUp().doCleanup(new DatabasePreferenceStore(ApplicationId.BANKING, null), ProgressMonitorDummy.getInstance());
        } catch (Exception e) {
            BLLoggerPlay.error("Scheduled des data cleanup failed", e);
        }
        try {
            new CmCleanUp().doCleanup(new DatabasePreferenceStore(ApplicationId.CM, null), ProgressMonitorDummy.getInstance());
        } catch (Exception e) {
            BLLoggerPlay.error("Scheduled cm data cleanup failed", e);
        }
        BLLoggerPlay.info("Scheduled data cleanup was executed.");
    }
}
