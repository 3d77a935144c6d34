/** Stand-in for the maker's banking library: scheduled fetch of advices (intraday reports) of a bank. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.transfer.api.PreScheduler;
import java.util.List;

public class AdvicePreScheduler extends PreScheduler {

    /** The order type set for the bank, else its default one. */
    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        return List.of(CMBank.get(scheduler.getBank()).getAdviceFetchType());
    }
}
