/** Stand-in for the maker's banking library: a stored SEPA direct debit mandate with its debtor. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.api.sepa.SepaDebitType;
import de.businesslogics.banking.api.sepa.SepaSequenceType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.format.AddressData;
import java.util.Date;

public class SepaMandateData extends RecipientData {

    private AddressData address;
    private Date mandateSignDate;
    private SepaSequenceType sequenceType;
    private SepaDebitType mandateType;
    private String creditor;
    private String creditorId;

    @Override
    protected PaymentType getPaymentType() {
        return PaymentType.MANDATE;
    }

    public AddressData getAddress() {
        return address;
    }

    public void setAddress(AddressData address) {
        this.address = address;
    }

    public Date getMandateSignDate() {
        return mandateSignDate;
    }

    public void setMandateSignDate(Date mandateSignDate) {
        this.mandateSignDate = mandateSignDate;
    }

    public SepaSequenceType getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(SepaSequenceType sequenceType) {
        this.sequenceType = sequenceType;
    }

    public SepaDebitType getMandateType() {
        return mandateType;
    }

    public void setMandateType(SepaDebitType mandateType) {
        this.mandateType = mandateType;
    }

    public String getCreditor() {
        return creditor;
    }

    public void setCreditor(String creditor) {
        this.creditor = creditor;
    }

    public String getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(String creditorId) {
        this.creditorId = creditorId;
    }
}
