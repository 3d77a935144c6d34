/**
 * Stand-in for the maker's banking library: protects data with a password (PBKDF2-SHA256 derived
 * AES-256-GCM key). Layout: magic, salt, IV, cipher text with tag.
 */
package de.businesslogics.zkasecurity;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStore {

    private static final byte[] MAGIC = {'Z', 'K', 'S', '1'};
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyStore() {
    }

    public static byte[] encryptData(byte[] data, char[] password) throws InvalidPasswordException {
        checkPassword(password);
        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data);
            return ByteBuffer.allocate(MAGIC.length + SALT_LENGTH + IV_LENGTH + encrypted.length)
                    .put(MAGIC).put(salt).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new InvalidPasswordException("Failed to encrypt data", e);
        }
    }

    /** Data written by encryptData, also when a short marker precedes it. */
    public static byte[] decryptData(byte[] data, char[] password) throws InvalidPasswordException {
        checkPassword(password);
        int start = indexOfMagic(data);
        if (start < 0 || data.length < start + MAGIC.length + SALT_LENGTH + IV_LENGTH + 16) {
            throw new InvalidPasswordException("Not password protected data");
        }
        int pos = start + MAGIC.length;
        byte[] salt = Arrays.copyOfRange(data, pos, pos + SALT_LENGTH);
        pos += SALT_LENGTH;
        byte[] iv = Arrays.copyOfRange(data, pos, pos + IV_LENGTH);
        pos += IV_LENGTH;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, pos, data.length - pos);
        } catch (AEADBadTagException e) {
            throw new InvalidPasswordException("Wrong password", e);
        } catch (GeneralSecurityException e) {
            throw new InvalidPasswordException("Failed to decrypt data", e);
        }
    }

    private static void checkPassword(char[] password) throws InvalidPasswordException {
        if (password == null || password.length == 0) {
            throw new InvalidPasswordException("No password");
        }
    }

    private static int indexOfMagic(byte[] data) {
        if (data == null) {
            return -1;
        }
        for (int i = 0; i <= Math.min(16, data.length - MAGIC.length); i++) {
            if (Arrays.equals(data, i, i + MAGIC.length, MAGIC, 0, MAGIC.length)) {
                return i;
            }
        }
        return -1;
    }

    private static SecretKeySpec deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            spec.clearPassword();
        }
    }
}
