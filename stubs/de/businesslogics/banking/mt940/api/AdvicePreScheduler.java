/** Stand-in for the maker's banking library: scheduled fetch of advices (intraday reports) of a bank. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.FetchParameterUtil;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.transfer.api.PreScheduler;
import java.util.List;

public class AdvicePreScheduler extends PreScheduler {

    /** The order type set for the bank, else the default one of its advice format (MT942 unless set). */
    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        CMBank bank = CMBank.get(scheduler.getBank());
        String orderType = bank.getAdviceFetchType();
        if (orderType == null || orderType.isEmpty()) {
            orderType = FetchParameterUtil.getDefaultFetchParameter(bank.getAdviceFormat() == null ? FetchParameterUtil.StatementType.mt942 : CMBank.getStatementType(bank.getAdviceFormat()), false, scheduler.getBank().getCountryCode());
        }
        return List.of(orderType);
    }
}
