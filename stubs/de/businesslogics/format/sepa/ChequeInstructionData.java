/** Stand-in for the maker's banking library: cheque instruction of a payment (ISO 20022 ChqInstr): cheque type, delivery method and addressee. */
package de.businesslogics.format.sepa;

import de.businesslogics.format.AddressData;

public class ChequeInstructionData {

    private String chequeType;
    private String deliveryMethod;
    private String deliverToName;
    private AddressData deliverToAddress;

    /** A code of {@link ChequeType}. */
    public String getChequeType() {
        return chequeType;
    }

    public void setChequeType(String chequeType) {
        this.chequeType = chequeType;
    }

    /** A code of {@link ChequeDeliveryCode}. */
    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public String getDeliverToName() {
        return deliverToName;
    }

    public void setDeliverToName(String deliverToName) {
        this.deliverToName = deliverToName;
    }

    public AddressData getDeliverToAddress() {
        return deliverToAddress;
    }

    public void setDeliverToAddress(AddressData deliverToAddress) {
        this.deliverToAddress = deliverToAddress;
    }
}
