/*
 * Handles a friend's request to store datablocks and metadata together in one store step, then
 * answers with the request's correlation id and the outcome. Both lists are written inside one
 * callback, so the folder and limit checks run once for the whole message. A failure in either
 * list gives one failed answer. The factory builds the handler from the storage pool, limit
 * checker and connection factory.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.AddMetadataAndDataMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

public class AddMetadataAndDataMessageHandler extends AbstractStoreMessageHandler<AddMetadataAndDataMessage> {

    public AddMetadataAndDataMessageHandler(ClientStoragePool clientStoragePool, PreAddMessageHandler preAddMessageHandler,
                                 NotificationService notificationService, ConnectionFactory connectionFactory) {
        super(AddMetadataAndDataMessage.class, clientStoragePool, preAddMessageHandler, notificationService, connectionFactory);
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddMetadataAndDataMessage> messageAndSender) {
        var message = messageAndSender.message();
        // If a write throws, the datablocks and metadata written before it stay stored, while the
        // answer reports a failure.
        var storeResponse = store(messageAndSender.sender(), storage -> {
            // the datablocks first, so that no stored metadata names a datablock that is missing
            message.getDatablocks().forEach(storage::persistDatablockIfNotAlready);
            message.getMetadata().forEach(storage::persistOrReplaceMetadata);
        });
        // Sent for every outcome, including a reached limit or an unavailable folder.
        connectionFactory.submitSend(new AddMetadataAndDataResponseMessage(message.getCorrelationId(), storeResponse), messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMetadataAndDataMessageHandler> {

        private final NotificationService notificationService;

        @Inject
        public Factory(NotificationService notificationService) {
            this.notificationService = notificationService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Lists the types build reads from preRequiredTypes; the notification service comes
            // from injection instead.
            return Set.of(ClientStoragePool.class, PreAddMessageHandler.class, ConnectionFactory.class);
        }

        @Override
        public AddMetadataAndDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddMetadataAndDataMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), preRequiredTypes.getRequiredType(PreAddMessageHandler.class),
                    notificationService, preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
