/** Stand-in for the maker's banking library: scheduled fetch of the customer protocol (HAC from EBICS H004 on, PTK before). */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import java.util.List;

public class CustomerProtocolPreScheduler extends PreScheduler {

    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        ProtocolVersion version = ProtocolVersion.getInstance(scheduler.getBank().getProtocolVersion());
        return List.of(version.compareTo(ProtocolVersion.H004) >= 0 ? "HAC" : "PTK");
    }
}
