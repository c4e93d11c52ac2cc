/*
 * Passes an incoming all-metadata response on to each running cache-restore event that requested
 * it. An event matches only if both the sending friend and the message's correlation id agree, so
 * a reply from another friend or for another request reaches no event. The metadata goes on with
 * its part number and total part count, and the event handles reassembly of multi-part answers.
 * The nested Factory builds the handler once the Events service exists.
 */
package ch.jaldania.client.services.restore.messagehandler.response;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.messages.GetAllMetadataResponseMessage;
import ch.jaldania.client.services.restore.cache.RestoreCacheEvent;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class GetAllMetadataResponseMessageHandler extends AbstractMessageHandler<GetAllMetadataResponseMessage> {

    private final Events events;

    public GetAllMetadataResponseMessageHandler(Events events) {
        super(GetAllMetadataResponseMessage.class);
        this.events = events;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetAllMetadataResponseMessage> messageAndSender) {
        var message = messageAndSender.message();

        // Both tests must pass, so an event with the same correlation id but a different friend is
        // skipped.
        var requestingEvents = events.getMatchingEvents(RestoreCacheEvent.class,
                event -> event.isForFriend(messageAndSender.sender()) && event.hasCorrelationId(message.getCorrelationId())).toList();
        // The warning is only logged and nothing returns early; the forEach below then runs over
        // an empty list and does nothing.
        if (requestingEvents.isEmpty()) {
            logger.warn("Ignoring a GetAllMetadataResponseMessage from {} because no cache restore with correlation id {} was requested", messageAndSender.sender(), message.getCorrelationId());
        }

        // Every matching event gets the same part, so duplicate matches each see it.
        requestingEvents.forEach(event -> event.gotMetadataResponse(message.getMetadata(), messageAndSender.sender(), message.getPartNumber(), message.getTotalNumberOfParts()));
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetAllMetadataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(Events.class);
        }

        @Override
        public GetAllMetadataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new GetAllMetadataResponseMessageHandler(preRequiredTypes.getRequiredType(Events.class));
        }
    }
}
