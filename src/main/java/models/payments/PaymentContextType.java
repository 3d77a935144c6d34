package models.payments;

import views.Menu;

/**
 * The list or view a payment is edited from. It decides where an edited payment is stored and
 * where the user returns to afterwards.
 */
public enum PaymentContextType {
	OPEN_PAYMENT(Menu.OpenPayments),
	SIGNED_PAYMENT(Menu.SignedPayments),
	PERIODIC_PAYMENT(Menu.PeriodicPayments),
	PAYMENT_TEMPLATE(Menu.PaymentTemplates),
	OPEN_TO_PERIODIC_PAYMENT(Menu.PeriodicPayments),
	SIGNED_TO_PERIODIC_PAYMENT(Menu.PeriodicPayments),
	OPEN_FROM_BOOKING(Menu.OpenPayments),
	OPEN_DES_DETAILS(Menu.DesOverview),
	DES_HISTORY_DETAILS(Menu.DesSigned),
	SENT_PAYMENT(Menu.Sent);

	private final Menu menu;

	PaymentContextType(Menu menu) {
		this.menu = menu;
	}

	/** The menu entry shown as active while a payment is edited in this context. */
	public Menu getMenu() {
		return menu;
	}
}
