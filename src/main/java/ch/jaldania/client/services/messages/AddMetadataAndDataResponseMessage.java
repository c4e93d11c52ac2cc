/*
 * A store response with a correlation id and a StoreResponse, adding nothing to
 * AbstractStoreResponseMessage.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class AddMetadataAndDataResponseMessage extends AbstractStoreResponseMessage {

    @Deprecated
    public AddMetadataAndDataResponseMessage() {
        // For Kryo; the response starts as UnknownFailure.
        this(null, new StoreResponse.UnknownFailure());
    }

    public AddMetadataAndDataResponseMessage(UUID correlationId, StoreResponse storeResponse) {
        super(correlationId, storeResponse);
    }
}
