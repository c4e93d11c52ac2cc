/*
 * Asks a friend for the hashes of all datablocks it keeps for us; the answer comes in parts with
 * this correlation id.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class ListDataMessage extends AbstractMessage {

    private final UUID correlationId;

    @Deprecated
    public ListDataMessage() {
        this(null);
    }

    public ListDataMessage(UUID correlationId) {
        this.correlationId = correlationId;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }
}
