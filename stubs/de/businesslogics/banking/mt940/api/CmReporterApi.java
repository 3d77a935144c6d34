/**
 * Stand-in for the maker's banking library: base of reporters that act on newly fetched or imported statements; fetched
 * account statements are written by the active automatic exports of their tenants.
 */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.report.api.StatementBookingReportHandler;
import de.businesslogics.util.BLLogger;
import io.ebean.DB;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CmReporterApi implements CmReporter {

    protected final Mode mode;
    protected final String format;
    protected final BLLogger logger;
    protected final EncryptData encrypt;
    protected final User user;
    protected final List<StatementBookingReportHandler> reportHandlers;
    /** The statements of the last report. */
    protected final List<CmStatement> newStatements = new ArrayList<>();
    /** The pages of the last report. */
    protected final List<CmPage> newPages = new ArrayList<>();
    private int newStatementsCount;

    protected CmReporterApi(Mode mode, BLLogger logger, EncryptData encrypt, User user, List<StatementBookingReportHandler> reportHandlers) {
        this(mode, null, logger, encrypt, user, reportHandlers);
    }

    /** @param format the format of the files, or null where it is found from the files */
    protected CmReporterApi(Mode mode, String format, BLLogger logger, EncryptData encrypt, User user,
            List<StatementBookingReportHandler> reportHandlers) {
        this.mode = mode;
        this.format = format;
        this.logger = logger;
        this.encrypt = encrypt;
        this.user = user;
        this.reportHandlers = reportHandlers == null ? List.of() : reportHandlers;
    }

    /** The number of account statements reported so far. */
    public int getNewStatementsCount() {
        return newStatementsCount;
    }

    /**
     * Hands each statement with its bookings to the report handlers, then calls the hook for what
     * came in: statements, advices or transaction files, fetched or imported.
     */
    @Override
    public void statementsStored(Collection<CmStatement> statements, Collection<CmPage> pages) {
        newStatements.clear();
        newPages.clear();
        if (statements != null) {
            newStatements.addAll(statements);
        }
        if (pages != null) {
            newPages.addAll(pages);
        }
        for (CmStatement statement : newStatements) {
            List<CmBooking> bookings = DB.find(CmBooking.class).where().eq("statement", statement).findList();
            for (StatementBookingReportHandler handler : reportHandlers) {
                handler.report(statement, bookings);
            }
        }
        boolean imported = mode == Mode.IMPORT;
        List<CmStatement> dti = newStatements.stream().filter(CmStatement::isDtiFile).toList();
        List<CmStatement> accountStatements = newStatements.stream().filter(s -> !s.isDtiFile() && s.isStatement()).toList();
        newStatementsCount += accountStatements.size();
        if (mode == Mode.FETCH && !accountStatements.isEmpty()) {
            exportFetched(accountStatements);
        }
        if (!accountStatements.isEmpty() || !newPages.isEmpty()) {
            if (imported) {
                newStatementsImported();
            } else {
                newStatementsFetched();
            }
        }
        if (newStatements.size() > dti.size() + accountStatements.size()) {
            if (imported) {
                newAdvicesImported();
            } else {
                newAdvicesFetched();
            }
        }
        if (!dti.isEmpty()) {
            if (imported) {
                newDtiFilesImported();
            } else {
                newDtiFilesFetched();
            }
        }
    }

    /** Writes fetched account statements with the active automatic exports of their accounts' tenants. */
    private void exportFetched(List<CmStatement> statements) {
        Set<Tenant> tenants = new LinkedHashSet<>();
        statements.forEach(s -> tenants.add(s.getAccount().getBank().getTenant()));
        List<AutomaticExport> exports = new ArrayList<>();
        tenants.forEach(t -> exports.addAll(AutomaticExport.findActive(t)));
        if (!exports.isEmpty()) {
            new AutomaticExporterApi(exports, statements, List.of(), "", logger, encrypt, user).doExport(false);
        }
    }

    protected void newStatementsFetched() {
    }

    protected void newStatementsImported() {
    }

    protected void newAdvicesFetched() {
    }

    protected void newAdvicesImported() {
    }

    protected void newDtiFilesFetched() {
    }

    protected void newDtiFilesImported() {
    }
}
