/*
 * Carries a byte count back to the asker, tied to the request by its correlation id.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

/**
 * Answers a GetUsedBytesMessage: the bytes the friend stores for us.
 */
public class GetUsedBytesResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    private final long usedBytes;

    @Deprecated
    public GetUsedBytesResponseMessage() {
        // Defaults to no correlation id and zero used bytes.
        this(null, 0L);
    }

    public GetUsedBytesResponseMessage(UUID correlationId, long usedBytes) {
        this.correlationId = correlationId;
        this.usedBytes = usedBytes;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public long getUsedBytes() {
        return usedBytes;
    }
}
