/*
 * Asks to store datablocks under a correlation id supplied by the caller; the list is copied into
 * an ArrayList when the message is built.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Datablock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddDataMessage extends AbstractMessage {

    private final UUID correlationId;
    private final ArrayList<Datablock> datablocks;

    @Deprecated
    public AddDataMessage() {
        this(null, List.of());
    }

    public AddDataMessage(UUID correlationId, List<Datablock> datablocks) {
        this.correlationId = correlationId;
        // The copy separates the message from the caller's list, and getDatablocks returns this
        // copy itself.
        this.datablocks = new ArrayList<>(datablocks);
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public List<Datablock> getDatablocks() {
        return datablocks;
    }
}
