package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.messages.AbstractMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the messages of one class; MessageHandlerManager hands each received message to the
 * handler of its exact class.
 */
public abstract class AbstractMessageHandler<T extends AbstractMessage> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final Class<T> messageClass;

    protected AbstractMessageHandler(Class<T> messageClass) {
        this.messageClass = messageClass;
    }

    public Class<T> getMessageClass() {
        return messageClass;
    }

    public abstract void handleReceive(MessageSerializer.ReceivedMessageAndSender<T> messageAndSender);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + messageClass.getSimpleName() + "}";
    }
}
