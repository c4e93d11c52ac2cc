/*
 * Asks to store metadata and datablocks together under a correlation id supplied by the caller.
 * Both lists are copied when the message is built, and the getters return these copies.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddMetadataAndDataMessage extends AbstractMessage {

    private final UUID correlationId;
    private final ArrayList<Metadata> metadata;
    private final ArrayList<Datablock> datablocks;

    @Deprecated
    public AddMetadataAndDataMessage() {
        // For Kryo: a null id and empty lists.
        this(null, List.of(), List.of());
    }

    public AddMetadataAndDataMessage(UUID correlationId, List<Metadata> metadata, List<Datablock> datablocks) {
        this.correlationId = correlationId;
        // Unlike AddMultipleMetadataMessage, this message does not generate its id, so the caller
        // must pass the id its response will carry.
        this.metadata = new ArrayList<>(metadata);
        this.datablocks = new ArrayList<>(datablocks);
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public List<Metadata> getMetadata() {
        return metadata;
    }

    public List<Datablock> getDatablocks() {
        return datablocks;
    }
}
