/*
 * Answers a friend's request for its metadata. All metadata stored for the sender is read and cut
 * into parts sized by each item's data length. Each part is sent as its own numbered message under
 * the request's correlation id. The factory builds the handler from the storage pool and
 * connection factory.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.GetAllMetadataMessage;
import ch.jaldania.client.services.messages.GetAllMetadataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Answers with all metadata kept here for the friend, in parts that fit in a message; nothing kept is one empty
 * part.
 */
public class GetAllMetadataMessageHandler extends AbstractMessageHandler<GetAllMetadataMessage> {

    private final ClientStoragePool clientStoragePool;
    private final ConnectionFactory connectionFactory;

    public GetAllMetadataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
        super(GetAllMetadataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetAllMetadataMessage> messageAndSender) {
        var metadata = clientStoragePool.getInstanceFor(messageAndSender.sender()).getAllMetadata();
        // With nothing stored, the loop sends one message numbered 1 of 1 with an empty list, so
        // the asker still gets an answer.
        List<ArrayList<Metadata>> parts = metadata.isEmpty() ? List.of(new ArrayList<>())
                : connectionFactory.splitInSendableChunks(metadata, item -> item.getData().length);
        for (int i = 0; i < parts.size(); i++) {
            // Numbers run from 1: with three parts the messages are 1 of 3, 2 of 3 and 3 of 3, all
            // with the same correlation id.
            connectionFactory.submitSend(new GetAllMetadataResponseMessage(messageAndSender.message().getCorrelationId(), parts.get(i), i + 1, parts.size()), messageAndSender.sender());
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetAllMetadataMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public GetAllMetadataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new GetAllMetadataMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
