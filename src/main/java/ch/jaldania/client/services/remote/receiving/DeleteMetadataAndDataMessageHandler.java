/*
 * Handles a friend's request to delete metadata by id and datablocks by hash from what is kept for
 * that friend, then confirms with the request's correlation id. Unlike the storing handlers, it
 * checks neither the folder nor a limit. It sends no outcome, only the confirmation. The factory
 * needs just the storage pool and the connection factory.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class DeleteMetadataAndDataMessageHandler extends AbstractMessageHandler<DeleteMetadataAndDataMessage> {

    private final ClientStoragePool clientStoragePool;
    private final ConnectionFactory connectionFactory;

    public DeleteMetadataAndDataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
        super(DeleteMetadataAndDataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<DeleteMetadataAndDataMessage> messageAndSender) {
        var message = messageAndSender.message();
        ClientStorage clientStorage = clientStoragePool.getInstanceFor(messageAndSender.sender());
        // Metadata goes before datablocks, the reverse of the storing order, so between the two
        // steps no deleted datablock is still named by metadata this message removes.
        clientStorage.deleteMetadata(message.getMetadataIds());
        clientStorage.deleteDatablocks(message.getDataHashes());
        // Only reached if both deletes return normally; an exception from either leaves the friend
        // without an answer.
        connectionFactory.submitSend(new DeleteMetadataAndDataResponseMessage(message.getCorrelationId()), messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<DeleteMetadataAndDataMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public DeleteMetadataAndDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new DeleteMetadataAndDataMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
