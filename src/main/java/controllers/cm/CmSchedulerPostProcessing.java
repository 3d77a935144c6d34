package controllers.cm;

import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.mt940.api.AdvicePreScheduler;
import de.businesslogics.banking.mt940.api.StatementImporter;
import de.businesslogics.banking.mt940.api.StatementsPreScheduler;
import de.businesslogics.banking.transfer.api.FetchPostProcessing;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The step of scheduled fetches that takes fetched account statements and advices into cash
 * management. Registered with the fetch scheduler when the application starts.
 */
public class CmSchedulerPostProcessing implements FetchPostProcessing {

    /** Imports the fetched files of the bank's statement and advice types for the bank user's user. */
    @Override
    public void process(Scheduler scheduler, BankUser bankUser, EbicsWorker worker, List<Fetch> fetched) {
        Set<String> statementTypes = new HashSet<>(new StatementsPreScheduler().getOrderTypes(scheduler));
        statementTypes.addAll(new AdvicePreScheduler().getOrderTypes(scheduler));
        for (Fetch fetch : fetched) {
            if (!statementTypes.contains(fetch.getOrderType())) {
                continue;
            }
            try {
                int stored = new StatementImporter(bankUser.getUser(), null).importFile(WorkspaceFileSystem.getFile(fetch.getData()));
                BLLoggerPlay.info(stored + " statement(s) of the fetched file " + fetch.getFileName() + " stored.");
            } catch (Exception e) {
                BLLoggerPlay.error("Failed to import the fetched statement file " + fetch.getFileName() + ".", e);
            }
        }
    }
}
