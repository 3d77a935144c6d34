/** Stand-in for the maker's banking library: a stored recipient of DTAZV foreign transfers. */
package de.businesslogics.banking.dta.api;

import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.payments.api.RecipientData;

public class DtazvRecipientData extends RecipientData {

    private String name2;
    private String street;
    private String town;
    private String country;
    private String bankName2;
    private String bankStreet;
    private String bankTown;
    private String bankCountry;
    private String purpose1;
    private String purpose2;
    private String purpose3;
    private String purpose4;
    private String feeType;

    @Override
    protected PaymentType getPaymentType() {
        return PaymentType.DTAZV;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBankName2() {
        return bankName2;
    }

    public void setBankName2(String bankName2) {
        this.bankName2 = bankName2;
    }

    public String getBankStreet() {
        return bankStreet;
    }

    public void setBankStreet(String bankStreet) {
        this.bankStreet = bankStreet;
    }

    public String getBankTown() {
        return bankTown;
    }

    public void setBankTown(String bankTown) {
        this.bankTown = bankTown;
    }

    public String getBankCountry() {
        return bankCountry;
    }

    public void setBankCountry(String bankCountry) {
        this.bankCountry = bankCountry;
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
}
