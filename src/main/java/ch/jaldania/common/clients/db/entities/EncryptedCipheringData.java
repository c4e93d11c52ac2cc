package ch.jaldania.common.clients.db.entities;

import java.util.UUID;

/**
 * A user's encrypted ciphering data (the JSON of the client's EncryptedCipheringData), kept at a friend as metadata
 * under {@link #ID}.
 */
public record EncryptedCipheringData(byte[] data) {

    public static final UUID ID = new UUID(0, 1);
}
