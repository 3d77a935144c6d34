/**
 * Stand-in for the maker's banking library: a step that processes the files a fetch brought (statement import,
 * protocols, notifications, export); classes implementing it are registered with
 * {@link FetchScheduler#addPostProcessing(Class)} and made anew for each fetch.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.Scheduler;
import java.util.List;

public interface FetchPostProcessing {

    /** Processes the fetched files (none if nothing was waiting) of the schedule's fetch by the bank user. */
    void process(Scheduler scheduler, BankUser bankUser, EbicsWorker worker, List<Fetch> fetched) throws Exception;
}
