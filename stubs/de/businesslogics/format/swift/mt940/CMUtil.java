/** Stand-in for the maker's banking library: meaning of the German business transaction codes (GVC) of account statement bookings. */
package de.businesslogics.format.swift.mt940;

import java.util.Set;

public final class CMUtil {

    /** Received single credit transfers: transfer credit, standing order credit, SEPA credits (also salary and instant). */
    private static final Set<String> SINGLE_CREDIT_TRANSFERS = Set.of("051", "052", "153", "154", "166", "167", "168", "169");
    /** Single SEPA direct debits and their German predecessors. */
    private static final Set<String> SINGLE_DIRECT_DEBITS = Set.of("004", "005", "104", "105", "106", "107", "109");

    private CMUtil() {
    }

    public static boolean isSinglePositiveCreditTransfer(String gvc) {
        return gvc != null && SINGLE_CREDIT_TRANSFERS.contains(gvc.trim());
    }

    public static boolean isSinglePositiveDirectDebit(String gvc) {
        return gvc != null && SINGLE_DIRECT_DEBITS.contains(gvc.trim());
    }
}
