/** Stand-in for the maker's banking library: scheduled fetch of batched transaction files (camt.054) of a bank. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.FetchParameterUtil;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.transfer.api.PreScheduler;
import java.util.List;

public class DtiPreScheduler extends PreScheduler {

    /** The order type set for the bank, else the default one of camt.054. */
    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        CMBank bank = CMBank.get(scheduler.getBank());
        String orderType = bank.getC54FetchType();
        if (orderType == null || orderType.isEmpty()) {
            orderType = FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt054, false, scheduler.getBank().getCountryCode());
        }
        return List.of(orderType);
    }
}
