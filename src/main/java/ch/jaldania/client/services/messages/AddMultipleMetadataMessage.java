package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Asks a friend to store metadata; answered by an AddMultipleMetadataResponseMessage with the
 * correlation id this message creates.
 */
public class AddMultipleMetadataMessage extends AbstractMessage {

    private final UUID correlationId;
    private final ArrayList<Metadata> metadata;

    @Deprecated
    public AddMultipleMetadataMessage() {
        this(List.of());
    }

    public AddMultipleMetadataMessage(List<Metadata> metadata) {
        this.correlationId = UUID.randomUUID();
        this.metadata = new ArrayList<>(metadata);
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public List<Metadata> getMetadata() {
        return metadata;
    }
}
