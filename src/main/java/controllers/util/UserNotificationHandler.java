package controllers.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.typesafe.config.Config;

import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;

import play.libs.Json;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

/**
 * Web Push notifications of users. Push is switched on by the configuration (bl.pushnotification,
 * with the server's key pair publicKey/privateKey and a contact subject); the subscriptions of the
 * users' browsers are stored with the user, one per push endpoint.
 */
public final class UserNotificationHandler {

    private static final String PREFERENCE_KEY = "push_notification";
    private static final UserNotificationHandler INSTANCE = new UserNotificationHandler();

    private static volatile boolean enabled;
    private static volatile String publicKey;
    private static volatile String privateKey;
    private static volatile String subject;

    private UserNotificationHandler() {
    }

    public static UserNotificationHandler getInstance() {
        return INSTANCE;
    }

    /** Switches push notifications on with the server's keys and subject from the configuration. */
    public static void setupPushNotificationFromConfig(Config config) {
        publicKey = config.hasPath("publicKey") ? config.getString("publicKey") : null;
        privateKey = config.hasPath("privateKey") ? config.getString("privateKey") : null;
        subject = config.hasPath("subject") ? config.getString("subject") : null;
        enabled = !config.hasPath("enabled") || config.getBoolean("enabled");
        BLLoggerPlay.info("Push notifications " + (enabled ? "enabled" : "disabled") + (subject == null ? "" : " for " + subject));
    }

    /**
     * Stores a browser's push subscription for the user, replacing an earlier one of the same endpoint.
     * @param language the language notifications are written in
     * @param endpoint the push service's URL of the subscription
     * @param p256dh the browser's public key (URL-safe Base64 of an uncompressed P-256 point)
     * @param auth the authentication secret (URL-safe Base64 of 16 bytes)
     * @throws IOException if push notifications are not set up or the subscription is invalid
     */
    public void registerPushNotification(User user, String language, String endpoint, String p256dh, String auth) throws IOException {
        if (!enabled || publicKey == null || privateKey == null) {
            throw new IOException("Push notifications are not set up");
        }
        if (user == null || endpoint == null || !endpoint.startsWith("https://")) {
            throw new IOException("Invalid push subscription endpoint: " + endpoint);
        }
        byte[] key = decode(p256dh, "p256dh");
        if (key.length != 65 || key[0] != 0x04) {
            throw new IOException("Invalid push subscription key p256dh");
        }
        if (decode(auth, "auth").length != 16) {
            throw new IOException("Invalid push subscription secret auth");
        }

        ObjectNode value = Json.newObject();
        value.put("endpoint", endpoint);
        value.put("p256dh", p256dh);
        value.put("auth", auth);
        value.put("language", language);

        List<Preference> stored = DB.find(Preference.class).where().eq("applicationId", Preference.ApplicationId.BL_BANKING_WEB)
                .eq("key", PREFERENCE_KEY).eq("user", user).findList();
        Preference preference = null;
        for (Preference p : stored) {
            JsonNode node = p.getValue() == null ? null : Json.parse(p.getValue());
            if (node != null && endpoint.equals(node.path("endpoint").asText())) {
                preference = p;
                break;
            }
        }
        if (preference == null) {
            preference = new Preference();
            preference.setApplicationId(Preference.ApplicationId.BL_BANKING_WEB);
            preference.setKey(PREFERENCE_KEY);
            preference.setUser(user);
        }
        preference.setValue(Json.stringify(value));
        preference.save();
    }

    private static byte[] decode(String value, String name) throws IOException {
        if (value == null) {
            throw new IOException("Missing push subscription value " + name);
        }
        try {
            return Base64.getUrlDecoder().decode(value.replace("=", ""));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid push subscription value " + name, e);
        }
    }
}
