/*
 * A friend's acknowledgement of AddCipheringDataAndPublicKeyMessage, carrying only the created
 * time of the request it confirms.
 */
package ch.jaldania.client.services.messages;

import java.time.ZonedDateTime;

public class AddCipheringDataAndPublicKeyResponseMessage extends AbstractMessage {

    private final ZonedDateTime created;

    @Deprecated
    public AddCipheringDataAndPublicKeyResponseMessage() {
        // For Kryo; created starts as null.
        this(null);
    }

    /**
     * created is the value of the acknowledged AddCipheringDataAndPublicKeyMessage.
     */
    public AddCipheringDataAndPublicKeyResponseMessage(ZonedDateTime created) {
        this.created = created;
    }

    public ZonedDateTime getCreated() {
        return created;
    }
}
