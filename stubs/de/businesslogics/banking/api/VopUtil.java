/** Stand-in for the maker's banking library: verification-of-payee (VoP) results and whether a payment type is sent with or without VoP. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.User;
import java.util.Set;

public final class VopUtil {

    private static final Set<String> PENDING = Set.of("PDNG", "PENDING");
    private static final Set<String> NOT_APPLICABLE = Set.of("NOAP", "NOT_APPLICABLE");
    private static final Set<String> CLOSE_MATCH = Set.of("CMTC", "CLOSE_MATCH");

    private VopUtil() {
    }

    public static boolean isPending(String resultName) {
        return resultName != null && PENDING.contains(resultName);
    }

    public static boolean isNotApplicable(String resultName) {
        return resultName != null && NOT_APPLICABLE.contains(resultName);
    }

    public static boolean isCloseMatch(Enum<?> result) {
        return result != null && CLOSE_MATCH.contains(result.name());
    }

    public static boolean isCloseMatch(String resultName) {
        return resultName != null && CLOSE_MATCH.contains(resultName);
    }

    /** Whether the payment type can be sent to the bank with VoP. */
    public static boolean hasVopPermission(User user, BankSettings bank, PmtType pmtType) {
        return user != null && bank.isVopActivated() && SendParameters.getTransferTypeVopByBank(bank, pmtType) != null;
    }

    /** Whether the payment type can be sent to the bank without VoP. */
    public static boolean hasNonVopPermission(User user, BankSettings bank, PmtType pmtType) {
        return user != null && SendParameters.getTransferTypeByBank(bank, pmtType) != null;
    }
}
