/** Stand-in for the maker's banking library: one fee of an Austrian tax office payment: fee type, amount and whether it is a credit. */
package de.businesslogics.format.sepa.at;

import java.math.BigDecimal;

public class AustrianFeeItem {

    private final AustrianFeeType feeType;
    private final BigDecimal amount;
    private final boolean credit;

    public AustrianFeeItem(AustrianFeeType feeType, BigDecimal amount, boolean isCredit) {
        this.feeType = feeType;
        this.amount = amount;
        this.credit = isCredit;
    }

    public AustrianFeeType getFeeType() {
        return feeType;
    }

    /** The amount, never negative; see {@link #isCredit()}. */
    public BigDecimal getAmount() {
        return amount;
    }

    public boolean isCredit() {
        return credit;
    }
}
