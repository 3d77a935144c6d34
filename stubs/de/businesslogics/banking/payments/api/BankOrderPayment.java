/** Stand-in for the maker's banking library: an open payment together with its loaded payment data, ready to go into a bank order. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.database.vo.OpenPayment;

public class BankOrderPayment<T> {

    private final OpenPayment openPayment;
    private final T paymentData;

    public BankOrderPayment(OpenPayment openPayment, T paymentData) {
        this.openPayment = openPayment;
        this.paymentData = paymentData;
    }

    public OpenPayment getOpenPayment() {
        return openPayment;
    }

    public T getPaymentData() {
        return paymentData;
    }
}
