/*
 * Handles a friend's answer to our AddCipheringDataAndPublicKeyMessage by logging the sender and
 * the created time the answer echoes. The nested Factory lets the logged-in injector build a
 * handler that needs no other types first.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

/**
 * A friend keeps our ciphering data and public key now (see AddCipheringDataAndPublicKeyMessageHandler);
 * nothing waits for it.
 */
public class AddCipheringDataAndPublicKeyResponseMessageHandler extends AbstractMessageHandler<AddCipheringDataAndPublicKeyResponseMessage> {

    public AddCipheringDataAndPublicKeyResponseMessageHandler() {
        super(AddCipheringDataAndPublicKeyResponseMessage.class);
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddCipheringDataAndPublicKeyResponseMessage> messageAndSender) {
        // getCreated is the time of the acknowledged request, so this log line can be matched to
        // the version that was sent.
        logger.info("{} keeps our ciphering data of {}", messageAndSender.sender(), messageAndSender.message().getCreated());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddCipheringDataAndPublicKeyResponseMessageHandler> {
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // The set is empty because the handler depends on no types built before it.
            return Set.of();
        }

        @Override
        public AddCipheringDataAndPublicKeyResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddCipheringDataAndPublicKeyResponseMessageHandler();
        }
    }
}
