package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.backup.BackupEvent;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.messages.AbstractStoreResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;

import java.util.UUID;

/**
 * Hands a friend's answer to a request to store on to the backup that waits for it under its correlation id.
 */
abstract class AbstractStoreResponseMessageHandler<T extends AbstractStoreResponseMessage> extends AbstractMessageHandler<T> {

    private final Events events;

    protected AbstractStoreResponseMessageHandler(Class<T> messageClass, Events events) {
        super(messageClass);
        this.events = events;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<T> messageAndSender) {
        UUID id = messageAndSender.message().getCorrelationId();
        StoreResponse response = messageAndSender.message().getStoreResponse();
        var waitingBackups = events.getMatchingEvents(BackupEvent.class,
                event -> event.isForFriend(messageAndSender.sender()) && event.isWaitingFor(id)).toList();
        // a configuration added or changed is sent without a backup waiting for the answer
        if (waitingBackups.isEmpty()) {
            if (response instanceof StoreResponse.Success) {
                logger.debug("{} stored what was sent with correlation id {}", messageAndSender.sender(), id);
            } else {
                logger.warn("{} answered {} to what was sent with correlation id {}", messageAndSender.sender(), response, id);
            }
        }
        waitingBackups.forEach(event -> event.gotStoreResponse(id, response));
    }
}
