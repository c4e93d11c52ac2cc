/*
 * Receives DeleteMetadataAndDataResponseMessage answers and only writes a debug log line naming
 * the sender and the correlation id. It updates no state and completes no future. Its nested
 * Factory needs no other logged-in object, so it can be built at any point in the setup.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

/**
 * Nothing waits for this answer: a deletion is done once the friend has received it.
 */
public class DeleteMetadataAndDataResponseMessageHandler extends AbstractMessageHandler<DeleteMetadataAndDataResponseMessage> {

    public DeleteMetadataAndDataResponseMessageHandler() {
        super(DeleteMetadataAndDataResponseMessage.class);
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<DeleteMetadataAndDataResponseMessage> messageAndSender) {
        // Sender and correlation id are all that is read from the answer; nothing else in it is
        // looked at.
        logger.debug("{} deleted what was asked with correlation id {}", messageAndSender.sender(), messageAndSender.message().getCorrelationId());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<DeleteMetadataAndDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // An empty set: nothing has to be built before this handler.
            return Set.of();
        }

        @Override
        public DeleteMetadataAndDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new DeleteMetadataAndDataResponseMessageHandler();
        }
    }
}
