/*
 * Passes an incoming data-listing response, which carries hashes, to each running cache-restore
 * event that requested it. An event matches only when both the sending friend and the correlation
 * id agree, so stray or foreign replies reach no event. The hashes go on with the part number and
 * total part count, and the event puts multi-part answers back together. The nested Factory
 * creates the handler once the Events service is available.
 */
package ch.jaldania.client.services.restore.messagehandler.response;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.messages.ListDataResponseMessage;
import ch.jaldania.client.services.restore.cache.RestoreCacheEvent;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class ListDataResponseMessageHandler extends AbstractMessageHandler<ListDataResponseMessage> {

    private final Events events;

    public ListDataResponseMessageHandler(Events events) {
        super(ListDataResponseMessage.class);
        this.events = events;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<ListDataResponseMessage> messageAndSender) {
        var message = messageAndSender.message();

        // Both the friend and the correlation id must match before an event is counted.
        var requestingEvents = events.getMatchingEvents(RestoreCacheEvent.class,
                event -> event.isForFriend(messageAndSender.sender()) && event.hasCorrelationId(message.getCorrelationId())).toList();
        // Only a warning; processing goes on and the forEach over the empty list has no effect.
        if (requestingEvents.isEmpty()) {
            logger.warn("Ignoring a ListDataResponseMessage from {} because no cache restore with correlation id {} was requested", messageAndSender.sender(), message.getCorrelationId());
        }

        requestingEvents.forEach(event -> event.gotHashesResponse(message.getHashes(), messageAndSender.sender(), message.getPartNumber(), message.getTotalNumberOfParts()));
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<ListDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(Events.class);
        }

        @Override
        public ListDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new ListDataResponseMessageHandler(preRequiredTypes.getRequiredType(Events.class));
        }
    }
}
