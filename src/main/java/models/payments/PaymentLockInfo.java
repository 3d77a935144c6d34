package models.payments;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.User;

import java.util.Collections;

import play.libs.Json;

/**
 * Lock of the open payment edited on one payment page, held for as long as the page's web
 * socket is open. The page sends the parameters it got from PaymentUtils.getEditPaymentJsParameters
 * (a JSON object with "user" and "paymentId"); the payment is then locked for that user, unless
 * another user already holds the lock. When the socket closes, unlock releases the lock again if
 * it was taken here.
 */
public class PaymentLockInfo {

	private Integer paymentId;
	private User user;
	private boolean lockedHere;

	/**
	 * Handles one message of the page. A message naming another payment releases the lock of the
	 * previous one first.
	 */
	public synchronized void handleRequest(String request) {
		JsonNode json;
		try {
			json = Json.parse(request);
		} catch (RuntimeException e) {
			BLLoggerPlay.warning("Invalid payment lock request: " + request);
			return;
		}
		JsonNode userNode = json.get("user");
		JsonNode paymentNode = json.get("paymentId");
		if ((userNode == null) || (paymentNode == null) || !paymentNode.canConvertToInt()) {
			return;
		}
		User requestUser = User.getUser(userNode.asText());
		Integer requestPaymentId = paymentNode.asInt();
		if (requestUser == null) {
			return;
		}
		if (requestPaymentId.equals(paymentId) && requestUser.equals(user)) {
			return;
		}
		unlock();
		OpenPayment payment = OpenPayment.findById(requestPaymentId);
		if (payment == null) {
			return;
		}
		this.paymentId = requestPaymentId;
		this.user = requestUser;
		// A payment locked by someone else stays theirs; one already locked by this user stays
		// locked after the page is closed.
		if (payment.getLockingUser() == null) {
			OpenPayment.lockPayment(requestUser, payment);
			lockedHere = true;
		}
	}

	/**
	 * Releases the lock taken by handleRequest, if the payment is still locked by the same user.
	 */
	public synchronized void unlock() {
		if (lockedHere && (paymentId != null)) {
			OpenPayment payment = OpenPayment.findById(paymentId);
			if ((payment != null) && (user != null) && user.equals(payment.getLockingUser())) {
				OpenPayment.unlockPayments(Collections.singletonList(payment));
			}
		}
		lockedHere = false;
		paymentId = null;
		user = null;
	}
}
