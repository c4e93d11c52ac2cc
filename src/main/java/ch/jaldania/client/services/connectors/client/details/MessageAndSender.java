package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.common.models.user.UserInfo;

/**
 * An unsigned message with its claimed sender; MessageSerializer reads it as not validly signed.
 */
public record MessageAndSender<M extends AbstractMessage>(M message, UserInfo sender) {

    @Deprecated
    public MessageAndSender() {
        this(null, UserInfo.NULL_OBJECT);
    }
}
