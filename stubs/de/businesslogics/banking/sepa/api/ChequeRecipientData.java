/** Stand-in for the maker's banking library: a stored recipient of cheques. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.format.AddressData;

public class ChequeRecipientData extends RecipientData {

    private AddressData address;
    private String feeType;

    @Override
    protected PaymentType getPaymentType() {
        return PaymentType.CHEQUE;
    }

    public AddressData getAddress() {
        return address;
    }

    public void setAddress(AddressData address) {
        this.address = address;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    /** Takes the address given with a payment; a missing one keeps the stored address. */
    public void addAddress(AddressData address) {
        if (address != null) {
            this.address = address;
        }
    }
}
