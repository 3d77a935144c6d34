/** Stand-in for the maker's banking library: texts for account statement bookings. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.CmBooking;
import java.util.Locale;

public final class CMUtil {

    private CMUtil() {
    }

    /** The text shown for a collective booking whose single transactions are in a separate file. */
    public static String getDTIText(CmBooking booking, Locale locale) {
        return BankingApiMessages.getString(locale, "CMUtil.dtiText");
    }
}
