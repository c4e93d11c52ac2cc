/*
 * Shared base for handlers that write what a friend sends into local storage. A subclass passes
 * the write as a callback to store. Store picks the sender's storage, checks the folder and the
 * limit, and runs the write. It then turns the outcome into a StoreResponse, which the subclass
 * sends back through the connection factory.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.models.user.UserInfo;

import java.util.function.Consumer;

/**
 * Stores what a friend sends in that friend's ClientStorage, once the folder is writable and the friend's storage
 * limit here is not reached.
 */
abstract class AbstractStoreMessageHandler<T extends AbstractMessage> extends AbstractMessageHandler<T> {

    private final ClientStoragePool clientStoragePool;
    private final PreAddMessageHandler preAddMessageHandler;
    private final NotificationService notificationService;
    protected final ConnectionFactory connectionFactory;

    protected AbstractStoreMessageHandler(Class<T> messageClass, ClientStoragePool clientStoragePool, PreAddMessageHandler preAddMessageHandler,
                                          NotificationService notificationService, ConnectionFactory connectionFactory) {
        super(messageClass);
        this.clientStoragePool = clientStoragePool;
        this.preAddMessageHandler = preAddMessageHandler;
        this.notificationService = notificationService;
        this.connectionFactory = connectionFactory;
    }

    /**
     * Returns UnknownFailure if the folder is unavailable, StorageLimitReached if the limit check
     * throws, and UnknownFailure if the write throws an unchecked exception. In every other case
     * it returns Success.
     */
    protected StoreResponse store(UserInfo sender, Consumer<ClientStorage> store) {
        ClientStorage clientStorage = clientStoragePool.getInstanceFor(sender);
        // The notification callback and the sender's mail are handed to the folder check; on false
        // the write is skipped entirely.
        if (!clientStorage.ensureDirectoryAvailable(notificationService::showErrorNotification, sender.mail())) {
            return new StoreResponse.UnknownFailure();
        }
        try {
            // The check uses the size already stored for the sender, taken before this write, so
            // the incoming items are not part of it.
            preAddMessageHandler.assertStorageLimitNotExceeded(sender, clientStorage.getSizeBytes());
            store.accept(clientStorage);
            return new StoreResponse.Success();
        } catch (StoreResponse.StorageLimitReachedException e) {
            logger.info("Not storing what {} sent, the storage limit is reached", sender);
            return new StoreResponse.StorageLimitReached();
        } catch (RuntimeException e) {
            logger.error("Could not store what " + sender + " sent", e);
            return new StoreResponse.UnknownFailure();
        }
    }
}
