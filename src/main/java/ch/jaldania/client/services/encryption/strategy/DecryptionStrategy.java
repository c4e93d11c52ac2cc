package ch.jaldania.client.services.encryption.strategy;

import java.io.InputStream;

import javax.crypto.SecretKey;

/**
 * Reads data that an {@link EncryptionStrategy} wrote. The one-byte ID is stored with encrypted data, so it must stay
 * unique and unchanged.
 */
public interface DecryptionStrategy {

    static DecryptionStrategy getById(byte id) {
        if (id == AES_256_GCM.ID) return new AES_256_GCM();
        throw new IllegalArgumentException("No decryption strategy implemented with id " + id);
    }

    byte getId();
    int getInitializationVectorLength();

    /**
     * The salt for {@link #createKey}, derived from the mail address.
     */
    byte[] createHash(String mail);
    SecretKey createKey(char[] password, byte[] hash);

    byte[] decrypt(byte[] iv, byte[] encryptedData, SecretKey key) throws WrongPasswordException;

    /**
     * Lazy: a wrong key or altered data fails with an IOException while reading.
     */
    InputStream decrypt(byte[] iv, InputStream encryptedData, SecretKey key);

    class WrongPasswordException extends Exception {
        public WrongPasswordException(Throwable cause) {
            super(cause);
        }
    }
}
