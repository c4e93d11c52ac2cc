/*
 * Holds the answer to a request for ciphering data: a correlation id plus an optional encrypted
 * payload, where the id ties the answer to the request that asked.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;

import java.util.Optional;
import java.util.UUID;

/**
 * Answers a GetCipheringDataMessage: the ciphering data the friend keeps for us, if any.
 */
public class GetCipheringDataResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    private final Optional<EncryptedCipheringData> cipheringData;

    @Deprecated
    public GetCipheringDataResponseMessage() {
        // Without arguments it has no correlation id and no ciphering data.
        this(null, Optional.empty());
    }

    public GetCipheringDataResponseMessage(UUID correlationId, Optional<EncryptedCipheringData> cipheringData) {
        this.correlationId = correlationId;
        this.cipheringData = cipheringData;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public Optional<EncryptedCipheringData> getCipheringData() {
        return cipheringData;
    }
}
