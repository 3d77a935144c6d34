/**
 * Stand-in for the maker's banking library: a user's secrets kept in the database. The login
 * password opens the user's wrapped data key; the signature password protects the bank users'
 * private keys. Older installations kept the keys in a keybag file in the user's key directory.
 */
package de.businesslogics.banking.bank;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.util.BLLogger;
import de.businesslogics.zkasecurity.InvalidPasswordException;
import de.businesslogics.zkasecurity.KeyStore;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;
import javax.crypto.Cipher;

public class DatabaseToken {

    /** Whether the keys are still read from keybag files instead of the database. */
    public static boolean userKeysInKeybag = true;

    private final BankUser bankUser;
    private final char[] password;

    private DatabaseToken(BankUser bankUser, char[] password) {
        this.bankUser = bankUser;
        this.password = password == null ? null : password.clone();
    }

    /** The token of a bank user; the password opens a password protected key, null when the key is not protected. */
    public static DatabaseToken getInstance(BankUser bankUser, char[] password) {
        return new DatabaseToken(bankUser, password);
    }

    /** Decrypts data encrypted (RSA, PKCS#1) for the bank user's encryption key. */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException, IOException {
        byte[] key = bankUser.getEncrKey();
        if (key == null || key.length == 0) {
            throw new GeneralSecurityException("Bank user " + bankUser.getDefaultUser() + " has no encryption key");
        }
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(openKey(key)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    private byte[] openKey(byte[] key) throws GeneralSecurityException {
        if (password == null) {
            return key;
        }
        try {
            return KeyStore.decryptData(key, password);
        } catch (InvalidPasswordException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /** Whether the password opens the user's wrapped data key. */
    public static boolean checkPassword(User user, char[] password, BLLogger logger)
            throws GeneralSecurityException, IOException {
        byte[] wrapped = user.getEncryptionKey();
        if (wrapped == null || wrapped.length == 0 || password == null || password.length == 0) {
            return false;
        }
        try {
            Arrays.fill(KeyStore.decryptData(wrapped, password), (byte) 0);
            return true;
        } catch (InvalidPasswordException e) {
            if (logger != null) {
                logger.debug("Password does not open the data key of user " + user.getName());
            }
            return false;
        }
    }

    /** Rewraps the user's data key for the new login password and notes when the password changed. */
    public static void updateLoginPassword(User user, char[] oldPassword, char[] newPassword)
            throws InvalidPasswordException, IOException {
        byte[] wrapped = user.getEncryptionKey();
        if (wrapped == null || wrapped.length == 0) {
            throw new InvalidPasswordException("User " + user.getName() + " has no data key");
        }
        user.setEncryptionKey(rewrap(wrapped, oldPassword, newPassword));
        user.setLastPasswordChange(new java.util.Date());
        user.save();
    }

    /** Protects the signature keys of all the user's bank users with the new password. */
    public static void updateSignaturePassword(User user, char[] oldPassword, char[] newPassword)
            throws InvalidPasswordException, IOException {
        for (BankUser bankUser : BankUser.findBanksForUser(user)) {
            byte[] sigKey = sigKey(bankUser);
            if (sigKey != null && sigKey.length > 0) {
                bankUser.setSigKey(rewrap(sigKey, oldPassword, newPassword));
                bankUser.save();
            }
        }
    }

    /** The stored signature key, read through the entity's mapping since the entity offers no getter for it. */
    private static byte[] sigKey(BankUser bankUser) {
        Object value = io.ebean.DB.getDefault().pluginApi().beanType(BankUser.class).property("sigKey").value(bankUser);
        return (byte[]) value;
    }

    /** Data protected with the old password, now protected with the new one; a marker before it is kept. */
    private static byte[] rewrap(byte[] data, char[] oldPassword, char[] newPassword) throws InvalidPasswordException {
        byte[] plain = KeyStore.decryptData(data, oldPassword);
        try {
            byte[] protectedData = KeyStore.encryptData(plain, newPassword);
            int marker = markerLength(data);
            byte[] result = Arrays.copyOf(data, marker + protectedData.length);
            System.arraycopy(protectedData, 0, result, marker, protectedData.length);
            return result;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    private static int markerLength(byte[] data) {
        for (int i = 0; i + 4 <= data.length && i <= 16; i++) {
            if (data[i] == 'Z' && data[i + 1] == 'K' && data[i + 2] == 'S' && data[i + 3] == '1') {
                return i;
            }
        }
        return 0;
    }

    /** The keybag file of a bank user in the user's key directory, or null when there is none. */
    public static Keybag loadKeybag(BankUser bankUser) throws GeneralSecurityException, IOException {
        File dir = Util.getKeyDirectory(bankUser.getUser());
        File file = dir == null ? null : new File(dir, bankUser.getDefaultUser() + ".keybag");
        if (file == null || !file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        }
        return new Keybag(properties);
    }
}
