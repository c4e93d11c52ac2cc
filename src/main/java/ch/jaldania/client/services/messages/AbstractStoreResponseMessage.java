package ch.jaldania.client.services.messages;

import java.util.UUID;

/**
 * A friend's answer to a request to store: the request's correlation id and how storing went.
 */
public abstract class AbstractStoreResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    private final StoreResponse storeResponse;

    protected AbstractStoreResponseMessage(UUID correlationId, StoreResponse storeResponse) {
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
