package models.payments;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for taking over the names that the verification of payee returned for stored recipients.
 * selectedRecipients maps a recipient id to whether its name is to be replaced.
 */
public class LoadVopRecipientNamesForm {

	public Map<Integer, Boolean> selectedRecipients = new HashMap<>();

}
