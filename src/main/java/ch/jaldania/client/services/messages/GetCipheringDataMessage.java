/*
 * Asks a friend for the ciphering data it keeps for us; the answer carries the same correlation
 * id.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class GetCipheringDataMessage extends AbstractMessage {

    private final UUID correlationId;

    @Deprecated
    public GetCipheringDataMessage() {
        this(null);
    }

    public GetCipheringDataMessage(UUID correlationId) {
        this.correlationId = correlationId;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }
}
