/** Stand-in for the maker's banking library: is told of the statements and bookings a fetch or import brought in. */
package de.businesslogics.banking.mt940.report.api;

import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import java.util.Collection;

public interface StatementBookingReportHandler {

    /** Called once for each new statement with its bookings. */
    void report(CmStatement statement, Collection<CmBooking> bookings);
}
