/** Stand-in for the maker's banking library: a kind of tax or fee paid to the Austrian tax office, as listed in the fee types file. */
package de.businesslogics.format.sepa.at;

import java.math.BigDecimal;
import java.util.Set;

public class AustrianFeeType {

    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999.99");

    private final String code;
    private final String description;
    private final Set<AustrianFeeTypeProvider.DateType> dateTypes;
    private final boolean highPriority;
    private final boolean negativeAllowed;

    AustrianFeeType(String code, String description, Set<AustrianFeeTypeProvider.DateType> dateTypes, boolean highPriority,
            boolean negativeAllowed) {
        this.code = code;
        this.description = description;
        this.dateTypes = dateTypes;
        this.highPriority = highPriority;
        this.negativeAllowed = negativeAllowed;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** True if the fee may be a credit (a negative amount). */
    public boolean canAmountBeNegative() {
        return negativeAllowed;
    }

    boolean appliesTo(AustrianFeeTypeProvider.DateType dateType) {
        return dateTypes.contains(dateType);
    }

    boolean isHighPriority() {
        return highPriority;
    }

    /** True for a positive amount with at most two decimals below the limit; a credit other than zero only if the fee type allows it. */
    public static boolean isValidAmount(AustrianFeeType feeType, BigDecimal amount, boolean isCredit) {
        if (feeType == null || amount == null || amount.signum() < 0 || amount.compareTo(MAX_AMOUNT) > 0)
            return false;
        if (amount.stripTrailingZeros().scale() > 2)
            return false;
        return !isCredit || amount.signum() == 0 || feeType.canAmountBeNegative();
    }
}
