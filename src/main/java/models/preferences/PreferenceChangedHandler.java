package models.preferences;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;

import java.util.List;

import play.i18n.Messages;
import play.libs.ws.WSClient;

/**
 * Something that has to happen when the value in force of a preference changed, beyond storing
 * it: settings that the application read once (at start) and keeps in memory are brought up to
 * date. {@link Finder} hands each change to the handlers that care about it.
 */
public interface PreferenceChangedHandler {

    /**
     * Whether this handler acts on changes of the preference.
     */
    boolean handles(ApplicationId applicationId, DatabasePreferenceConstant key);

    /**
     * Acts on a change of the preference's value in force.
     *
     * @param user the user the value was changed for, null for the installation's value
     * @param tenant the tenant the value was changed for, or null
     * @param oldValue the value in force before
     * @param newValue the value in force now
     */
    void preferenceChanged(ApplicationId applicationId, DatabasePreferenceConstant key, User user, Tenant tenant,
            String oldValue, String newValue, Messages messages, WSClient wsClient);

    /**
     * The handlers of the application, and the reporting of a change to them.
     */
    final class Finder {

        private static final List<PreferenceChangedHandler> HANDLERS = List.of(new PasswordUserLockedHandler());

        private Finder() {
        }

        /**
         * Hands a change to every handler that acts on the preference. A failing handler is
         * logged; the change itself stands.
         */
        public static void reportChangedPreference(ApplicationId applicationId, DatabasePreferenceConstant key, User user,
                Tenant tenant, String oldValue, String newValue, Messages messages, WSClient wsClient) {
            for (PreferenceChangedHandler handler : HANDLERS) {
                if (!handler.handles(applicationId, key)) {
                    continue;
                }
                try {
                    handler.preferenceChanged(applicationId, key, user, tenant, oldValue, newValue, messages, wsClient);
                } catch (RuntimeException e) {
                    BLLoggerPlay.error("Failed to apply the changed preference " + key + " (" + oldValue + " -> " + newValue + ").", e);
                }
            }
        }
    }

    /**
     * The number of failed logins after which a user is locked is read into
     * {@link User#LIMIT_ERROR_COUNTER} when the application starts; a change applies at once.
     */
    final class PasswordUserLockedHandler implements PreferenceChangedHandler {

        @Override
        public boolean handles(ApplicationId applicationId, DatabasePreferenceConstant key) {
            return PreferenceConstants.PASSWORD_USER_LOCKED.equals(key);
        }

        @Override
        public void preferenceChanged(ApplicationId applicationId, DatabasePreferenceConstant key, User user, Tenant tenant,
                String oldValue, String newValue, Messages messages, WSClient wsClient) {
            String value = (newValue == null) ? key.getDefaultValue() : newValue.trim();
            User.LIMIT_ERROR_COUNTER = ((value == null) || value.isEmpty()) ? 0 : Integer.parseInt(value);
        }
    }
}
