/** Stand-in for the maker's banking library: statements with their bookings, grouped for printing. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CMCollection {

    private final Map<CmStatement, Collection<CmBooking>> statementBookingMap = new LinkedHashMap<>();

    /** The statements, in order, with their bookings. */
    public Map<CmStatement, Collection<CmBooking>> getStatementBookingMap() {
        return statementBookingMap;
    }

    /**
     * Splits statements with their bookings by the bank of their account, keeping their order.
     * Statements closed outside the period, or of accounts not listed, are left out; null
     * arguments do not restrict.
     */
    public static Map<BankSettings, CMCollection> splitPerBank(Date periodStart, Date periodEnd, Collection<Account> accounts,
            Collection<BankSettings> banks, Map<CmStatement, Collection<CmBooking>> bookings) {
        Map<BankSettings, CMCollection> result = new LinkedHashMap<>();
        for (Map.Entry<CmStatement, Collection<CmBooking>> entry : bookings.entrySet()) {
            CmStatement statement = entry.getKey();
            Date closing = statement.getClosingDate();
            if (periodStart != null && closing != null && closing.before(periodStart)
                    || periodEnd != null && closing != null && closing.after(periodEnd)
                    || accounts != null && !accounts.contains(statement.getAccount())) {
                continue;
            }
            BankSettings bank = statement.getAccount() == null ? null : statement.getAccount().getBank();
            if (banks != null && !banks.contains(bank)) {
                continue;
            }
            result.computeIfAbsent(bank, b -> new CMCollection()).statementBookingMap.put(statement, entry.getValue());
        }
        return result;
    }
}
