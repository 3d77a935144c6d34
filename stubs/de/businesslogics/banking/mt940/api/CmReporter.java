/** Stand-in for the maker's banking library: receives what a fetch, import or migration of account statements stored. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import java.util.Collection;

public interface CmReporter {

    /** How the statements came in. */
    enum Mode { FETCH, IMPORT, MIGRATE }

    /** Takes the statements (account statements, advices or transaction files) and pages just stored. */
    void statementsStored(Collection<CmStatement> statements, Collection<CmPage> pages);
}
