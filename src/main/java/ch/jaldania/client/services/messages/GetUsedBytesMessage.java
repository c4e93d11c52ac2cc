/*
 * Asks a friend how many bytes it stores for us; the answer carries the same correlation id.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class GetUsedBytesMessage extends AbstractMessage {

    private final UUID correlationId;

    @Deprecated
    public GetUsedBytesMessage() {
        this(null);
    }

    public GetUsedBytesMessage(UUID correlationId) {
        this.correlationId = correlationId;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }
}
