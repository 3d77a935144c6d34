package models.payments;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for taking over the names that the verification of payee returned for stored recipients.
 * selectedRecipients maps a recipient id to whether its name is to be replaced.
 */
public class LoadVopRecipientNamesForm {

	public Map<Integer, Boolean> selectedRecipients = new HashMap<>();

	/**
	 * A stored recipient whose name differs from the name the verification of payee returned:
	 * the recipient's id, the returned name and the name stored now.
	 */
	public static class RecipientVopResult {

		public final Integer recipientId;
		public final String vopName;
		public final String currentName;

		public RecipientVopResult(Integer recipientId, String vopName, String currentName) {
			this.recipientId = recipientId;
			this.vopName = vopName;
			this.currentName = currentName;
		}
	}

}
