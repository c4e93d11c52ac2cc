package ch.jaldania.client.services.messages;

import java.util.UUID;

public class AddMultipleMetadataResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    private final StoreResponse storeResponse;

    @Deprecated
    public AddMultipleMetadataResponseMessage() {
        this(null, new StoreResponse.UnknownFailure());
    }

    public AddMultipleMetadataResponseMessage(UUID correlationId, StoreResponse storeResponse) {
        this.correlationId = correlationId;
        this.storeResponse = storeResponse;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public StoreResponse getStoreResponse() {
        return storeResponse;
    }
}
