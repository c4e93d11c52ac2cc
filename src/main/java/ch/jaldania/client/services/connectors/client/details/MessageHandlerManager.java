/*
 * Receives serialized peer messages and dispatches each to the handler registered for its class.
 * The bytes are deserialized, the signature and the sender's friendship are checked on the
 * caller's thread, and a rejected message throws IllegalArgumentException there. An accepted
 * message is handed to an executor, where its handler is looked up by the message's exact runtime
 * class and run. Failures inside that task, including a missing handler, are logged rather than
 * returned to the caller. The handler map is fixed at construction.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.ImmutableMap;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.messages.AbstractMessage;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandlerManager {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final ImmutableMap<Class<?>, AbstractMessageHandler<?>> handlers;
    private final MessageSerializer messageSerializer;
    private final FriendService friendService;
    /**
     * Handling is asynchronous: the caller does not wait for handlers, and messages may be handled
     * out of arrival order.
     */
    private final ExecutorService messageHandlerExecutor = ThreadPoolHelper.newVirtualThreadExecutor("message-handler");

    public MessageHandlerManager(
            MessageSerializer messageSerializer,
            FriendService friendService, ImmutableMap<Class<?>, AbstractMessageHandler<?>> handlers) {
        this.messageSerializer = messageSerializer;
        this.friendService = friendService;
        this.handlers = handlers;
    }

    public void handleReceivedMessage(byte[] messageBytes) {
        var receivedMessageAndSender = messageSerializer.deserialize(messageBytes);
        // Signature check comes before the friendship check, so an unsigned message is rejected
        // whatever sender it claims.
        if (!receivedMessageAndSender.hadValidSignature()) {
            throw new IllegalArgumentException("Got a " + receivedMessageAndSender.message().getClass().getSimpleName() + " (claimed to be from " + receivedMessageAndSender.sender() + ") but the signature was not valid");
        }
        if (!friendService.isConfirmedFriend(receivedMessageAndSender.sender())) {
            throw new IllegalArgumentException("Got a " + receivedMessageAndSender.message().getClass().getSimpleName() + " from " + receivedMessageAndSender.sender() + " which is not a confirmed friend");
        }
        messageHandlerExecutor.submit(() -> {
            handleReceivedMessage(receivedMessageAndSender);
        });
    }

    @VisibleForTesting
    public <T extends AbstractMessage> void handleReceivedMessage(MessageSerializer.ReceivedMessageAndSender<T> receivedMessageAndSender) {
        try {
            getCorrespondingMessageHandler(receivedMessageAndSender.message()).handleReceive(receivedMessageAndSender);
        } catch (RuntimeException ex) {
            logger.error("Error while handling message", ex);
        }
    }

    /**
     * The lookup uses the exact class, so a subclass of a registered message type finds no
     * handler. The unchecked cast relies on the map pairing each class with a handler for that
     * same class.
     */
    private <T extends AbstractMessage> AbstractMessageHandler<T> getCorrespondingMessageHandler(T message) {
        //noinspection unchecked
        return (AbstractMessageHandler<T>) handlers.get(message.getClass()).orElseThrow(() -> new IllegalArgumentException("No handler implemented for " + message.getClass()));
    }

    @Override
    public String toString() {
        return "MessageHandlerManager{" +
                "handlers=" + handlers +
                ", messageSerializer=" + messageSerializer +
                '}';
    }
}
