package models.payments;

import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;

import java.util.Locale;

/**
 * What is needed to print one payment: its handler, the order type or file format it is (or was)
 * sent with, and for signed payments the signed payment itself.
 */
public class PaymentPrinterInfo {

	private final PaymentHandler<?> paymentHandler;
	private final String orderOrFileType;
	private final SignedPayment signedPayment;

	public PaymentPrinterInfo(PaymentHandler<?> paymentHandler, String orderOrFileType) {
		this(paymentHandler, orderOrFileType, null);
	}

	public PaymentPrinterInfo(PaymentHandler<?> paymentHandler, String orderOrFileType, SignedPayment signedPayment) {
		this.paymentHandler = paymentHandler;
		this.orderOrFileType = orderOrFileType;
		this.signedPayment = signedPayment;
	}

	public PaymentHandler<?> getPaymentHandler() {
		return paymentHandler;
	}

	public String getOrderOrFileType() {
		return orderOrFileType;
	}

	public SignedPayment getSignedPayment() {
		return signedPayment;
	}

	/**
	 * Prints the payment's details into the document.
	 */
	public void print(BLDocument document, Locale locale) throws PDFException {
		paymentHandler.print(document, locale, orderOrFileType, signedPayment);
	}
}
