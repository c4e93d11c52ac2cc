package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.encryption.SigningService;

/**
 * A serialized message with the recipient's id appended, and the sender's signature over both.
 */
public record SignedMessage(byte[] message, SigningService.Signature signature) {

    @Deprecated
    public SignedMessage() {
        this(new byte[0], SigningService.Signature.NULL_OBJECT);
    }
}
