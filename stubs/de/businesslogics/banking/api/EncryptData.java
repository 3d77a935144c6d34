/** Stand-in for the maker's banking library: encrypts workspace files with the installation's data key (AES-GCM), which users hold wrapped by their password. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptData {

    /** Wraps and unwraps the data key, e.g. with a user's password. */
    public interface KeyEncryptionHandler {
        byte[] encryptKey(byte[] key) throws GeneralSecurityException, IOException;

        byte[] decryptKey(byte[] encryptedKey) throws GeneralSecurityException, IOException;
    }

    private static final byte[] FILE_MAGIC = {'B', 'L', 'E', '1'};
    private static final byte[] KEY_MARKER = {'B', 'L', 'K', '1'};
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final EncryptData INSTANCE = new EncryptData();
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile SecretKey dataKey;

    private EncryptData() {
    }

    public static EncryptData getInstance() {
        return INSTANCE;
    }

    /** A new AES data key. */
    public static SecretKey createKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, RANDOM);
        return generator.generateKey();
    }

    /** Marks a wrapped key as being in the current format. */
    public static byte[] addEncryptionMarker(byte[] encryptedKey) {
        byte[] result = Arrays.copyOf(KEY_MARKER, KEY_MARKER.length + encryptedKey.length);
        System.arraycopy(encryptedKey, 0, result, KEY_MARKER.length, encryptedKey.length);
        return result;
    }

    /**
     * At login: unlocks the data key from the user's wrapped copy, and rewraps a copy that is not in the
     * current format yet.
     */
    public static void checkForEncryptionKeyMigration(User user, KeyEncryptionHandler handler)
            throws IOException, GeneralSecurityException {
        byte[] stored = user.getEncryptionKey();
        if (stored == null || stored.length == 0) {
            return;
        }
        boolean marked = hasMarker(stored);
        byte[] wrapped = marked ? Arrays.copyOfRange(stored, KEY_MARKER.length, stored.length) : stored;
        byte[] raw = handler.decryptKey(wrapped);
        try {
            if (INSTANCE.dataKey == null) {
                INSTANCE.dataKey = new SecretKeySpec(raw, "AES");
            }
            if (!marked) {
                user.setEncryptionKey(addEncryptionMarker(handler.encryptKey(raw)));
                user.save();
            }
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /** A copy of the data key wrapped by the handler, for a user. */
    public byte[] copyKey(KeyEncryptionHandler handler) throws GeneralSecurityException, IOException {
        SecretKey key = dataKey;
        if (key == null) {
            key = createKey();
            dataKey = key;
        }
        return addEncryptionMarker(handler.encryptKey(key.getEncoded()));
    }

    /** Writes a file, encrypted when the preference asks for it and the data key is unlocked. */
    public OutputStream openOutputStream(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        SecretKey key = dataKey;
        if (key == null || !encryptionWanted()) {
            return out;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            out.write(FILE_MAGIC);
            out.write(iv);
            return new CipherOutputStream(out, cipher);
        } catch (GeneralSecurityException e) {
            out.close();
            throw new IOException("Failed to encrypt " + file.getName(), e);
        }
    }

    /** Reads a file, decrypting it when it was written encrypted. */
    public InputStream openInputStream(File file) throws IOException, de.businesslogics.zkasecurity.InvalidPasswordException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        in.mark(FILE_MAGIC.length);
        byte[] head = in.readNBytes(FILE_MAGIC.length);
        if (!Arrays.equals(head, FILE_MAGIC)) {
            in.reset();
            return in;
        }
        SecretKey key = dataKey;
        if (key == null) {
            in.close();
            throw new IOException("The data key is locked; " + file.getName() + " can't be read before a user logs in.");
        }
        try {
            byte[] iv = in.readNBytes(IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            return new CipherInputStream(in, cipher);
        } catch (GeneralSecurityException e) {
            in.close();
            throw new IOException("Failed to decrypt " + file.getName(), e);
        }
    }

    private static boolean encryptionWanted() {
        try {
            return new DatabasePreferenceStore(ApplicationId.BANKING, null, null).getBoolean(PreferenceConstants.ENCRYPT_DATA);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean hasMarker(byte[] stored) {
        return stored.length >= KEY_MARKER.length
                && Arrays.equals(Arrays.copyOf(stored, KEY_MARKER.length), KEY_MARKER);
    }
}
