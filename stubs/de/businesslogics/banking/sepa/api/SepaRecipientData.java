/** Stand-in for the maker's banking library: a stored SEPA transfer recipient with its address and verification-of-payee result. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.format.AddressData;
import java.io.IOException;
import java.util.Date;

public class SepaRecipientData extends RecipientData {

    private AddressData address;
    private Date mandateSignDate;
    private String sequenceType;
    private Date vopDate;
    private String vopResult;
    private String vopName;
    private String vopReason;
    private String vopAdditionalInfo;

    /** Also takes the latest verification-of-payee result kept with the recipient entity. */
    @Override
    public void setPaymentRecipient(PaymentRecipient recipient) throws IOException {
        super.setPaymentRecipient(recipient);
        if (recipient != null && get(recipient, "vopDate") != null) {
            vopDate = (Date) get(recipient, "vopDate");
            vopResult = (String) get(recipient, "vopResult");
            vopName = (String) get(recipient, "vopName");
        }
    }

    @Override
    protected PaymentType getPaymentType() {
        return PaymentType.SEPA;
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

    public String getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(String sequenceType) {
        this.sequenceType = sequenceType;
    }

    public Date getVopDate() {
        return vopDate;
    }

    public void setVopDate(Date vopDate) {
        this.vopDate = vopDate;
    }

    public String getVopResult() {
        return vopResult;
    }

    public void setVopResult(String vopResult) {
        this.vopResult = vopResult;
    }

    public String getVopName() {
        return vopName;
    }

    public void setVopName(String vopName) {
        this.vopName = vopName;
    }

    public String getVopReason() {
        return vopReason;
    }

    public void setVopReason(String vopReason) {
        this.vopReason = vopReason;
    }

    public String getVopAdditionalInfo() {
        return vopAdditionalInfo;
    }

    public void setVopAdditionalInfo(String vopAdditionalInfo) {
        this.vopAdditionalInfo = vopAdditionalInfo;
    }
}
