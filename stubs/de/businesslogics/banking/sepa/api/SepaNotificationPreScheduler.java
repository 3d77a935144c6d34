/** Stand-in for the maker's banking library: scheduled fetch of the status reports (pain.002) for SEPA credit transfers and direct debits. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.api.FetchParameterUtil;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.transfer.api.PreScheduler;
import java.util.List;

public class SepaNotificationPreScheduler extends PreScheduler {

    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        String country = scheduler.getBank() == null ? null : scheduler.getBank().getCountryCode();
        return List.of(FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSCT, false, country),
            FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSDD, false, country));
    }
}
