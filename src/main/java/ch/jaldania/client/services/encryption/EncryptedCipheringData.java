package ch.jaldania.client.services.encryption;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The ciphering data encrypted with a key from the user's password, as stored on disk, at the server and at friends.
 */
public class EncryptedCipheringData {

    private final byte[] data;
    private final byte encryptionType;

    @JsonCreator
    public EncryptedCipheringData(@JsonProperty("data") byte[] data, @JsonProperty("encryptionType") byte encryptionType) {
        this.data = data;
        this.encryptionType = encryptionType;
    }

    /**
     * The IV followed by the encrypted ciphering data.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * The ID of the encryption strategy that wrote the data.
     */
    public byte getEncryptionType() {
        return encryptionType;
    }
}
