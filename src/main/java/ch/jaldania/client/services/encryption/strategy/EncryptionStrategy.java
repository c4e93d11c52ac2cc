package ch.jaldania.client.services.encryption.strategy;

import java.io.InputStream;

import javax.crypto.SecretKey;

public interface EncryptionStrategy extends DecryptionStrategy {

    static EncryptionStrategy getBest() {
        return new AES_256_GCM();
    }

    /**
     * Uses a new random IV.
     */
    EncryptedData encrypt(byte[] data, SecretKey key);

    byte[] createInitializationVector();

    /**
     * Lazy: the data is read and encrypted while the returned stream is read.
     */
    InputStream encrypt(byte[] iv, InputStream data, SecretKey key);

    record EncryptedData(byte[] iv, byte[] encryptedData) {
    }
}
