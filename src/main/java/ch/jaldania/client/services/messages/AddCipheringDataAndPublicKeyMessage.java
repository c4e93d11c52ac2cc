/*
 * A message carrying our encrypted ciphering data, a signing strategy id and a raw public key,
 * stamped with its creation time when it is built.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;

import java.time.ZonedDateTime;

/**
 * Asks a friend to keep our encrypted ciphering data and our public key; created tells which
 * version the answer acknowledges.
 */
public class AddCipheringDataAndPublicKeyMessage extends AbstractMessage {

    private final EncryptedCipheringData cipheringData;
    private final byte signingStrategyId;
    private final byte[] rawPublicKey;
    private final ZonedDateTime created;

    @Deprecated
    public AddCipheringDataAndPublicKeyMessage() {
        // Exists for Kryo, as AbstractMessage requires; it also stamps the current time as
        // created.
        this(null, (byte) 0, new byte[0]);
    }

    public AddCipheringDataAndPublicKeyMessage(EncryptedCipheringData cipheringData, byte signingStrategyId, byte[] rawPublicKey) {
        this.cipheringData = cipheringData;
        this.signingStrategyId = signingStrategyId;
        this.rawPublicKey = rawPublicKey;
        // created is set at construction, so the response can echo exactly this value.
        this.created = ZonedDateTime.now();
    }

    public EncryptedCipheringData getCipheringData() {
        return cipheringData;
    }

    public byte getSigningStrategyId() {
        return signingStrategyId;
    }

    public byte[] getRawPublicKey() {
        // Returns the array itself, not a copy.
        return rawPublicKey;
    }

    public ZonedDateTime getCreated() {
        return created;
    }
}
