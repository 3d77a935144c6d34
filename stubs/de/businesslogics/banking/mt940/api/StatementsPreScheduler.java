/** Stand-in for the maker's banking library: scheduled fetch of account statements of a bank. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.FetchParameterUtil;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.transfer.api.PreScheduler;
import java.util.List;

public class StatementsPreScheduler extends PreScheduler {

    /** The order type set for the bank, else the default one of its statement format (MT940 unless set). */
    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        CMBank bank = CMBank.get(scheduler.getBank());
        String orderType = bank.getStatementFetchType();
        if (orderType == null || orderType.isEmpty()) {
            orderType = FetchParameterUtil.getDefaultFetchParameter(bank.getStatementFormat() == null ? FetchParameterUtil.StatementType.mt940 : CMBank.getStatementType(bank.getStatementFormat()), false, scheduler.getBank().getCountryCode());
        }
        return List.of(orderType);
    }
}
