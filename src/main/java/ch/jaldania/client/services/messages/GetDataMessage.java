/*
 * Asks a friend for one datablock, named by its hash; the correlation id lets the asker match the
 * answer.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class GetDataMessage extends AbstractMessage {

    private final UUID correlationId;
    private final byte[] hash;

    @Deprecated
    public GetDataMessage() {
        // Defaults to no correlation id and an empty hash.
        this(null, new byte[0]);
    }

    public GetDataMessage(UUID correlationId, byte[] hash) {
        this.correlationId = correlationId;
        this.hash = hash;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public byte[] getHash() {
        return hash;
    }
}
