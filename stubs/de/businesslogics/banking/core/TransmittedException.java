/** Stand-in for the maker's banking library: an order went out but its receipt was not confirmed; carries the order number it may have. */
package de.businesslogics.banking.core;

public class TransmittedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String orderNumber;

    public TransmittedException(String orderNumber, String message, Throwable cause) {
        super(message, cause);
        this.orderNumber = orderNumber;
    }

    public String getOrderNumber() {
        return orderNumber;
    }
}
