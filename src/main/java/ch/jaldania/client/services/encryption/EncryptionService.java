package ch.jaldania.client.services.encryption;

import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.helpers.IoSupplier;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts the logged-in user's backups with their own key.
 */
public class EncryptionService {

    private final SecretKey key;
    private final EncryptionStrategy encryptionStrategy;

    public EncryptionService(SecretKey key, EncryptionStrategy encryptionStrategy) {
        this.key = key;
        this.encryptionStrategy = encryptionStrategy;
    }

    public EncryptedData encrypt(byte[] data) {
        EncryptionStrategy.EncryptedData encryptedData = encryptionStrategy.encrypt(data, key);
        return new EncryptedData(encryptionStrategy, encryptedData.iv(), encryptedData.encryptedData());
    }

    /**
     * Opens the data at once; it is read and encrypted while the returned stream is read.
     */
    public EncryptedDataStream encrypt(IoSupplier<InputStream> data) throws IOException {
        byte[] iv = encryptionStrategy.createInitializationVector();
        return new EncryptedDataStream(encryptionStrategy, iv, encryptionStrategy.encrypt(iv, data.get(), key));
    }

    /**
     * Data that does not decrypt with this user's key (altered, or not theirs) gives IllegalArgumentException.
     */
    public byte[] decrypt(EncryptedData encryptedData) {
        try {
            return encryptedData.encryptionStrategy().decrypt(encryptedData.iv(), encryptedData.encryptedData(), key);
        } catch (DecryptionStrategy.WrongPasswordException e) {
            throw new IllegalArgumentException("Could not decrypt data: wrong key or altered data", e);
        }
    }

    /**
     * Lazy: altered data fails with an IOException while reading.
     */
    public InputStream decrypt(DecryptionStrategy decryptionStrategy, byte[] iv, InputStream encryptedData) {
        return decryptionStrategy.decrypt(iv, encryptedData, key);
    }

    /**
     * For data that starts with its IV.
     */
    public InputStream decrypt(DecryptionStrategy decryptionStrategy, InputStream ivAndEncryptedData) throws IOException {
        byte[] iv = ivAndEncryptedData.readNBytes(decryptionStrategy.getInitializationVectorLength());
        return decrypt(decryptionStrategy, iv, ivAndEncryptedData);
    }

    @Override
    public String toString() {
        return "EncryptionService{" +
                "encryptionStrategy=" + encryptionStrategy.getClass().getSimpleName() +
                '}';
    }

    public record EncryptedData(DecryptionStrategy encryptionStrategy, byte[] iv, byte[] encryptedData) {
    }

    public record EncryptedDataStream(EncryptionStrategy encryptionStrategy, byte[] iv, InputStream encryptedData) {
    }
}
