/** Stand-in for the maker's banking library: bounds for printing bookings of a period. */
package de.businesslogics.banking.mt940;

import java.util.Date;

public final class CmPrinter {

    /** Stands for a period without start: bookings from the first on. */
    public static final Date NO_START_DATE = null;

    /** Stands for a period without end: bookings up to the last. */
    public static final Date NO_END_DATE = null;

    private CmPrinter() {
    }
}
