/*
 * The answer to DeleteMetadataAndDataMessage carries only its correlation id and no StoreResponse,
 * so it is not an AbstractStoreResponseMessage.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class DeleteMetadataAndDataResponseMessage extends AbstractMessage {

    private final UUID correlationId;

    @Deprecated
    public DeleteMetadataAndDataResponseMessage() {
        // For Kryo; the id starts as null.
        this(null);
    }

    public DeleteMetadataAndDataResponseMessage(UUID correlationId) {
        this.correlationId = correlationId;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }
}
