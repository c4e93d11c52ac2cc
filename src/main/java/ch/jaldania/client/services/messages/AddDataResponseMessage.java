package ch.jaldania.client.services.messages;

import java.util.UUID;

public class AddDataResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    private final StoreResponse storeResponse;

    @Deprecated
    public AddDataResponseMessage() {
        this(null, new StoreResponse.UnknownFailure());
    }

    public AddDataResponseMessage(UUID correlationId, StoreResponse storeResponse) {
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
