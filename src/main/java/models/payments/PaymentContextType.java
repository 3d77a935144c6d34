package models.payments;

/**
 * The list or view a payment is edited from. It decides where an edited payment is stored and
 * where the user returns to afterwards.
 */
public enum PaymentContextType {
	OPEN_PAYMENT,
	SIGNED_PAYMENT,
	PERIODIC_PAYMENT,
	PAYMENT_TEMPLATE,
	OPEN_TO_PERIODIC_PAYMENT,
	SIGNED_TO_PERIODIC_PAYMENT,
	OPEN_FROM_BOOKING,
	OPEN_DES_DETAILS,
	DES_HISTORY_DETAILS,
	SENT_PAYMENT
}
