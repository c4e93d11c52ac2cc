/*
 * Handles a friend's request to store datablocks. Each block is written to that friend's storage
 * through the shared store step. An answer with the request's correlation id and the store outcome
 * is then sent back. The nested factory builds the handler once its storage pool, limit checker
 * and connection factory are available.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.AddDataMessage;
import ch.jaldania.client.services.messages.AddDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

public class AddDataMessageHandler extends AbstractStoreMessageHandler<AddDataMessage> {

    public AddDataMessageHandler(ClientStoragePool clientStoragePool, PreAddMessageHandler preAddMessageHandler,
                                 NotificationService notificationService, ConnectionFactory connectionFactory) {
        super(AddDataMessage.class, clientStoragePool, preAddMessageHandler, notificationService, connectionFactory);
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddDataMessage> messageAndSender) {
        var message = messageAndSender.message();
        var storeResponse = store(messageAndSender.sender(), storage -> message.getDatablocks().forEach(storage::persistDatablockIfNotAlready));
        // The answer is sent whatever the outcome, so the sender also learns of a failure or a
        // reached limit.
        connectionFactory.submitSend(new AddDataResponseMessage(message.getCorrelationId(), storeResponse), messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddDataMessageHandler> {

        private final NotificationService notificationService;

        @Inject
        public Factory(NotificationService notificationService) {
            this.notificationService = notificationService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Must name every type that build takes from preRequiredTypes; keep the two in step.
            return Set.of(ClientStoragePool.class, PreAddMessageHandler.class, ConnectionFactory.class);
        }

        @Override
        public AddDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddDataMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), preRequiredTypes.getRequiredType(PreAddMessageHandler.class),
                    notificationService, preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
