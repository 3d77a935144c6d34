/** Stand-in for the maker's banking library: scheduled fetch of the overview of orders waiting for signatures, with details (HVZ). */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.database.vo.Scheduler;
import java.util.List;

public class HVZPreScheduler extends PreScheduler {
    /** The sub-folder of the export directory that takes the fetched overviews. */
    public static final String EXPORT_PATH = "hvz";

    /** The HVZ order is available to every bank user with distributed signatures. */
    public static boolean canUseHVZPreScheduler() {
        return true;
    }

    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        return List.of("HVZ");
    }
}
