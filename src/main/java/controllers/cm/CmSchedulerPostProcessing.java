package controllers.cm;

import controllers.util.BLLoggerPlay;
import controllers.util.FileExportPostProcessing;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmPdfStatement;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.mt940.api.AdvicePreScheduler;
import de.businesslogics.banking.mt940.api.BkaPreScheduler;
import de.businesslogics.banking.mt940.api.BkiPreScheduler;
import de.businesslogics.banking.mt940.api.CmReporter;
import de.businesslogics.banking.mt940.api.StatementImporter;
import de.businesslogics.banking.mt940.api.StatementsPreScheduler;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.banking.transfer.api.FetchPostProcessing;
import de.businesslogics.banking.transfer.api.PreScheduler;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The step of scheduled fetches that takes fetched account statements, advices and PDF statements into cash
 * management. Registered with the fetch scheduler when the application starts.
 */
public class CmSchedulerPostProcessing implements FetchPostProcessing {

    /**
     * Imports the fetched files of the bank's statement and advice types for the bank user's user, marking them new, and
     * stores those of a PDF statement or other PDF document schedule as PDF statements.
     */
    @Override
    public void process(Scheduler scheduler, BankUser bankUser, EbicsWorker worker, List<Fetch> fetched) {
        Set<String> statementTypes = new HashSet<>(new StatementsPreScheduler().getOrderTypes(scheduler));
        statementTypes.addAll(new AdvicePreScheduler().getOrderTypes(scheduler));
        PreScheduler pdfScheduler = BkaPreScheduler.class.getName().equals(scheduler.getOrderOrFileType()) ? new BkaPreScheduler()
                : BkiPreScheduler.class.getName().equals(scheduler.getOrderOrFileType()) ? new BkiPreScheduler() : null;
        Set<String> pdfTypes = pdfScheduler == null ? Set.of() : new HashSet<>(pdfScheduler.getOrderTypes(scheduler));
        for (Fetch fetch : fetched) {
            if (pdfTypes.contains(fetch.getOrderType())) {
                storePdfStatement(scheduler, bankUser, fetch);
            }
            if (!statementTypes.contains(fetch.getOrderType())) {
                continue;
            }
            try {
                int stored = new StatementImporter(bankUser.getUser(),
                        new CmCheckReporter(CmReporter.Mode.FETCH, BLLoggerPlay.getLogger(), EncryptData.getInstance(), bankUser.getUser(), null)).importFile(WorkspaceFileSystem.getFile(fetch.getData()));
                BLLoggerPlay.info(stored + " statement(s) of the fetched file " + fetch.getFileName() + " stored.");
            } catch (Exception e) {
                BLLoggerPlay.error("Failed to import the fetched statement file " + fetch.getFileName() + ".", e);
            }
        }
    }

    /** Stores a fetched PDF statement (or other PDF document) and writes it to the PDF statements' export directory, if one is set. */
    private static void storePdfStatement(Scheduler scheduler, BankUser bankUser, Fetch fetch) {
        try {
            File pdf = WorkspaceFileSystem.getFile(fetch.getData());
            if (CmPdfStatement.store(scheduler.getBank(), pdf, fetch.getFileName(), bankUser.getUser()) == null) {
                BLLoggerPlay.warning("The fetched PDF statement " + fetch.getFileName() + " names no account of the bank.");
                return;
            }
            String pattern = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, bankUser.getUser()).getString(PreferenceConstants.PDF_STATEMENTS_EXPORT_DIR);
            if (pattern != null && !pattern.isBlank()) {
                FileExportPostProcessing.export(fetch, pattern, scheduler, bankUser);
            }
        } catch (IOException | RuntimeException e) {
            BLLoggerPlay.error("Failed to store the fetched PDF statement " + fetch.getFileName() + ".", e);
        }
    }
}
