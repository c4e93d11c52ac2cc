/*
 * Handles a friend's request to store a batch of metadata. Every item is persisted or replaced in
 * that friend's storage through the shared store step, which checks the folder and the limit
 * first. The result is sent back under the request's correlation id, and no datablocks are written
 * here. The factory builds the handler from the storage pool, limit checker and connection
 * factory.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.client.services.messages.AddMultipleMetadataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

public class AddMultipleMetadataMessageHandler extends AbstractStoreMessageHandler<AddMultipleMetadataMessage> {

    public AddMultipleMetadataMessageHandler(ClientStoragePool clientStoragePool, PreAddMessageHandler preAddMessageHandler,
                                 NotificationService notificationService, ConnectionFactory connectionFactory) {
        super(AddMultipleMetadataMessage.class, clientStoragePool, preAddMessageHandler, notificationService, connectionFactory);
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddMultipleMetadataMessage> messageAndSender) {
        var message = messageAndSender.message();
        // An empty metadata list still counts as a store: the folder and limit are checked, and
        // Success is returned if they pass.
        var storeResponse = store(messageAndSender.sender(), storage -> message.getMetadata().forEach(storage::persistOrReplaceMetadata));
        // The friend is answered for every outcome, so it can tell a reached limit from any other
        // failure.
        connectionFactory.submitSend(new AddMultipleMetadataResponseMessage(message.getCorrelationId(), storeResponse), messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMultipleMetadataMessageHandler> {

        private final NotificationService notificationService;

        @Inject
        public Factory(NotificationService notificationService) {
            this.notificationService = notificationService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Keep in step with the types that build fetches.
            return Set.of(ClientStoragePool.class, PreAddMessageHandler.class, ConnectionFactory.class);
        }

        @Override
        public AddMultipleMetadataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddMultipleMetadataMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), preRequiredTypes.getRequiredType(PreAddMessageHandler.class),
                    notificationService, preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
