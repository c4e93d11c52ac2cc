/*
 * Answers a friend's request for one datablock. The block is looked up by hash in what is kept for
 * the sender and sent back in a single message with the request's correlation id. The factory
 * builds the handler from the storage pool and connection factory.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.GetDataMessage;
import ch.jaldania.client.services.messages.GetDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class GetDataMessageHandler extends AbstractMessageHandler<GetDataMessage> {

    private final ClientStoragePool clientStoragePool;
    private final ConnectionFactory connectionFactory;

    public GetDataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
        super(GetDataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetDataMessage> messageAndSender) {
        var message = messageAndSender.message();
        // The lookup goes to the storage kept for the sender. An empty Optional is sent as it is,
        // telling the friend the block is not here.
        var datablock = clientStoragePool.getInstanceFor(messageAndSender.sender()).getDatablock(message.getHash());
        // The asked hash is echoed, so the answer names its block even when empty.
        connectionFactory.submitSend(new GetDataResponseMessage(message.getCorrelationId(), message.getHash(), datablock), messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetDataMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public GetDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new GetDataMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
