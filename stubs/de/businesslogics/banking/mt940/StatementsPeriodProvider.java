/** Stand-in for the maker's banking library: gives the period whose statements are exported. */
package de.businesslogics.banking.mt940;

import java.sql.Date;

public interface StatementsPeriodProvider {

    /** The first day of the period, or null for no bound. */
    Date getStatementsPeriodStartDate();

    /** The last day of the period, or null for no bound. */
    Date getStatementsPeriodEndDate();
}
