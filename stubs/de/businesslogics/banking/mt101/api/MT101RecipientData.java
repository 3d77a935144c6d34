/** Stand-in for the maker's banking library: a stored recipient of MT101 transfers. */
package de.businesslogics.banking.mt101.api;

import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.payments.api.RecipientData;

public class MT101RecipientData extends RecipientData {

    private String name2;
    private String street;
    private String town;
    private String purpose1;
    private String purpose2;
    private String purpose3;
    private String purpose4;
    private String feeType;
    private String intermediaryBankCode;

    @Override
    protected PaymentType getPaymentType() {
        return PaymentType.MT101;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getPurpose1() {
        return purpose1;
    }

    public void setPurpose1(String purpose1) {
        this.purpose1 = purpose1;
    }

    public String getPurpose2() {
        return purpose2;
    }

    public void setPurpose2(String purpose2) {
        this.purpose2 = purpose2;
    }

    public String getPurpose3() {
        return purpose3;
    }

    public void setPurpose3(String purpose3) {
        this.purpose3 = purpose3;
    }

    public String getPurpose4() {
        return purpose4;
    }

    public void setPurpose4(String purpose4) {
        this.purpose4 = purpose4;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getIntermediaryBankCode() {
        return intermediaryBankCode;
    }

    public void setIntermediaryBankCode(String intermediaryBankCode) {
        this.intermediaryBankCode = intermediaryBankCode;
    }
}
