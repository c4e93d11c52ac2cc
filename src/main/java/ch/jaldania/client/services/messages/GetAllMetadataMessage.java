/*
 * Asks a friend for all metadata it keeps for us; every part of the answer carries this same
 * correlation id.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class GetAllMetadataMessage extends AbstractMessage {

    private final UUID correlationId;

    @Deprecated
    public GetAllMetadataMessage() {
        this(null);
    }

    public GetAllMetadataMessage(UUID correlationId) {
        this.correlationId = correlationId;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }
}
