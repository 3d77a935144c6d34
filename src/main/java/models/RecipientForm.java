package models;

import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PreferenceUtil;

import java.io.IOException;
import java.util.Map;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

/**
 * Base form for stored payment recipients. Subclasses hold the fields of their payment type,
 * validate them and store them into a PaymentRecipient.
 */
public abstract class RecipientForm {

    /** Id of the stored recipient; null for a new one. */
    public Integer id;

    @Constraints.Required
    public String displayName;

    @Constraints.Required
    public String name;

    public Integer tenantId;

    /**
     * Checks, based on the recipient recording preference, whether a field of a recipient is
     * enabled. The tenant can only be chosen for a new recipient.
     *
     * @param fieldName Name of the field.
     * @param loggedInUser User to check.
     * @param recipientId Id of the stored recipient, or null for a new one.
     *
     * @return {@code true} if the field is enabled. Otherwise {@code false}.
     */
    public static boolean isFieldEnabled(String fieldName, User loggedInUser, Integer recipientId) {
        if ("tenantId".equals(fieldName) && (recipientId != null)) {
            return false;
        }
        return isFieldEnabled(fieldName, loggedInUser, !PreferenceUtil.disableRecipientRecording(loggedInUser));
    }

    /**
     * Checks whether a field is enabled or not.
     *
     * @param fieldName Name of the field.
     * @param loggedInUser User to check.
     * @param editable Whether the recipient is edited.
     *
     * @return the value of {@code editable}.
     */
    public static boolean isFieldEnabled(String fieldName, User loggedInUser, boolean editable) {
        return editable;
    }

    /**
     * Checks the fields and may normalise them; errors go into the returned form.
     */
    public abstract Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User user,
                                                           Map<String, String> flashMap);

    /**
     * Writes the enabled fields into the recipient and saves it.
     */
    public abstract void store(PaymentRecipient paymentRecipient, User user) throws IOException;
}
