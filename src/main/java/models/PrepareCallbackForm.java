package models;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for a SEPA callback (recall) of signed payments or of sent order files. Exactly one of
 * signedPaymentIds and sentItemIds holds the comma-separated ids of the items to recall. The BIC
 * maps hold a BIC entered by hand per signed payment or sent item id.
 */
public class PrepareCallbackForm {

	/** Name of the PaymentContextType the callback was started from. */
	public String paymentContextTypeName;
	public String signedPaymentIds;
	public String sentItemIds;
	/** Name of the callback reason code. */
	public String callbackReason;
	public String furtherInformation;
	public Map<Integer, String> bicForSignedPayment = new HashMap<>();
	public Map<Integer, String> bicForSentItem = new HashMap<>();

}
