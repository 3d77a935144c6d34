/** Stand-in for the maker's banking library: a stored recipient of foreign transfers with addresses of recipient and bank. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.format.AddressData;

public class SepaForeignRecipientData extends RecipientData {

    private AddressData address;
    private AddressData bankAddress;
    private String clearingSystemId;
    private String feeType;
    private String intermediaryBic;

    @Override
    protected PaymentType getPaymentType() {
        return PaymentType.SEPA_FOREIGN;
    }

    public AddressData getAddress() {
        return address;
    }

    public void setAddress(AddressData address) {
        this.address = address;
    }

    public AddressData getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(AddressData bankAddress) {
        this.bankAddress = bankAddress;
    }

    public String getClearingSystemId() {
        return clearingSystemId;
    }

    public void setClearingSystemId(String clearingSystemId) {
        this.clearingSystemId = clearingSystemId;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getIntermediaryBic() {
        return intermediaryBic;
    }

    public void setIntermediaryBic(String intermediaryBic) {
        this.intermediaryBic = intermediaryBic;
    }

    /** Takes the address given with a payment; a missing one keeps the stored address. */
    public void addAddress(AddressData address) {
        if (address != null) {
            this.address = address;
        }
    }

    /** Takes the bankAddress given with a payment; a missing one keeps the stored bankAddress. */
    public void addBankAddress(AddressData bankAddress) {
        if (bankAddress != null) {
            this.bankAddress = bankAddress;
        }
    }
}
