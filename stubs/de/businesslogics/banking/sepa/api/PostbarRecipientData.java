/** Stand-in for the maker's banking library: a stored recipient of Austrian cash (postal) payments. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.format.sepa.at.PostbarPurpose;

public class PostbarRecipientData extends RecipientData {

    private String address1;
    private String address2;
    private String plz;
    private String postPlz;
    private String smsNumber;
    private PostbarPurpose.PayOffMode payOffMode;
    private boolean forward;
    private boolean inPerson;

    @Override
    protected PaymentType getPaymentType() {
        return PaymentType.AUSTRIAN_POSTBAR;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPlz() {
        return plz;
    }

    public void setPlz(String plz) {
        this.plz = plz;
    }

    public String getPostPlz() {
        return postPlz;
    }

    public void setPostPlz(String postPlz) {
        this.postPlz = postPlz;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public PostbarPurpose.PayOffMode getPayOffMode() {
        return payOffMode;
    }

    public void setPayOffMode(PostbarPurpose.PayOffMode payOffMode) {
        this.payOffMode = payOffMode;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public boolean isInPerson() {
        return inPerson;
    }

    public void setInPerson(boolean inPerson) {
        this.inPerson = inPerson;
    }
}
