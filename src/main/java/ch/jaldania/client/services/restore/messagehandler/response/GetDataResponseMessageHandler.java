/*
 * Routes each received datablock answer to the restore events that wait for it. It selects the
 * RestoreEvents in Events whose friend is the sender and that wait for the message's correlation
 * id, and hands each of them the datablock. The nested Factory lets LoggedInInjector build the
 * handler once per login with that login's Events.
 */
package ch.jaldania.client.services.restore.messagehandler.response;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.messages.GetDataResponseMessage;
import ch.jaldania.client.services.restore.RestoreEvent;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class GetDataResponseMessageHandler extends AbstractMessageHandler<GetDataResponseMessage> {

    private final Events events;

    public GetDataResponseMessageHandler(Events events) {
        super(GetDataResponseMessage.class);
        this.events = events;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetDataResponseMessage> messageAndSender) {
        var message = messageAndSender.message();
        // Both the sender and the correlation id must match, so an answer from another friend with
        // the same id is not accepted.
        var requestingEvents = events.getMatchingEvents(RestoreEvent.class,
                event -> event.isForFriend(messageAndSender.sender()) && event.isWaitingFor(message.getCorrelationId())).toList();
        if (requestingEvents.isEmpty()) {
            // An unmatched answer is only logged; its datablock is dropped.
            logger.warn("Ignoring a GetDataResponseMessage from {} because no restore waits for correlation id {}", messageAndSender.sender(), message.getCorrelationId());
        }
        requestingEvents.forEach(event -> event.gotDataResponse(message.getCorrelationId(), message.getDatablock()));
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(Events.class);
        }

        @Override
        public GetDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new GetDataResponseMessageHandler(preRequiredTypes.getRequiredType(Events.class));
        }
    }
}
