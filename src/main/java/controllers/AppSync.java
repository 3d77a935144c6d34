package controllers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import play.i18n.Messages;

/**
 * Synchronisation with the mobile app: values that a page carries on to a later request (such as
 * the otpauth URI of a new OATH token, which becomes a QR code) are encrypted, so the page and its
 * links never hold them in plain text. A value is the URL-safe Base64 form (without padding) of a
 * 12 byte IV followed by the AES-GCM cipher text of the UTF-8 text, encrypted with a key of this
 * running application.
 */
public class AppSync {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKey key;

    private AppSync() {
    }

    /**
     * The name of the mobile app the users synchronise with, as the pages name it: the app of
     * this application's display name.
     */
    public static String getMobileAppName(Messages messages) {
        return messages.at("syncwithapp.appName", Setup.DISPLAY_NAME);
    }

    /**
     * Encrypts a value for a page.
     *
     * @param plain the text
     * @return the encrypted value, safe to use in URLs
     * @throws IOException if the value can't be encrypted
     */
    public static String encryptForPage(String plain) throws IOException {
        if (plain == null) {
            throw new IOException("No value to encrypt");
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH * 8, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not encrypt value", e);
        }
    }

    /**
     * Decrypts a value made by {@link #encryptForPage(String)} while this application runs.
     *
     * @param encrypted the encrypted value
     * @return the text
     * @throws IOException if the value is no such value (not encrypted, changed, or from an earlier
     *                     run of the application)
     */
    public static String decryptFromPage(String encrypted) throws IOException {
        if (encrypted == null) {
            throw new IOException("No encrypted value");
        }
        byte[] data;
        try {
            data = Base64.getUrlDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an encrypted value", e);
        }
        if (data.length < IV_LENGTH + TAG_LENGTH) {
            throw new IOException("Not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH * 8, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not decrypt value", e);
        }
    }

    /** The application's key, made when first needed; it lives only as long as the application runs. */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            key = generator.generateKey();
        }
        return key;
    }
}
