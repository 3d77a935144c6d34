/** Stand-in for the maker's banking library: a kind of scheduled fetch; it tells which order or file types a schedule fetches. */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.database.vo.Scheduler;
import java.util.List;

public abstract class PreScheduler {

    /** The order or file types to fetch for the schedule. */
    public abstract List<String> getOrderTypes(Scheduler scheduler);
}
