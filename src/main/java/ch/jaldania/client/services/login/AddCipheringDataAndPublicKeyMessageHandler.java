/*
 * Handles a friend's message carrying ciphering data and a public key. It stores the key together
 * with its signing strategy id, and stores the ciphering data as metadata under
 * EncryptedCipheringData.ID in the sender's client storage. It then sends the sender a response
 * built from the message's created value. The nested Factory builds the handler for the logged-in
 * state: PublicKeysStorage is injected, while the storage pool and connection factory come from
 * the pre-required types.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.db.PublicKeysStorage;
import ch.jaldania.client.services.encryption.strategy.SigningStrategy;
import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyMessage;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

public class AddCipheringDataAndPublicKeyMessageHandler extends AbstractMessageHandler<AddCipheringDataAndPublicKeyMessage> {

    private final ClientStoragePool clientStoragePool;
    private final PublicKeysStorage publicKeysStorage;
    private final ConnectionFactory connectionFactory;

    public AddCipheringDataAndPublicKeyMessageHandler(ClientStoragePool clientStoragePool, PublicKeysStorage publicKeysStorage, ConnectionFactory connectionFactory) {
        super(AddCipheringDataAndPublicKeyMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.publicKeysStorage = publicKeysStorage;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddCipheringDataAndPublicKeyMessage> messageAndSender) {
        AddCipheringDataAndPublicKeyMessage message = messageAndSender.message();
        Metadata metadata = new Metadata(EncryptedCipheringData.ID, message.getCipheringData().data());
        byte signingStrategyId = message.getSigningStrategyId();
        // An unknown strategy id is only logged. The key is still stored, and the id is cast to
        // char so the log shows it as a character.
        if (SigningStrategy.findById(signingStrategyId).isEmpty()) {
            this.logger.warn("Storing public key of {} although its signing strategy '{}' is unknown to this version; messages of this friend can only be verified after an update", messageAndSender.sender(), (char) signingStrategyId);
        }
        PublicKey publicKey = new PublicKey(messageAndSender.sender(), signingStrategyId, message.getRawPublicKey());

        // Both stores run before the response. If either throws, no response is sent.
        this.publicKeysStorage.addIfDifferent(publicKey);
        this.clientStoragePool.getInstanceFor(messageAndSender.sender()).persistOrReplaceMetadata(metadata);

        // The response carries only the created value of the incoming message.
        AddCipheringDataAndPublicKeyResponseMessage responseMessage = new AddCipheringDataAndPublicKeyResponseMessage(message.getCreated());
        this.connectionFactory.submitSend(responseMessage, messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddCipheringDataAndPublicKeyMessageHandler> {

        private final PublicKeysStorage publicKeyStorage;

        @Inject
        public Factory(PublicKeysStorage publicKeyStorage) {
            this.publicKeyStorage = publicKeyStorage;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // These two types must be available before build is called. PublicKeysStorage is taken
            // from injection instead.
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public AddCipheringDataAndPublicKeyMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddCipheringDataAndPublicKeyMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class), this.publicKeyStorage, preRequiredTypes.getRequiredType(ConnectionFactory.class));
        }
    }
}
