/*
 * Returns one requested datablock, or its absence, to the asker; it repeats the asked hash and the
 * request's correlation id so the answer can be matched.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Datablock;

import java.util.Optional;
import java.util.UUID;

/**
 * Answers a GetDataMessage: the datablock with the asked hash, empty if the friend does not have it.
 */
public class GetDataResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    /**
     * The hash from the request, echoed back, so the answer names its block even when the
     * datablock is empty.
     */
    private final byte[] hash;
    private final Optional<Datablock> datablock;

    @Deprecated
    public GetDataResponseMessage() {
        this(null, new byte[0], Optional.empty());
    }

    public GetDataResponseMessage(UUID correlationId, byte[] hash, Optional<Datablock> datablock) {
        this.correlationId = correlationId;
        this.hash = hash;
        this.datablock = datablock;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public byte[] getHash() {
        return hash;
    }

    public Optional<Datablock> getDatablock() {
        return datablock;
    }
}
