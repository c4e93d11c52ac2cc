/*
 * A store response made of a correlation id and a StoreResponse, with no fields of its own.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class AddDataResponseMessage extends AbstractStoreResponseMessage {

    @Deprecated
    public AddDataResponseMessage() {
        // For Kryo; the response starts as UnknownFailure.
        this(null, new StoreResponse.UnknownFailure());
    }

    public AddDataResponseMessage(UUID correlationId, StoreResponse storeResponse) {
        super(correlationId, storeResponse);
    }
}
