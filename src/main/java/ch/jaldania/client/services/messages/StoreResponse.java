package ch.jaldania.client.services.messages;

/**
 * How a friend answered a request to store metadata or data.
 */
public sealed interface StoreResponse permits StoreResponse.Success, StoreResponse.UnknownFailure, StoreResponse.StorageLimitReached {

    record Success() implements StoreResponse {
    }

    record UnknownFailure() implements StoreResponse {
    }

    record StorageLimitReached() implements StoreResponse {
    }

    class StorageLimitReachedException extends Exception {
        public StorageLimitReachedException() {
            super("Storage limit reached");
        }
    }
}
