/*
 * Answers a friend's request for the list of datablocks kept for it. All hashes stored for the
 * sender are read and cut into parts by the connection factory, with each hash weighed by its byte
 * length. Every part goes out as its own numbered message under the request's correlation id.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.ListDataMessage;
import ch.jaldania.client.services.messages.ListDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Answers with the hashes of all datablocks kept here for the friend, in parts that fit in a message; nothing kept
 * is one empty part.
 */
public class ListDataMessageHandler extends AbstractMessageHandler<ListDataMessage> {

    private final ClientStoragePool clientStoragePool;
    private final ConnectionFactory connectionFactory;

    public ListDataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
        super(ListDataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<ListDataMessage> messageAndSender) {
        var hashes = clientStoragePool.getInstanceFor(messageAndSender.sender()).getAllDatablockHashes();
        // With no hashes, one message numbered 1 of 1 with an empty list goes out instead of none.
        List<ArrayList<byte[]>> parts = hashes.isEmpty() ? List.of(new ArrayList<>())
                : connectionFactory.splitInSendableChunks(hashes, hash -> hash.length);
        for (int i = 0; i < parts.size(); i++) {
            // The total is read from the same list each time, so every message carries the same
            // count; for example, two parts give 1 of 2 and 2 of 2.
            connectionFactory.submitSend(new ListDataResponseMessage(messageAndSender.message().getCorrelationId(), parts.get(i), i + 1, parts.size()), messageAndSender.sender());
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<ListDataMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public ListDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new ListDataMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
