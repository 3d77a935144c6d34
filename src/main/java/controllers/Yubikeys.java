package controllers;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import models.WebAuthnData;
import play.data.DynamicForm;
import play.i18n.Messages;

/**
 * The second-factor keys of users (YubiKeys, OATH authenticator apps and WebAuthn keys): checks of
 * what a page posts for a key and the texts shown when a key was added.
 */
public class Yubikeys {

    /** Characters of the secret shown per group, as authenticator apps show it. */
    private static final int KEY_GROUP_LENGTH = 4;

    private Yubikeys() {
    }

    /**
     * Checks the WebAuthn assertion a login page posted (fields credentialId, authenticatorData,
     * clientDataJSON and signature) against the user's keys and pending challenge.
     *
     * @param user the user logging in
     * @param form the posted form
     * @param usedKey the key used is added to it if the assertion is valid
     * @return true if the assertion is missing or invalid
     */
    public static boolean isWebAuthnInvalid(User user, DynamicForm form, List<WebAuthn> usedKey) {
        return !WebAuthnData.checkWebAuthn(user, convertString(form.get("authenticatorData")),
                convertString(form.get("clientDataJSON")), convertString(form.get("signature")),
                form.get("credentialId"), User.getChallenge(user), usedKey);
    }

    /**
     * The bytes of a value a WebAuthn page posted, Base64 or base64url with or without padding.
     *
     * @return the bytes, or null if the value is missing or no Base64
     */
    public static byte[] convertString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String s = value.trim().replace('+', '-').replace('/', '_');
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') {
            end--;
        }
        try {
            return Base64.getUrlDecoder().decode(s.substring(0, end));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The success message after a key was added: for a user's first key the message says so. A key
     * added by someone else for the user names the user.
     *
     * @param keyUser the user the key belongs to
     * @param operator the user who added the key
     * @param id the key as shown to users
     * @param hasOtherKey whether the user had a second-factor key before
     */
    public static String getFlashMessageForKeyAdded(User keyUser, User operator, String id, boolean hasOtherKey, Messages messages) {
        if (operator != null && keyUser != null && !Objects.equals(operator.getId(), keyUser.getId())) {
            return messages.at("tenants.tokenAdded", keyUser.getName());
        }
        String key = hasOtherKey ? "GeneralMessages.tokenAdded" : "GeneralMessages.tokenAddedFirst";
        return BankingApiMessages.getString(messages.lang().locale(), key, id);
    }

    /**
     * The Base32 secret of a new OATH token as the user types it into an authenticator app: in
     * groups of four characters, separated by spaces.
     */
    public static String formatPrivateKey(String privateKey) {
        if (privateKey == null) {
            return "";
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < privateKey.length(); i += KEY_GROUP_LENGTH) {
            if (i > 0) {
                formatted.append(' ');
            }
            formatted.append(privateKey, i, Math.min(privateKey.length(), i + KEY_GROUP_LENGTH));
        }
        return formatted.toString();
    }
}
