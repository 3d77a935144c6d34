/** Stand-in for the maker's banking library: links the single bookings of transaction files to the collective booking of a statement. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import io.ebean.DB;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CMProcessingDb {

    private CMProcessingDb() {
    }

    /**
     * Finds the unlinked bookings of transaction files (DTI, camt.054) of the same account that
     * carry the collective booking's customer reference and whose value date lies within the
     * tolerance set in the preferences, and links them to it. Where the preferences ask for it,
     * they are linked only if their amounts add up to the collective booking's amount.
     *
     * @return the number of bookings linked
     */
    public static int connectToSingleBookings(CmBooking parent, String customerReference, DatabasePreferenceStore preferences) {
        if (customerReference == null || customerReference.isBlank()) {
            return 0;
        }
        long toleranceDays = preferences.getInt(CmPreferenceConstants.TOLERANCE_DTI_MT940_MATCHING);
        boolean matchAmount = preferences.getBoolean(CmPreferenceConstants.DTI_MT940_MATCHING_WITH_AMOUNT);
        Date parentDate = Beans.date(parent, "valueDate");
        List<CmBooking> singles = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (CmBooking candidate : DB.find(CmBooking.class).where().eq("account", parent.getAccount())
                .eq("customerReference", customerReference).isNull("parentBooking").ne("id", parent.getId()).findList()) {
            if (!(Beans.get(candidate, "statement") instanceof CmStatement s) || !s.isDtiFile()) {
                continue;
            }
            Date date = Beans.date(candidate, "valueDate");
            if (parentDate != null && date != null
                    && Math.abs(TimeUnit.MILLISECONDS.toDays(date.getTime() - parentDate.getTime())) > toleranceDays) {
                continue;
            }
            singles.add(candidate);
            if (candidate.getAmount() != null) {
                sum = sum.add(candidate.getAmount());
            }
        }
        if (singles.isEmpty() || matchAmount && parent.getAmount() != null && sum.compareTo(parent.getAmount()) != 0) {
            return 0;
        }
        for (CmBooking single : singles) {
            Beans.set(single, "parentBooking", parent);
            DB.save(single);
        }
        return singles.size();
    }
}
