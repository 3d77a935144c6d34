/*
 * Implements the library's key encryption callback by handing both directions to KeyStore with the
 * password given at construction; a rejected password comes back as a GeneralSecurityException
 * with the original as its cause.
 */
package controllers.util;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.zkasecurity.InvalidPasswordException;
import de.businesslogics.zkasecurity.KeyStore;

import java.security.GeneralSecurityException;

/**
 * Wraps and unwraps the installation's data key with a user's password, so that each user keeps
 * their own password protected copy of it.
 */
public class PasswordKeyEncryptionHandler implements EncryptData.KeyEncryptionHandler {

    private final char[] password;

    public PasswordKeyEncryptionHandler(char[] password) {
        // Copying the array keeps the handler independent of later changes to or wiping of the
        // caller's array; a null password stays null and reaches KeyStore as is.
        this.password = password == null ? null : password.clone();
    }

    @Override
    public byte[] encryptKey(byte[] key) throws GeneralSecurityException {
        try {
            return KeyStore.encryptData(key, password);
        } catch (InvalidPasswordException e) {
            throw new GeneralSecurityException("Failed to encrypt the key with the password", e);
        }
    }

    @Override
    public byte[] decryptKey(byte[] encryptedKey) throws GeneralSecurityException {
        try {
            return KeyStore.decryptData(encryptedKey, password);
        } catch (InvalidPasswordException e) {
            throw new GeneralSecurityException("Failed to decrypt the key with the password", e);
        }
    }
}
