/*
 * The answer to AddMultipleMetadataMessage, carrying its correlation id and a StoreResponse.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

public class AddMultipleMetadataResponseMessage extends AbstractStoreResponseMessage {

    @Deprecated
    public AddMultipleMetadataResponseMessage() {
        // For Kryo; the id starts as null and the response as UnknownFailure.
        this(null, new StoreResponse.UnknownFailure());
    }

    public AddMultipleMetadataResponseMessage(UUID correlationId, StoreResponse storeResponse) {
        super(correlationId, storeResponse);
    }
}
